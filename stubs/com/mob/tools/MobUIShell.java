package com.mob.tools;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the outside SDK's host activity: shows the page that was last started. */
public class MobUIShell extends Activity {
	static FakeActivity starting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		starting.attach(this);
	}
}
