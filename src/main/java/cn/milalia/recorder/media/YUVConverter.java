/*
 * Colour conversion done before encoding. Both entry points go through toI420, which reads each
 * source pixel and writes planar Y, U and V into dst with absolute gets and puts, so neither
 * buffer's position moves.
 */
package cn.milalia.recorder.media;

import android.opengl.GLES11Ext;

import java.nio.ByteBuffer;

/** Converts pixels to I420 (BT.601), both from the buffers' start; a negative height flips rows. */
public class YUVConverter {

	/** RGB_565 pixels, two little-endian bytes each. */
	public static void convert(ByteBuffer src, ByteBuffer dst, int width, int height) {
		toI420(src, dst, width, height, 2, 0);
	}

	/** Four-byte pixels in GLES20.GL_RGBA or GLES11Ext.GL_BGRA order. */
	public static void convertWithFormat(ByteBuffer src, ByteBuffer dst, int width, int height, int format) {
		toI420(src, dst, width, height, 4, format);
	}

	private static void toI420(ByteBuffer src, ByteBuffer dst, int width, int height, int pixelSize, int format) {
		boolean flip = height < 0;
		height = Math.abs(height);
		// U starts after the Y plane and V a quarter-plane later, so 64x48 puts U at 3072 and V at
		// 3840.
		int uBase = width * height;
		int vBase = uBase + width * height / 4;
		// Byte offset of red, 2 for BGRA and 0 otherwise, which also moves blue to the other end.
		int red = format == GLES11Ext.GL_BGRA ? 2 : 0;
		for (int y = 0; y < height; y++) {
			// When flipping, output row y reads source row height-1-y.
			int row = (flip ? height - 1 - y : y) * width * pixelSize;
			for (int x = 0; x < width; x++) {
				int p = row + x * pixelSize;
				int r, g, b;
				if (pixelSize == 2) {
					int pixel = (src.get(p) & 0xff) | (src.get(p + 1) & 0xff) << 8;
					// Scales the 5- and 6-bit fields to 0..255, so red 31 becomes 255.
					r = (pixel >> 11) * 255 / 31;
					g = (pixel >> 5 & 0x3f) * 255 / 63;
					b = (pixel & 0x1f) * 255 / 31;
				} else {
					r = src.get(p + red) & 0xff;
					g = src.get(p + 1) & 0xff;
					b = src.get(p + 2 - red) & 0xff;
				}
				// Pure red (255,0,0) gives (16830+128)>>8 = 66, plus 16, for Y 82.
				dst.put(y * width + x, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
				// Chroma comes from the top-left pixel of each 2x2 block alone, with no averaging.
				if (((x | y) & 1) == 0) {
					int i = y / 2 * (width / 2) + x / 2;
					dst.put(uBase + i, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
					dst.put(vBase + i, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
				}
			}
		}
	}
}
