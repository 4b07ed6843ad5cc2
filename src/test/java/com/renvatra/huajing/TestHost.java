/*
 * Helpers that drive asynchronous code from the test thread. until() polls a condition while
 * running the main looper, encoder() and record() make a short clip, and sharePage() builds the
 * SDK shell from the last started intent.
 */
package com.renvatra.huajing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import cn.milalia.recorder.media.VideoEncoder;

import com.mob.tools.MobUIShell;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the host does around the SDK in the tests and the example. */
public class TestHost {
	/**
	 * Checks the condition first, so one already true returns at once. Otherwise each round fails
	 * after 20 s, runs the main looper's due tasks, then sleeps 5 ms so worker threads can
	 * progress.
	 */
	public static void until(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	public static VideoEncoder encoder(int width, int height) {
		VideoEncoder encoder = new VideoEncoder();
		encoder.setSize(width, height);
		encoder.setFrameRate(30);
		encoder.setBitrate(0);
		return encoder;
	}

	/** Queues RGB_565 frames of a moving pattern; returns when all are encoded. */
	public static void record(VideoEncoder encoder, int count) throws InterruptedException {
		int pixels = encoder.getSize()[0] * encoder.getSize()[1];
		for (int i = 0; i < count + 3; i++) {
			ByteBuffer[] buf = new ByteBuffer[1];
			// The last three rounds only wait for a buffer and queue none, so record returns after
			// that extra wait, not right after the last frame is queued.
			until(() -> (buf[0] = encoder.obtainBuffer()) != null);
			if (i < count) {
				for (int p = 0; p < pixels; p++) {
					// The value is ((p + 4i) mod 64) * 1000, so the pattern shifts 4 pixels per
					// frame; pixel 10 of frame 2 gets 18 * 1000 = 18000.
					buf[0].putShort(p * 2, (short) ((p + i * 4) % 64 * 1000));
				}
				encoder.queueFrame(buf[0], 0);
			}
		}
	}

	/** The share page's title, then a button per platform. */
	public static ViewGroup sharePage() {
		MobUIShell shell = Robolectric.buildActivity(MobUIShell.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		return (ViewGroup) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0);
	}
}
