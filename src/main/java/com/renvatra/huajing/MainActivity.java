/*
 * Launch activity whose only work is initialising MobSDK with itself, ahead of SDK lookups such as
 * the upload address.
 */
package com.renvatra.huajing;

import android.app.Activity;
import android.os.Bundle;

import com.mob.MobSDK;

/** The app's launch page: it sets the SDK going. */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobSDK.init(this);
	}
}
