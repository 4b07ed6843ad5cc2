package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the chat app's callback activity: hands the intent's request to its method and finishes. */
public class WechatHandlerActivity extends Activity {
	public static final String EXTRA_REQUEST = "request";
	public static final String EXTRA_MESSAGE = "message";
	public static final int GET_MESSAGE = 1;
	public static final int SHOW_MESSAGE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXMediaMessage msg = (WXMediaMessage) getIntent().getSerializableExtra(EXTRA_MESSAGE);
		int request = getIntent().getIntExtra(EXTRA_REQUEST, 0);
		if (request == GET_MESSAGE) {
			onGetMessageFromWXReq(msg);
		} else if (request == SHOW_MESSAGE) {
			onShowMessageFromWXReq(msg);
		}
		finish();
	}

	public void onGetMessageFromWXReq(WXMediaMessage msg) {}

	public void onShowMessageFromWXReq(WXMediaMessage msg) {}
}
