package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Stand-in for the outside SDK's UI handler: delivers a copy of the message to the callback on the main looper. */
public class UIHandler {
	public static boolean sendMessage(Message msg, Handler.Callback callback) {
		return new Handler(Looper.getMainLooper(), callback).sendMessage(Message.obtain(msg));
	}
}
