package cn.sharesdk.framework;

import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for a social platform, no network: share() logs and completes with its params, or errors
 * when they hold nothing; showUser(id) signs that user in.
 */
public class Platform {
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private ReflectablePlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(ReflectablePlatformActionListener listener) {
		this.listener = listener;
	}

	public boolean isAuthValid() {
		return db.getUserId() != null;
	}

	/**
	 * Empty here, whereas ShareSDK uses this to turn sign-in through the platform's client app on
	 * or off.
	 */
	public void SSOSetting(boolean disabled) {}

	/**
	 * Calls the listener at once on the calling thread and sends nothing, where ShareSDK shares
	 * over the network and reports later.
	 */
	public void share(ShareParams params) {
		if (params.values.isEmpty()) {
			listener.onError(this, ACTION_SHARE, new IllegalArgumentException("nothing to share"));
		} else {
			HashMap<String, Object> res = new HashMap<String, Object>(params.values);
			res.put("shareType", params.shareType);
			Log.i("Platform", name + " shared " + res);
			listener.onComplete(this, ACTION_SHARE, res);
		}
	}

	public void removeAccount() {
		db.userId = null;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void showUser(String userId) {
		db.userId = userId;
		listener.onComplete(this, ACTION_USER_INFOR, new HashMap<String, Object>());
	}

	public static class ShareParams {
		final HashMap<String, Object> values = new HashMap<String, Object>();
		private int shareType;

		public void setShareType(int shareType) { this.shareType = shareType; }
		public void setText(String text) { values.put("text", text); }
		public void setTitle(String title) { values.put("title", title); }
		public void setTitleUrl(String titleUrl) { values.put("titleUrl", titleUrl); }
		public void setUrl(String url) { values.put("url", url); }
		public void setSiteUrl(String siteUrl) { values.put("siteUrl", siteUrl); }
		public void setImagePath(String imagePath) { values.put("imagePath", imagePath); }
		public void setImageUrl(String imageUrl) { values.put("imageUrl", imageUrl); }
	}
}
