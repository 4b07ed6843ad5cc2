package com.mob;

import android.content.Context;

/** Stand-in for the outside SDK's entry point: keeps the application context. */
public class MobSDK {
	private static Context context;

	public static void init(Context context) {
		MobSDK.context = context.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
