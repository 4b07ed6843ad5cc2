package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ReflectablePlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/** Stand-in for the one-step share screen: show() shares on the first platform, with no screen. */
public class OnekeyShare {
	private final Platform.ShareParams params = new Platform.ShareParams();
	private ReflectablePlatformActionListener callback;

	public void disableSSOWhenAuthorize() {}
	public void setText(String text) { params.setText(text); }
	public void setTitle(String title) { params.setTitle(title); }
	public void setTitleUrl(String titleUrl) { params.setTitleUrl(titleUrl); }
	public void setUrl(String url) { params.setUrl(url); }
	public void setSiteUrl(String siteUrl) { params.setSiteUrl(siteUrl); }
	public void setImagePath(String imagePath) { params.setImagePath(imagePath); }
	public void setImageUrl(String imageUrl) { params.setImageUrl(imageUrl); }

	public void setCallback(ReflectablePlatformActionListener callback) {
		this.callback = callback;
	}

	/**
	 * OnekeyShare itself opens a screen where the user picks the platform; none is shown here.
	 */
	public void show(Context context) {
		Platform platform = ShareSDK.getPlatformList()[0];
		platform.setPlatformActionListener(callback);
		platform.share(params);
	}
}
