package cn.sharesdk.framework;

/** Stand-in for a platform's store of the signed-in user. */
public class PlatformDb {
	String userId;

	public String getUserId() {
		return userId;
	}

	/**
	 * Gives the user id, unlike ShareSDK's PlatformDb, which keeps a separate name.
	 */
	public String getUserName() {
		return userId;
	}
}
