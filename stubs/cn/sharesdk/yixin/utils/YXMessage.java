package cn.sharesdk.yixin.utils;

import java.io.Serializable;

/** Stand-in for a Yixin message. */
public class YXMessage implements Serializable {
}
