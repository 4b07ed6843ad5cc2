/*
 * Runs the host flow against a local VideoServer. Thirty-six 320x240 frames are encoded into a
 * temporary MP4, and UploadVideoUtils sends the file and reports through its listener. shareVideo
 * then opens the share page, and its first platform button is clicked. Callbacks only write into
 * one-element arrays, which lambdas and anonymous classes may change though the locals are final.
 * The test polls them with until(), which idles the main looper so results posted there are
 * delivered.
 */
package com.renvatra.huajing;

import static com.renvatra.huajing.TestHost.until;

import android.app.Activity;
import android.widget.TextView;

import cn.milalia.core.biz.CoreSettings;
import cn.milalia.recorder.media.Mp4Muxer;
import cn.milalia.recorder.media.VideoEncoder;
import cn.milalia.uploader.biz.VideoUploader;
import cn.milalia.uploader.uploadvideo.UploadVideoUtils;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import videoserver.VideoServer;

/**
 * The host's part, from the app start: record a clip, upload it, share it.
 * Run with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void recordUploadAndShare() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server listens on the port of the configured upload URL, so uploads reach it. That
		// URL must name a port, because URI.getPort() gives -1 otherwise and the socket address
		// rejects it.
		VideoServer server = new VideoServer(URI.create(CoreSettings.getInstance().getUploadUrl()).getPort());

		File file = File.createTempFile("clip", ".mp4");
		Mp4Muxer muxer = new Mp4Muxer(file.getPath(), 320, 240);
		VideoEncoder encoder = TestHost.encoder(320, 240);
		encoder.start(muxer);
		TestHost.record(encoder, 36);
		encoder.stop();
		muxer.stop();
		System.out.println("recorded 36 frames, " + file.length() + " bytes: " + file);

		final UploadVideoUtils.Result[] uploaded = new UploadVideoUtils.Result[1];
		UploadVideoUtils.setUploadLinstener(new UploadVideoUtils.UploadLinstener() {
			public void onResultProgress(int progress) {
				System.out.println("upload " + progress + "%");
			}

			public void onResultOk(UploadVideoUtils.Result r) {
				uploaded[0] = r;
			}
		});
		UploadVideoUtils.upload(file.getPath(), activity, false);
		until(() -> uploaded[0] != null);
		System.out.println("uploaded: vid " + uploaded[0].vid + ", mp4url " + uploaded[0].mp4url);

		final boolean[] shared = new boolean[1];
		UploadVideoUtils.shareVideo(VideoUploader.get(file.getPath()).getId(), () -> shared[0] = true);
		// Child 0 is the title, so index 1 is the first platform's button.
		TextView platform = (TextView) TestHost.sharePage().getChildAt(1);
		System.out.println("tapping " + platform.getText());
		platform.performClick();
		until(() -> shared[0]);
		System.out.println("the share callback ran");
		server.stop();
	}
}
