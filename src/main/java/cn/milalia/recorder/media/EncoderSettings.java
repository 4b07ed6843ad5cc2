/*
 * Plain holder of encoder parameters whose package-private fields subclasses read in start or
 * prepare, so every setter must run before those calls.
 */
package cn.milalia.recorder.media;

class EncoderSettings {
	int bitrate;
	int frameRate;
	int width;
	int height;
	int keyFrameInterval;

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** In seconds. */
	public void setKeyFrameInterval(int keyFrameInterval) {
		this.keyFrameInterval = keyFrameInterval;
	}
}
