package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/** Stand-in for the platform listener: an outcome's callback gets msg.what = its code, obj = {platform, action, result}. */
public class ReflectablePlatformActionListener {
	private final int[] codes = new int[3];
	private final Handler.Callback[] callbacks = new Handler.Callback[3];

	public void setOnCompleteCallback(int what, Handler.Callback callback) { set(0, what, callback); }
	public void setOnCancelCallback(int what, Handler.Callback callback) { set(1, what, callback); }
	public void setOnErrorCallback(int what, Handler.Callback callback) { set(2, what, callback); }

	public void onComplete(Platform platform, int action, HashMap<String, Object> res) { call(0, platform, action, res); }
	public void onCancel(Platform platform, int action) { call(1, platform, action, null); }
	public void onError(Platform platform, int action, Throwable t) { call(2, platform, action, t); }

	private void set(int outcome, int what, Handler.Callback callback) {
		codes[outcome] = what;
		callbacks[outcome] = callback;
	}

	private void call(int outcome, Object... objs) {
		if (callbacks[outcome] != null) {
			Message msg = new Message();
			msg.what = codes[outcome];
			msg.obj = objs;
			callbacks[outcome].handleMessage(msg);
		}
	}
}
