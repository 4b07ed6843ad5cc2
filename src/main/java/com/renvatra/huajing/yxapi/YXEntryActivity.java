/*
 * Yixin share callback entry whose only override ignores every incoming message.
 */
package com.renvatra.huajing.yxapi;

import cn.sharesdk.yixin.utils.YXMessage;
import cn.sharesdk.yixin.utils.YixinHandlerActivity;

public class YXEntryActivity extends YixinHandlerActivity {
	/**
	 * 收到易信消息时不做处理
	 * @param msg
	 */
	@Override
	public void onReceiveMessageFromYX(YXMessage msg) {

	}
}
