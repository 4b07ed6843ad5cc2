package cn.sharesdk.framework;

/** Stand-in for the social sharing SDK's registry: a short fixed list of platforms, ids counted from 1. */
public class ShareSDK {
	/**
	 * A fixed four platforms, whereas ShareSDK lists those registered for the app.
	 */
	private static final Platform[] platforms = { new Platform("Wechat"), new Platform("WechatMoments"),
			new Platform("Yixin"), new Platform("Alipay") };

	public static Platform[] getPlatformList() {
		return platforms;
	}

	public static Platform getPlatform(String name) {
		int id = platformNameToId(name);
		return id == 0 ? null : platforms[id - 1];
	}

	public static int platformNameToId(String name) {
		for (int i = 0; i < platforms.length; i++) {
			if (platforms[i].getName().equals(name)) {
				return i + 1;
			}
		}
		return 0;
	}

	public static String platformIdToName(int id) {
		return id < 1 || id > platforms.length ? null : platforms[id - 1].getName();
	}
}
