/*
 * Robolectric tests of upload and share through UploadVideoUtils against a local VideoServer on
 * the upload URL's port. They check that progress rises to 100%, the stored file round-trips and
 * the server keeps the title. Failures must toast the server's text or a generic message, the
 * share page must list platforms and close on a result, and ShareSDKWrapper must call back on the
 * UI thread.
 */
package cn.milalia.uploader;

import static com.renvatra.huajing.TestHost.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.core.biz.CoreSettings;
import cn.milalia.uploader.biz.ShareSDKWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.*;
import cn.milalia.uploader.biz.VideoUploader;
import cn.milalia.uploader.uploadvideo.UploadVideoUtils;

import com.renvatra.huajing.MainActivity;
import com.renvatra.huajing.TestHost;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import videoserver.VideoServer;

@RunWith(RobolectricTestRunner.class)
public class UploadVideoUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Activity activity;
	private VideoServer server;
	/**
	 * Every progress value the listener hears, in order.
	 */
	private final List<Integer> progress = new ArrayList<Integer>();
	private UploadVideoUtils.Result result;

	@Before
	public void start() throws Exception {
		// Building MainActivity runs MobSDK.init before the upload URL is read from resources.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The server listens on the port of the srec_upload_url resource so uploads reach it.
		server = new VideoServer(URI.create(CoreSettings.getInstance().getUploadUrl()).getPort());
		UploadVideoUtils.setUploadLinstener(new UploadVideoUtils.UploadLinstener() {
			public void onResultProgress(int p) {
				progress.add(p);
			}

			public void onResultOk(UploadVideoUtils.Result r) {
				result = r;
			}
		});
	}

	@After
	public void stop() {
		// Clears the static listener so it cannot reach into the next test.
		UploadVideoUtils.setUploadLinstener(null);
		server.stop();
	}

	private String clip(int size) throws Exception {
		File file = folder.newFile();
		// A file of size zero bytes, enough for the server to store and return.
		Files.write(file.toPath(), new byte[size]);
		return file.getPath();
	}

	@Test
	public void uploadByPathReportsProgressThenTheVideo() throws Exception {
		String path = clip(100000);
		UploadVideoUtils.upload(path, activity, true);
		until(() -> result != null);
		// Reported progress must rise strictly, with no repeats.
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.get(i) > progress.get(i - 1));
		}
		// The dialog's last message must be 100%.
		assertEquals("100%", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		try (InputStream in = new URL(result.mp4url).openStream()) {
			assertArrayEquals(Files.readAllBytes(new File(path).toPath()), in.readAllBytes());
		}
		// Uploading by path must send this title.
		assertEquals("Share a video clip", server.titles.get(result.vid));
		// With autoPlay true, a view intent on mp4url must have been started.
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(result.mp4url, play.getDataString());
	}

	@Test
	public void uploadThroughAnUploaderTakesVidFromItsAttributes() throws Exception {
		VideoUploader uploader = VideoUploader.get(clip(10));
		uploader.setTitle("My clip");
		UploadVideoUtils.upload(uploader, activity, false);
		until(() -> result != null);
		// The result's vid must equal the videoId copied into the uploader's attributes.
		assertEquals(uploader.getAttributes().get("videoId"), result.vid);
		assertEquals("My clip", server.titles.get(result.vid));
	}

	@Test
	public void failedUploadToastsTheServersDescriptionOrOperationFailed() throws Exception {
		// For an empty file the server's error text becomes the toast.
		UploadVideoUtils.upload(clip(0), activity, false);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The video file is empty", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A missing file fails before any reply, so the generic resource text is shown.
		UploadVideoUtils.upload(folder.getRoot() + "/missing.mp4", activity, false);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareVideoClosesThePageOnATappedPlatformsResult() throws Exception {
		String path = clip(1000);
		UploadVideoUtils.upload(path, activity, false);
		until(() -> result != null);
		VideoUploader video = VideoUploader.get(path);
		boolean[] ran = new boolean[1];
		// Child 0 is the title and children 1 to 4 are platform buttons.
		UploadVideoUtils.shareVideo(video.getId(), () -> ran[0] = true);
		ViewGroup page = TestHost.sharePage();
		assertEquals("Wechat", ((TextView) page.getChildAt(1)).getText().toString());
		assertEquals(5, page.getChildCount());
		page.getChildAt(1).performClick();
		until(() -> ran[0]);
		// Shared parameters are logged under the tag Platform and must hold the clip's URL and the
		// video share type.
		String shared = ShadowLog.getLogsForTag("Platform").get(0).msg;
		assertTrue(shared, shared.contains("url=" + video.getMp4url()) && shared.contains("shareType=" + PlatformWrapper.SHARE_VIDEO));

		// Landscape qualifiers must make the next page lock to landscape.
		RuntimeEnvironment.setQualifiers("+land");
		UploadVideoUtils.shareVideo(video.getId());
		page = TestHost.sharePage();
		Activity shell = (Activity) page.getContext();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shell.getRequestedOrientation());
		// Tapping the button at index 3 must end with the page finishing.
		page.getChildAt(3).performClick();
		until(shell::isFinishing);
	}

	@Test
	public void shareSdkWrapperReachesThePlatformsAndCallsBackOnTheUiThread() throws Throwable {
		ShareSDKWrapper sdk = new ShareSDKWrapper();
		// Four platforms, matching the four buttons below the title.
		assertEquals(4, sdk.getPlatformList().length);
		assertEquals("Yixin", sdk.getPlatform("Yixin").getName());
		// Name to id and back must round-trip.
		assertEquals("Alipay", sdk.platformIdToName(sdk.platformNameToId("Alipay")));
		List<String> heard = new ArrayList<String>();
		PlatformActionListenerWrapper listener = new PlatformActionListenerWrapper() {
			public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {
				assertTrue(Looper.getMainLooper().isCurrentThread());
				heard.add("complete " + res.get("text"));
			}

			public void onError(PlatformWrapper platform, int action, Throwable t) {
				heard.add("error");
			}
		};
		OnekeyShareWrapper onekey = new OnekeyShareWrapper();
		onekey.setText("hello");
		onekey.setCallback(listener);
		onekey.show(activity);
		PlatformWrapper yixin = sdk.getPlatform("Yixin");
		yixin.setPlatformActionListener(listener);
		yixin.share(new ShareParamsWrapper());
		// One completion from the one-key share, then one error from sharing empty params.
		until(() -> heard.size() == 2);
		assertEquals("[complete hello, error]", heard.toString());
	}
}
