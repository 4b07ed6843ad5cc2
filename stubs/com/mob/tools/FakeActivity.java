package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/** Stand-in for the outside SDK's page, shown in a MobUIShell; finish() hands the result to the receiver. */
public class FakeActivity {
	private Activity activity;
	private FakeActivity resultReceiver;
	private HashMap<String, Object> result;

	public void showForResult(Context context, Intent intent, FakeActivity receiver) {
		resultReceiver = receiver;
		Intent shell = intent == null ? new Intent() : intent;
		shell.setClass(context, MobUIShell.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MobUIShell.starting = this;
		context.startActivity(shell);
	}

	void attach(Activity activity) {
		this.activity = activity;
		onCreate();
	}

	public void onCreate() {}

	public Activity getActivity() {
		return activity;
	}

	public void setResult(HashMap<String, Object> result) {
		this.result = result;
	}

	public void finish() {
		activity.finish();
		if (resultReceiver != null) {
			resultReceiver.onResult(result);
		}
	}

	public void onResult(HashMap<String, Object> data) {}
}
