/*
 * Contract through which encoders hand each encoded H.264 buffer to whatever consumes it.
 */
package cn.milalia.recorder;

import java.nio.ByteBuffer;

/** Receives encoded video; type holds MediaCodec.BUFFER_FLAG_* bits (CODEC_CONFIG: stream headers). */
public interface MediaOutput {
	void onVideo(ByteBuffer data, int size, long timestampUs, int type);
}
