package cn.sharesdk.wechat.utils;

import java.io.Serializable;

/** Stand-in for the chat app's payload that carries the app's own info. */
public class WXAppExtendObject implements Serializable {
	public String extInfo;
}
