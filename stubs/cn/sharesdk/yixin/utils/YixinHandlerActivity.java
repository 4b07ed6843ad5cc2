package cn.sharesdk.yixin.utils;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Yixin callback activity: hands the intent's message on and finishes. */
public class YixinHandlerActivity extends Activity {
	public static final String EXTRA_MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onReceiveMessageFromYX((YXMessage) getIntent().getSerializableExtra(EXTRA_MESSAGE));
		finish();
	}

	public void onReceiveMessageFromYX(YXMessage msg) {}
}
