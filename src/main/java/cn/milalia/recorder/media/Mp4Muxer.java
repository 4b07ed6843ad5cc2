/*
 * Turns encoder output into an MP4 file through JCodec's muxer. onVideo keeps codec-config buffers
 * aside and prefixes them to the next frame, then holds each frame until the following timestamp
 * gives its duration. stop writes the held frame, finalises the header with the optional encoder
 * meta box and closes the file. Both methods are synchronized, so encoder and caller threads may
 * differ.
 */
package cn.milalia.recorder.media;

import android.media.MediaCodec;

import cn.milalia.recorder.MediaOutput;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.MetaBox;
import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Writes the H.264 stream into an .mp4 file, finished by stop(). Each frame is written when the next
 * gives its duration; the encoder name is kept under the metadata key "encoder".
 */
public class Mp4Muxer implements MediaOutput {
	private final SeekableByteChannel channel;
	private final MP4Muxer muxer;
	private final MuxerTrack track;
	private String videoEncoderName;
	private ByteBuffer headers;
	/**
	 * The frame waiting for its successor's timestamp, null before the first frame and after stop.
	 */
	private Packet pending;
	private long frameCount;
	/**
	 * Duration given to the very last frame, 33333 µs by default (one frame at 30 fps) when only
	 * one frame ever arrives.
	 */
	private long lastDurationUs = 1000000 / 30;

	public Mp4Muxer(String path, int width, int height) throws IOException {
		channel = NIOUtils.writableChannel(new File(path));
		muxer = MP4Muxer.createMP4MuxerToChannel(channel);
		track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
	}

	public void setVideoEncoderName(String videoEncoderName) {
		this.videoEncoderName = videoEncoderName;
	}

	public synchronized void onVideo(ByteBuffer data, int size, long timestampUs, int type) {
		// A duplicate limited to size bytes leaves the codec buffer's position and limit
		// untouched.
		ByteBuffer bytes = data.duplicate();
		((Buffer) bytes).limit(bytes.position() + size);
		if ((type & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			headers = ByteBuffer.allocate(size).put(bytes);
			((Buffer) headers).flip();
			return;
		}
		// Example: 20 bytes of headers and a 500-byte frame give a 520-byte packet with the
		// headers in front, and each headers buffer is used only once.
		ByteBuffer frame = ByteBuffer.allocate((headers == null ? 0 : headers.remaining()) + size);
		if (headers != null) {
			frame.put(headers);
			headers = null;
		}
		((Buffer) frame.put(bytes)).flip();
		if (pending != null) {
			// The held frame's duration is this timestamp less its own, so 1000000 µs followed by
			// 1033333 µs gives 33333.
			writePending(timestampUs - pending.getPts());
		}
		Packet.FrameType frameType = (type & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER;
		// A timescale of 1000000 keeps timestamps in microseconds, and frame numbers count from 0.
		pending = Packet.createPacket(frame, timestampUs, 1000000, 0, frameCount++, frameType, null);
	}

	private void writePending(long durationUs) {
		pending.setDuration(durationUs);
		lastDurationUs = durationUs;
		try {
			track.addFrame(pending);
		} catch (IOException e) {
			// Wrapped because onVideo implements MediaOutput, whose signature allows no
			// IOException.
			throw new RuntimeException(e);
		}
	}

	public synchronized void stop() throws IOException {
		if (pending != null) {
			writePending(lastDurationUs);
			pending = null;
		}
		MovieBox movie = muxer.finalizeHeader();
		if (videoEncoderName != null) {
			MetaBox meta = MetaBox.createMetaBox();
			meta.setKeyedMeta(Collections.singletonMap("encoder", MetaValue.createString(videoEncoderName)));
			movie.add(meta);
		}
		muxer.storeHeader(movie);
		channel.close();
	}
}
