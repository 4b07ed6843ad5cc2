package cn.sharesdk.wechat.utils;

import java.io.Serializable;

/** Stand-in for the chat app's message: its payload. */
public class WXMediaMessage implements Serializable {
	public Serializable mediaObject;
}
