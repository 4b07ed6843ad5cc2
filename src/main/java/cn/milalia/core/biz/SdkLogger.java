/*
 * Holds one shared logger that writes warnings with their stack traces, and debug lines, under the
 * tag "SDK".
 */
package cn.milalia.core.biz;

import android.util.Log;

public class SdkLogger {
	private static final SdkLogger instance = new SdkLogger();

	public static SdkLogger getInstance() {
		return instance;
	}

	public void w(Throwable t) {
		Log.w("SDK", t);
	}

	public void d(String msg) {
		Log.d("SDK", msg);
	}
}
