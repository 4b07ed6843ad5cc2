/*
 * Drives the device's MediaCodec H.264 encoder. start configures it from the inherited settings,
 * and encode converts each frame into a private I420 buffer, queues it and drains all ready output
 * to a MediaOutput. Calls must go start, encode any number of times, stop, then release, because
 * codec stays null until start.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import cn.milalia.core.biz.CoreSettings;
import cn.milalia.recorder.MediaOutput;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Encodes on the device's H.264 encoder through MediaCodec, fed with I420 frames. */
public class HardwareEncoder extends EncoderSettings {
	private boolean flipVertical;
	/**
	 * When set, frames are read as four-byte pixels in the given GL format instead of two-byte
	 * RGB_565.
	 */
	private boolean wideBuffers;
	private MediaCodec codec;
	/**
	 * One converted frame of width*height*3/2 bytes, a full Y plane plus quarter-size U and V
	 * planes; 64x48 gives 4608 bytes.
	 */
	private ByteBuffer yuvBuffer;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	public static boolean isSupported() {
		return CoreSettings.getInstance().getVideoEncoderName() != null;
	}

	public void enableVerticalFlip() {
		this.flipVertical = true;
	}

	public void enableWideBuffers() {
		this.wideBuffers = true;
	}

	public void start() throws IOException {
		codec = MediaCodec.createByCodecName(CoreSettings.getInstance().getVideoEncoderName());
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		yuvBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
	}

	/** Queues a frame stamped now less the paused time, then hands every ready output buffer on. */
	public void encode(ByteBuffer frame, int format, long pausedUs, MediaOutput output) {
		// A negative height tells the converter to flip the rows.
		if (wideBuffers) {
			YUVConverter.convertWithFormat(frame, yuvBuffer, width, flipVertical ? -height : height, format);
		} else {
			YUVConverter.convert(frame, yuvBuffer, width, flipVertical ? -height : height);
		}
		// Waits up to 10 ms for an input buffer; if none frees up this frame is dropped, but
		// output is still drained below.
		int index = codec.dequeueInputBuffer(10000);
		if (index >= 0) {
			// The duplicate advances its own position, so yuvBuffer's position stays at 0 and
			// capacity stays the frame size for queueInputBuffer.
			codec.getInputBuffer(index).put(yuvBuffer.duplicate());
			codec.queueInputBuffer(index, 0, yuvBuffer.capacity(), System.nanoTime() / 1000 - pausedUs, 0);
		}
		// A timeout of 0 never waits, format-change and other negative codes are passed over, and
		// the loop ends only on INFO_TRY_AGAIN_LATER.
		while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
			if (index >= 0) {
				output.onVideo(codec.getOutputBuffer(index), info.size, info.presentationTimeUs, info.flags);
				codec.releaseOutputBuffer(index, false);
			}
		}
	}

	public void stop() {
		codec.stop();
	}

	public void release() {
		codec.release();
	}
}
