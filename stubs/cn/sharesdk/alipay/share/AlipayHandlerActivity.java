package cn.sharesdk.alipay.share;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for the Alipay callback activity: takes the request and finishes. */
public class AlipayHandlerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
