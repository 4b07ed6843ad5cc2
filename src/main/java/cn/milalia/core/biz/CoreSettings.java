/*
 * Process-wide settings read on demand: the device's H.264 encoder name, found by scanning the
 * codec list again on every call, and the upload address, looked up as a string resource through
 * the SDK's context.
 */
package cn.milalia.core.biz;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.mob.MobSDK;
import com.mob.tools.utils.ResHelper;

import java.util.Arrays;

public class CoreSettings {
	private static final CoreSettings instance = new CoreSettings();

	public static CoreSettings getInstance() {
		return instance;
	}

	/**
	 * The name of the device's first H.264 encoder, or null when it has none.
	 */
	public String getVideoEncoderName() {
		// Only regular codecs are scanned, and the first match in list order wins.
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains("video/avc")) {
				return info.getName();
			}
		}
		return null;
	}

	public String getUploadUrl() {
		Context context = MobSDK.getContext();
		return context.getString(ResHelper.getStringRes(context, "srec_upload_url"));
	}
}
