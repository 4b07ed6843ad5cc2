/*
 * Software H.264 path on JCodec, shaped like a codec's call sequence. prepare builds the encoder
 * and picture from the settings, start sizes the output buffer, and encodeFrame encodes one I420
 * frame and keeps it. The caller then checks getFrameType and reads the headers (only once) and
 * then the frame through readExtraOutput.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.VideoEncoder.EncodedFrame;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/** The software H.264 encoder, on JCodec. The first stream headers come out once, before their frame. */
public class X264Encoder extends EncoderSettings {
	private H264Encoder encoder;
	private Picture picture;
	private ByteBuffer encoded;
	private ByteBuffer headers;
	private ByteBuffer frame;
	private boolean headersTaken;
	private boolean keyFrame;
	private long timestamp;

	public void prepare() {
		int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
		// Fixed rate control takes a per-macroblock budget of bitrate / frameRate / macroblocks,
		// at least 1; 1000000 bps at 25 fps on 64x48 (12 macroblocks) gives 3333.
		encoder = new H264Encoder(new H264FixedRateControl(Math.max(1, bitrate / frameRate / macroblocks)));
		// Key interval in frames, so 2 seconds at 25 fps gives 50, and 0 seconds becomes 1, which
		// makes every frame a key frame.
		encoder.setKeyInterval(Math.max(1, keyFrameInterval * frameRate));
		picture = Picture.create(width, height, ColorSpace.YUV420J);
	}

	public void start() {
		encoded = ByteBuffer.allocate(encoder.estimateBufferSize(picture));
	}

	/** Encodes an I420 frame and returns the encoded size; the frame waits for readExtraOutput. */
	public int encodeFrame(ByteBuffer yuv, long timestampUs) {
		// Reads the Y, U and V planes back to back from the buffer's position with absolute gets,
		// so yuv's position does not move, and each plane's length comes from the picture.
		int offset = yuv.position();
		for (int plane = 0; plane < 3; plane++) {
			byte[] data = picture.getPlaneData(plane);
			for (int i = 0; i < data.length; i++) {
				// JCodec's planes hold value - 128
				data[i] = (byte) ((yuv.get(offset++) & 0xff) - 128);
			}
		}
		((Buffer) encoded).clear();
		EncodedFrame out = encoder.encodeFrame(picture, encoded);
		ArrayList<ByteBuffer> sps = new ArrayList<ByteBuffer>();
		ArrayList<ByteBuffer> pps = new ArrayList<ByteBuffer>();
		frame = out.getData();
		// Removes the SPS and PPS units from the frame in place and collects them; only the first
		// set found becomes headers.
		H264Utils.wipePSinplace(frame, sps, pps);
		if (!headersTaken && !sps.isEmpty()) {
			headers = H264Utils.saveCodecPrivate(sps, pps);
			headersTaken = true;
		}
		keyFrame = out.isKeyFrame();
		timestamp = timestampUs;
		return frame.remaining();
	}

	public int getFrameType() {
		// While headers wait, the next read returns them, so the first frame is read twice: once
		// as codec config, then as the key frame.
		if (headers != null) {
			return MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
		}
		return keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
	}

	/** Writes the waiting headers into buf and returns their length, else writes the frame and returns 0. */
	public int readExtraOutput(ByteBuffer buf, int size) {
		// Writes through a duplicate so buf's position is unchanged, and the frame branch returns
		// 0 even though it wrote bytes.
		if (headers != null) {
			int length = headers.remaining();
			buf.duplicate().put(headers);
			headers = null;
			return length;
		}
		buf.duplicate().put(frame);
		frame = null;
		return 0;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int dropPendingFrame() {
		// Returns 1 if a frame was still waiting to be read, otherwise 0, and forgets it either
		// way.
		int waiting = frame == null ? 0 : 1;
		frame = null;
		return waiting;
	}

	public void stop() {
		// JCodec keeps no frames back, so there is nothing to flush.
	}

	public void release() {
		encoder = null;
	}
}
