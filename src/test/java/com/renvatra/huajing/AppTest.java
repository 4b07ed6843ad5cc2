/*
 * Robolectric checks of the app's entry activities: launching MainActivity must hand the
 * application to MobSDK, and the Wechat, Yixin and Alipay callback activities must finish after
 * handling what their intent carries. The Wechat cases go through wechat(), and each outcome is
 * read from Robolectric's records of started activities and toasts.
 */
package com.renvatra.huajing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.sharesdk.wechat.utils.*;

import com.mob.MobSDK;
import com.renvatra.huajing.apshare.ShareEntryActivity;
import com.renvatra.huajing.wxapi.WXEntryActivity;
import com.renvatra.huajing.yxapi.YXEntryActivity;

import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * Packs the request code and a message wrapping payload into the extras that
	 * WechatHandlerActivity reads in onCreate. It then creates, starts and resumes
	 * WXEntryActivity, so the handling is already done when this returns.
	 */
	private Activity wechat(int request, Serializable payload) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = payload;
		Intent intent = new Intent().putExtra(WechatHandlerActivity.EXTRA_REQUEST, request)
				.putExtra(WechatHandlerActivity.EXTRA_MESSAGE, msg);
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}

	@Test
	public void launcherSetsTheSdkGoing() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// MobSDK keeps getApplicationContext() of whatever init got, so this holds whether the app
		// passes the activity or the application.
		assertSame(RuntimeEnvironment.getApplication(), MobSDK.getContext());
	}

	@Test
	public void wechatGetMessageStartsTheLaunchPage() {
		assertTrue(wechat(WechatHandlerActivity.GET_MESSAGE, null).isFinishing());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void wechatShowMessageToastsOnlyAppExtendInfo() {
		wechat(WechatHandlerActivity.SHOW_MESSAGE, "plain text");
		// Robolectric clears toasts between tests, so null here means the plain-text payload
		// raised none.
		assertNull(ShadowToast.getTextOfLatestToast());
		WXAppExtendObject ext = new WXAppExtendObject();
		ext.extInfo = "level=3";
		wechat(WechatHandlerActivity.SHOW_MESSAGE, ext);
		assertEquals("level=3", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void yixinAndAlipayCallbacksFinish() {
		assertTrue(Robolectric.buildActivity(YXEntryActivity.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(ShareEntryActivity.class).setup().get().isFinishing());
	}
}
