/*
 * Wraps a sharing framework that is reached only through reflection, so its classes appear here
 * just as name strings. ReflectHelper.importClass registers a short name, which later
 * invokeStaticMethod and newInstance calls use. PlatformWrapper and OnekeyShareWrapper each
 * register one Handler.Callback for the complete, cancel and error events of a framework listener.
 * That callback re-posts the message through UIHandler to the wrapper's own handleMessage, which
 * unpacks it and calls a PlatformActionListenerWrapper. ShareParamsWrapper builds the parameter
 * object that PlatformWrapper.share passes on.
 */
package cn.milalia.uploader.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.SdkLogger;

import com.mob.tools.proguard.PublicMemberKeeper;
import com.mob.tools.utils.ReflectHelper;
import com.mob.tools.utils.UIHandler;

import java.util.HashMap;

public class ShareSDKWrapper implements PublicMemberKeeper {

	/**
	 * Registers the short name "ShareSDK" that every static call below relies on.
	 */
	public ShareSDKWrapper() throws Throwable {
		ReflectHelper.importClass("cn.sharesdk.framework.ShareSDK");
	}

	public PlatformWrapper[] getPlatformList() throws Throwable {
		PlatformWrapper[] pws = null;
		// Returns null rather than an empty array when the framework yields null; otherwise each
		// element is wrapped in order.
		Object[] platforms = (Object[]) ReflectHelper.invokeStaticMethod("ShareSDK", "getPlatformList");
		if (platforms != null) {
			pws = new PlatformWrapper[platforms.length];
			for (int i = 0; i < pws.length; i++) {
				pws[i] = new PlatformWrapper(platforms[i]);
			}
		}
		return pws;
	}

	public PlatformWrapper getPlatform(String name) throws Throwable {
		Object platform = ReflectHelper.invokeStaticMethod("ShareSDK", "getPlatform", name);
		if (platform != null) {
			return new PlatformWrapper(platform);
		}
		return null;
	}

	public int platformNameToId(String name) throws Throwable {
		return (Integer) ReflectHelper.invokeStaticMethod("ShareSDK", "platformNameToId", name);
	}

	public String platformIdToName(int platform) throws Throwable {
		return (String) ReflectHelper.invokeStaticMethod("ShareSDK", "platformIdToName", platform);
	}

	public static class PlatformWrapper implements Handler.Callback, PublicMemberKeeper {
		/**
		 * Holds the raw framework platform object; every method forwards to it by method name.
		 */
		private Object platformObject;
		/**
		 * Read by handleMessage, which ignores events that arrive while it is null.
		 */
		private PlatformActionListenerWrapper listener;

		private PlatformWrapper(Object obj) {
			this.platformObject = obj;
		}

		public String getName() throws Throwable {
			return (String) ReflectHelper.invokeInstanceMethod(platformObject, "getName");
		}

		public void setPlatformActionListener(final PlatformActionListenerWrapper listener) throws Throwable {
			// The listener is stored before the framework listener is attached, so the first event
			// already finds it.
			this.listener = listener;
			ReflectHelper.importClass("cn.sharesdk.framework.ReflectablePlatformActionListener");
			Object reflectableListener = ReflectHelper.newInstance("ReflectablePlatformActionListener");
			Handler.Callback cb =  new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					// Forwarding through UIHandler with this wrapper as the callback makes events
					// reach handleMessage below instead of being handled here.
					UIHandler.sendMessage(msg, PlatformWrapper.this);
					return false;
				}
			};
			// The numbers 1, 2 and 3 become msg.what for complete, cancel and error, matching the
			// switch cases in handleMessage.
			ReflectHelper.invokeInstanceMethod(reflectableListener, "setOnCompleteCallback", 1, cb);
			ReflectHelper.invokeInstanceMethod(reflectableListener, "setOnCancelCallback", 2, cb);
			ReflectHelper.invokeInstanceMethod(reflectableListener, "setOnErrorCallback", 3, cb);
			ReflectHelper.invokeInstanceMethod(platformObject, "setPlatformActionListener", reflectableListener);
		}

		public boolean isAuthValid() throws Throwable {
			return (Boolean) ReflectHelper.invokeInstanceMethod(platformObject, "isAuthValid");
		}

		public void SSOSetting(boolean disabled) throws Throwable {
			ReflectHelper.invokeInstanceMethod(platformObject, "SSOSetting", disabled);
		}

		public void share(ShareParamsWrapper sp) throws Throwable {
			ReflectHelper.invokeInstanceMethod(platformObject, "share", sp.getShareParams());
		}

		public void removeAccount() throws Throwable {
			ReflectHelper.invokeInstanceMethod(platformObject, "removeAccount");
		}

		public PlatformDbWrapper getDb() throws Throwable {
			Object db = ReflectHelper.invokeInstanceMethod(platformObject, "getDb");
			if (db != null) {
				return new PlatformDbWrapper(db);
			}
			return null;
		}

		public void showUser(String userId) throws Throwable {
			ReflectHelper.invokeInstanceMethod(platformObject, "showUser", userId);
		}

		public boolean handleMessage(Message msg) {
			if (listener != null) {
				// msg.obj is an array. Element 1 is the action code, and element 2 is the result
				// map on complete or the Throwable on error. Element 0 is ignored here, and this
				// wrapper is reported instead.
				switch (msg.what) {
				case 1: {
					Object[] objs = (Object[]) msg.obj;
					listener.onComplete(this, (Integer) objs[1], (HashMap<String, Object>) objs[2]);
				} break;
				case 2: {
					Object[] objs = (Object[]) msg.obj;
					listener.onCancel(this, (Integer) objs[1]);
				} break;
				case 3: {
					Object[] objs = (Object[]) msg.obj;
					listener.onError(this, (Integer) objs[1], (Throwable) objs[2]);
				} break;
				}
			}
			return false;
		}

		public static final int SHARE_VIDEO = 6;

	}

	public static class ShareParamsWrapper implements PublicMemberKeeper {
		private Object shareParams;

		public ShareParamsWrapper() throws Throwable {
			// The two-argument form maps the alias "Platform.ShareParams" to the nested class, so
			// newInstance below can create it by that alias.
			ReflectHelper.importClass("Platform.ShareParams", "cn.sharesdk.framework.Platform$ShareParams");
			shareParams = ReflectHelper.newInstance("Platform.ShareParams");
		}

		public void setShareType(int shareType) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setShareType", shareType);
		}

		public void setText(String text) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setText", text);
		}

		public void setTitle(String title) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setTitle", title);
		}

		public void setTitleUrl(String titleUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setTitleUrl", titleUrl);
		}

		public void setUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setUrl", url);
		}

		public void setSiteUrl(String siteUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setSiteUrl", siteUrl);
		}

		public void setImagePath(String imagePath) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setImagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareParams, "setImageUrl", imageUrl);
		}

		/**
		 * Returned unwrapped so that PlatformWrapper.share can pass it straight to the framework.
		 */
		public Object getShareParams() {
			return shareParams;
		}

		public String toString() {
			return shareParams == null ? null : shareParams.toString();
		}

	}

	public static class PlatformDbWrapper implements PublicMemberKeeper {
		/**
		 * Holds the object returned by PlatformWrapper.getDb; both getters forward to it by method
		 * name.
		 */
		private Object platformObject;

		public PlatformDbWrapper(Object obj) {
			this.platformObject = obj;
		}

		public String getUserId() throws Throwable {
			return (String) ReflectHelper.invokeInstanceMethod(platformObject, "getUserId");
		}

		public String getUserName() throws Throwable {
			return (String) ReflectHelper.invokeInstanceMethod(platformObject, "getUserName");
		}

	}

	/**
	 * In these default handlers, complete and cancel do nothing and error only logs. Subclasses
	 * override just the events they need.
	 */
	public static class PlatformActionListenerWrapper implements PublicMemberKeeper {

		public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {}

		public void onError(PlatformWrapper platform, int action, Throwable t) {
			SdkLogger.getInstance().w(t);
		}

		public void onCancel(PlatformWrapper platform, int action) {}

	}

	public static class OnekeyShareWrapper implements Handler.Callback, PublicMemberKeeper {
		private Object shareInstance;
		private PlatformActionListenerWrapper listener;

		public OnekeyShareWrapper() throws Throwable {
			ReflectHelper.importClass("cn.sharesdk.onekeyshare.OnekeyShare");
			shareInstance = ReflectHelper.newInstance("OnekeyShare");
			// SSO is disabled for authorization as soon as the instance is made, before any setter
			// runs.
			ReflectHelper.invokeInstanceMethod(shareInstance, "disableSSOWhenAuthorize");
		}

		public void setText(String text) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setText", text);
		}

		public void setTitle(String title) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setTitle", title);
		}

		public void setTitleUrl(String titleUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setTitleUrl", titleUrl);
		}

		public void setUrl(String url) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setUrl", url);
		}

		public void setSiteUrl(String siteUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setSiteUrl", siteUrl);
		}

		public void setImagePath(String imagePath) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setImagePath", imagePath);
		}

		public void setImageUrl(String imageUrl) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "setImageUrl", imageUrl);
		}

		/**
		 * Uses the same callback wiring as PlatformWrapper.setPlatformActionListener, attached
		 * through the framework's setCallback instead.
		 */
		public void setCallback(final PlatformActionListenerWrapper listener) throws Throwable {
			this.listener = listener;

			ReflectHelper.importClass("cn.sharesdk.framework.ReflectablePlatformActionListener");
			Object reflectableListener = ReflectHelper.newInstance("ReflectablePlatformActionListener");
			Handler.Callback cb =  new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					UIHandler.sendMessage(msg, OnekeyShareWrapper.this);
					return false;
				}
			};
			ReflectHelper.invokeInstanceMethod(reflectableListener, "setOnCompleteCallback", 1, cb);
			ReflectHelper.invokeInstanceMethod(reflectableListener, "setOnCancelCallback", 2, cb);
			ReflectHelper.invokeInstanceMethod(reflectableListener, "setOnErrorCallback", 3, cb);
			ReflectHelper.invokeInstanceMethod(shareInstance, "setCallback", reflectableListener);
		}

		public void show(Context context) throws Throwable {
			ReflectHelper.invokeInstanceMethod(shareInstance, "show", context);
		}

		public boolean handleMessage(Message msg) {
			if (listener != null) {
				switch (msg.what) {
				case 1: {
					Object[] objs = (Object[]) msg.obj;
					// Unlike PlatformWrapper, the platform comes from element 0 of the event
					// array. A new wrapper is built for each event, and its own listener field is
					// never set.
					PlatformWrapper platform = new PlatformWrapper(objs[0]);
					int action = (Integer) objs[1];
					@SuppressWarnings("unchecked")
					HashMap<String, Object> res = (HashMap<String, Object>) objs[2];
					listener.onComplete(platform, action, res);
				} break;
				case 2: {
					Object[] objs = (Object[]) msg.obj;
					PlatformWrapper platform = new PlatformWrapper(objs[0]);
					int action = (Integer) objs[1];
					listener.onCancel(platform, action);
				} break;
				case 3: {
					Object[] objs = (Object[]) msg.obj;
					PlatformWrapper platform = new PlatformWrapper(objs[0]);
					int action = (Integer) objs[1];
					Throwable t = (Throwable) objs[2];
					listener.onError(platform, action, t);
				} break;
				}
			}
			return false;
		}

	}

}
