package com.mob.tools;

import android.os.HandlerThread;

/** Stand-in for the outside SDK's handler thread. */
public class MobHandlerThread extends HandlerThread {
	public MobHandlerThread() {
		super("MobHandlerThread");
	}
}
