/*
 * Robolectric tests of the recording path at 64x48. A software run is muxed to an MP4 and read
 * back with JCodec, and a hardware run against a shadow codec checks that paused time is taken off
 * the timestamps. Others cover the fallback to software when the device codec fails to configure,
 * and the colour converter's known outputs.
 */
package cn.milalia.recorder.media;

import static com.renvatra.huajing.TestHost.record;
import static org.junit.Assert.*;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import cn.milalia.recorder.MediaOutput;

import com.renvatra.huajing.TestHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.boxes.MetaBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {
	private static final int W = 64;
	private static final int H = 48;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Each collected buffer, stored as {size, timestampUs, type}.
	 */
	private final List<long[]> frames = new ArrayList<long[]>();

	private MediaOutput collect() {
		return (data, size, timestampUs, type) -> frames.add(new long[] { size, timestampUs, type });
	}

	/**
	 * Registers a fake video/avc encoder named device.avc with I420 input so getVideoEncoderName
	 * finds it; codec decides what the shadow does with each 4608-byte buffer.
	 */
	private void device(ShadowMediaCodec.CodecConfig.Codec codec) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "video/avc");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.avc").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
						.setIsEncoder(true).setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar }).build()).build());
		ShadowMediaCodec.addEncoder("device.avc", new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, W * H * 3 / 2, codec));
	}

	@Test
	public void softwarePathWritesAPlayableMp4() throws Exception {
		File file = folder.newFile("clip.mp4");
		Mp4Muxer muxer = new Mp4Muxer(file.getPath(), W, H);
		VideoEncoder encoder = TestHost.encoder(W, H);
		encoder.forceSoftwareEncode();
		encoder.start(muxer);
		// Records 12 frames, and the checks below expect all 12 in the file.
		record(encoder, 12);
		encoder.stop();
		muxer.stop();

		MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
		DemuxerTrack track = demuxer.getVideoTrack();
		Packet first = track.nextFrame();
		// Key flags come from BUFFER_FLAG_KEY_FRAME, so the first packet must be a key frame.
		assertTrue(first.isKeyFrame());
		int count = 1;
		// Timestamps must rise strictly from packet to packet.
		for (Packet last = first, p; (p = track.nextFrame()) != null; last = p, count++) {
			assertTrue(p.getPts() > last.getPts());
		}
		assertEquals(12, count);
		MetaBox meta = NodeBox.findFirst(demuxer.getMovie(), MetaBox.class, "meta");
		// The meta box the muxer wrote must name the software encoder.
		assertEquals("x264", meta.getKeyedMeta().get("encoder").getString());
		// Decoding a frame shows the stream plays and keeps its width.
		assertEquals(W, FrameGrab.createFrameGrab(NIOUtils.readableChannel(file)).getNativeFrame().getWidth());
	}

	@Test
	public void hardwarePathStampsFramesLessThePausedTime() throws Exception {
		// A pass-through codec copies input to output, so each output is one full frame.
		device((in, out) -> out.put(in));
		VideoEncoder encoder = TestHost.encoder(W, H);
		encoder.start(collect());
		encoder.pauseClock();
		Thread.sleep(300);
		encoder.resumeClock();
		record(encoder, 3);
		// Any stamp with at least 300 ms of pause taken off must be at or before now less 300000
		// µs.
		long latest = System.nanoTime() / 1000 - 300000;
		encoder.stop();
		assertEquals(3, frames.size());
		for (long[] frame : frames) {
			assertEquals(W * H * 3 / 2, frame[0]);
			assertTrue(frame[1] > 0 && frame[1] <= latest);
		}
	}

	@Test
	public void softwarePathTakesOverWhenTheDeviceFailsToStart() throws Exception {
		// A codec that throws on configure makes the hardware start fail.
		device(new ShadowMediaCodec.CodecConfig.Codec() {
			public void process(ByteBuffer in, ByteBuffer out) {}

			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				throw new IllegalStateException("no encoder");
			}
		});
		VideoEncoder encoder = TestHost.encoder(W, H);
		encoder.start(collect());
		record(encoder, 2);
		encoder.stop();
		// Two frames give three buffers: the headers, flagged codec config, then the key frame and
		// one more.
		assertEquals(MediaCodec.BUFFER_FLAG_CODEC_CONFIG, frames.get(0)[2]);
		assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, frames.get(1)[2]);
		assertEquals(3, frames.size());
	}

	@Test
	public void yuvConverterGivesKnownColoursAndFlips() {
		// 2x2 pixels, a red row above a blue one: red is Y 82 U 90 V 240 (-16), blue Y 41 U 240 V 110
		ByteBuffer rgb565 = ByteBuffer.wrap(new byte[] { 0, -8, 0, -8, 31, 0, 31, 0 });
		// The same two colours as four-byte RGBA.
		ByteBuffer rgba = ByteBuffer.wrap(new byte[] { -1, 0, 0, -1, -1, 0, 0, -1, 0, 0, -1, -1, 0, 0, -1, -1 });
		// BGRA bytes with red in the third position, converted below with the height negated so
		// the blue row comes out on top.
		ByteBuffer bgra = ByteBuffer.wrap(new byte[] { 0, 0, -1, -1, 0, 0, -1, -1, -1, 0, 0, -1, -1, 0, 0, -1 });
		ByteBuffer dst = ByteBuffer.allocate(6);
		YUVConverter.convert(rgb565, dst, 2, 2);
		// U for red is (-38*255+128)>>8 = -38, plus 128, which gives 90, taken from the top-left
		// pixel only.
		assertArrayEquals(new byte[] { 82, 82, 41, 41, 90, -16 }, dst.array());
		YUVConverter.convertWithFormat(rgba, dst, 2, 2, GLES20.GL_RGBA);
		assertArrayEquals(new byte[] { 82, 82, 41, 41, 90, -16 }, dst.array());
		YUVConverter.convertWithFormat(bgra, dst, 2, -2, GLES11Ext.GL_BGRA);
		// Flipped, blue leads, with U (112*255+128)>>8 + 128 = 240, which is -16 as a byte, and V
		// (-4590+128)>>8 + 128 = 110.
		assertArrayEquals(new byte[] { 41, 41, 82, 82, -16, 110 }, dst.array());
	}
}
