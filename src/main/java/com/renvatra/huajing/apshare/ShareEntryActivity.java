/*
 * Alipay share callback entry; all behaviour is inherited from AlipayHandlerActivity.
 */
package com.renvatra.huajing.apshare;

import cn.sharesdk.alipay.share.AlipayHandlerActivity;

public class ShareEntryActivity extends AlipayHandlerActivity {
}
