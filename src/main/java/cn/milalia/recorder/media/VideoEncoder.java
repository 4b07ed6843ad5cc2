/*
 * Encodes raw video frames and passes the encoded output to a MediaOutput. The configuration
 * setters must run before start. start picks the hardware encoder or falls back to the software
 * one, fills a pool of three direct buffers and starts a handler thread. Callers take a buffer
 * with obtainBuffer, fill it and pass it to queueFrame; the handler thread encodes it under
 * encoderLock and then puts it back in the pool. stop quits the thread before releasing the
 * encoder, and pauseClock/resumeClock keep paused time out of the timestamps.
 */
package cn.milalia.recorder.media;

import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.CoreSettings;
import cn.milalia.core.biz.SdkLogger;
import cn.milalia.recorder.MediaOutput;

import com.mob.tools.MobHandlerThread;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class VideoEncoder implements Handler.Callback {
	/**
	 * Both locks are static, so every instance shares them. handlerLock guards the handler
	 * reference between queueFrame and stop. encoderLock keeps stop from releasing an encoder
	 * while the handler thread is still encoding a frame.
	 */
	private static final Object handlerLock = new Object();
	private static final Object encoderLock = new Object();
	
	private int bitrate;
	private int frameRate;
	private int width;
	private int height;
	private ByteBuffer yuvBuffer;
	private Handler handler;
	private HardwareEncoder hardwareEncoder;
	private X264Encoder softwareEncoder;
	private MediaOutput output;
	private ArrayList<ByteBuffer> bufferPool;
	private boolean bufferPoolDisabled;
	private boolean running;
	private boolean flipVertical;
	private boolean wideBuffers;
	private boolean forceSoftware;
	private long pauseStartUs;
	private long pausedTotalUs;
	
	public void setBitrate(int bitrate) {
		// Zero selects the default of 1536 * 1024 = 1572864. Any other value, negatives included,
		// is kept as given.
		this.bitrate = bitrate == 0 ? 1536 * 1024 : bitrate;
	}
	
	public void setFrameRate(int frameRate) {
		// Clamped to 1..30, so 0 becomes 1 and 60 becomes 30.
		if (frameRate < 1) {
			frameRate = 1;
		} else if (frameRate > 30) {
			frameRate = 30;
		}
		this.frameRate = frameRate;
	}
	
	public int getFrameRate() {
		return frameRate;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// Clearing the pool makes the next start allocate buffers sized for the new dimensions.
		if (bufferPool != null) {
			bufferPool.clear();
		}
	}
	
	public int[] getSize() {
		return new int[] { width, height };
	}
	
	public void enableVerticalFlip() {
		this.flipVertical = true;
	}
	
	public void disableBufferPool() {
		this.bufferPoolDisabled = true;
	}
	
	public void enableWideBuffers() {
		this.wideBuffers = true;
	}
	
	public void forceSoftwareEncode() {
		this.forceSoftware = true;
	}
	
	public void start(MediaOutput output) {
		// A second start while running is ignored, so the encoder and thread are created once per
		// start/stop cycle.
		if (running) {
			return;
		}
		
		running = true;
		this.output = output;
		
		// Any failure while setting up the hardware encoder is logged, and the software encoder is
		// used instead.
		if (forceSoftware || (!HardwareEncoder.isSupported())) {
			initSoftwareEncoder();
		} else {
			try {
				initHardwareEncoder();
			} catch(Throwable e) {
				SdkLogger.getInstance().w(e);
				hardwareEncoder = null;
				initSoftwareEncoder();
			}
		}
		
		if (bufferPool == null) {
			bufferPool = new ArrayList<ByteBuffer>(3);
		}
		if (!bufferPoolDisabled) {
			// Each pooled buffer holds 2 bytes per pixel, or 4 with wide buffers, so 640x480 gives
			// 614400 or 1228800 bytes. The pool is topped up to three, which replaces buffers that
			// never came back before a previous stop.
			int bufferSize = width * height * (wideBuffers ? 4 : 2);
			while (bufferPool.size() < 3) {
				bufferPool.add(ByteBuffer.allocateDirect(bufferSize));
			}
		}
		pauseStartUs = 0;
		pausedTotalUs = 0;
		
		// The handler is created last, so queueFrame drops frames until the rest of setup has
		// finished.
		MobHandlerThread thread = new MobHandlerThread();
		thread.start();
		handler = new Handler(thread.getLooper(), this);
	}
	
	public void pauseClock() {
		pauseStartUs = System.nanoTime() / 1000;
	}
	
	public void resumeClock() {
		// Adds the length of the pause to the running total: pausing at 1000000 us and resuming at
		// 3500000 us adds 2500000.
		pausedTotalUs += System.nanoTime() / 1000 - pauseStartUs;
	}
	
	public void stop() {
		if (!running) {
			return;
		}
		
		running = false;
		// The looper is quit before the encoder is released, so no new frame can be posted. The
		// encoderLock block below then waits for any frame that is already being encoded.
		synchronized (handlerLock) {
			if (handler != null) {
				handler.getLooper().quit();
				handler = null;
			}
		}
		
		synchronized (encoderLock) {
			if (hardwareEncoder != null) {
				hardwareEncoder.stop();
				hardwareEncoder.release();
				hardwareEncoder = null;
			} else if (softwareEncoder != null) {
				softwareEncoder.stop();
				// Pending frames are drained until the encoder reports none left, and only then is
				// it released.
				while (softwareEncoder.dropPendingFrame() != 0) {
					SdkLogger.getInstance().d("drop frame");
				}
				softwareEncoder.release();
				softwareEncoder = null;
			}
		}
	}
	
	private void initHardwareEncoder() throws Throwable {
		this.hardwareEncoder = new HardwareEncoder();
		hardwareEncoder.setBitrate(bitrate);
		hardwareEncoder.setFrameRate(frameRate);
		hardwareEncoder.setSize(width, height);
		hardwareEncoder.setKeyFrameInterval(1);
		if (flipVertical) {
			hardwareEncoder.enableVerticalFlip();
		}
		if (wideBuffers) {
			hardwareEncoder.enableWideBuffers();
		}
		hardwareEncoder.start();
		
		if (output instanceof Mp4Muxer) {
			String encoderName = CoreSettings.getInstance().getVideoEncoderName();
			((Mp4Muxer) output).setVideoEncoderName(encoderName);
		}
	}
	
	/**
	 * The YUV buffer holds 1.5 bytes per pixel, so 640x480 gives 460800 bytes.
	 */
	private void initSoftwareEncoder() {
		// encodeSoftware also reads encoded output back into this buffer.
		this.yuvBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
		
		this.softwareEncoder = new X264Encoder();
		softwareEncoder.setBitrate(bitrate);
		softwareEncoder.setFrameRate(frameRate);
		softwareEncoder.setSize(width, height);
		softwareEncoder.setKeyFrameInterval(1);
		softwareEncoder.prepare();
		softwareEncoder.start();
		
		if (output instanceof Mp4Muxer) {
			((Mp4Muxer) output).setVideoEncoderName("x264");
		}
	}
	
	public ByteBuffer obtainBuffer() {
		if (bufferPool != null) {
			// Synchronized because the handler thread returns buffers while the caller takes them.
			// Returns null when all buffers are in use or the pool is disabled, so the caller must
			// cope with no buffer.
			synchronized (bufferPool) {
				if (bufferPool.size() > 0) {
					return bufferPool.remove(0);
				}
			}
		}
		return null;
	}
	
	public void queueFrame(ByteBuffer buf, int format) {
		synchronized (handlerLock) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.arg1 = format;
				msg.obj = buf;
				handler.sendMessage(msg);
			}
		}
	}
	
	public boolean handleMessage(Message msg) {
		ByteBuffer buf = (ByteBuffer) msg.obj;
		if (running) {
			synchronized (encoderLock) {
				if (hardwareEncoder != null) {
					encodeHardware(buf, msg.arg1);
				} else if (softwareEncoder != null) {
					encodeSoftware(buf, msg.arg1);
				}
			}
		}
		// The buffer goes back to the pool whether or not encoding ran, so a frame that arrives
		// after running is cleared is still recycled.
		if (!bufferPoolDisabled) {
			synchronized (bufferPool) {
				bufferPool.add(buf);
			}
		}
		return false;
	}
	
	private void encodeHardware(ByteBuffer buf, int format) {
		// Errors are logged and the frame is dropped, but the buffer is still returned by
		// handleMessage.
		try {
			hardwareEncoder.encode(buf, format, pausedTotalUs, output);
		} catch (Throwable e) {
			SdkLogger.getInstance().w(e);
		}
	}
	
	private void encodeSoftware(ByteBuffer buf, int format) {
		try {
			// timestamp excludes the time spent paused
			long now = System.nanoTime() / 1000;
			now -= pausedTotalUs;
			((Buffer) yuvBuffer).position(0);
			if (wideBuffers) {
				// A negative height is how a vertical flip request reaches the converter. The wide
				// path also passes the pixel format that came with the frame.
				YUVConverter.convertWithFormat(buf, yuvBuffer, width, flipVertical ? -height : height, format);
			} else {
				YUVConverter.convert(buf, yuvBuffer, width, flipVertical ? -height : height);
			}
			// encodeFrame returns the encoded size, and nothing is emitted when it is zero or
			// less.
			int size = softwareEncoder.encodeFrame(yuvBuffer, now);
			if (size > 0) {
				int type = softwareEncoder.getFrameType();
				int extra = softwareEncoder.readExtraOutput(yuvBuffer, size);
				// When readExtraOutput reports extra bytes, those are sent first with timestamp 0.
				// The output is then read again and sent with the encoder's own timestamp.
				if (extra > 0) {
					output.onVideo(yuvBuffer, extra, 0, type);
					type = softwareEncoder.getFrameType();
					softwareEncoder.readExtraOutput(yuvBuffer, size);
				}
				output.onVideo(yuvBuffer, size, softwareEncoder.getTimestamp(), type);
			}
		} catch (Throwable e) {
			SdkLogger.getInstance().w(e);
		}
	}
	
}
