/*
 * Builds the share screen in code on a FakeActivity. onCreate locks the orientation from the
 * statically stored value, shows the clip's title and adds one button per platform from
 * ShareSDKWrapper. A tap shares the clip's mp4url as a video; completion passes the result back
 * and finishes the page, and an error shows a failure toast.
 */
package cn.milalia.uploader.biz.upload;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.milalia.core.biz.SdkLogger;
import cn.milalia.uploader.biz.ShareSDKWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformActionListenerWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.PlatformWrapper;
import cn.milalia.uploader.biz.ShareSDKWrapper.ShareParamsWrapper;
import cn.milalia.uploader.biz.VideoUploader;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

/** The share page: the video's title and a button per platform; a completed share closes it. */
public class SharePage extends FakeActivity {
	/**
	 * Static, so setOrientation must run before the page is created and applies to every later
	 * page; any value but landscape means portrait.
	 */
	private static int orientation;
	/**
	 * Must be set before onCreate, which reads its title.
	 */
	private VideoUploader video;

	public static void setOrientation(int orientation) {
		SharePage.orientation = orientation;
	}

	public void setVideo(VideoUploader video) {
		this.video = video;
	}

	@Override
	public void onCreate() {
		Activity activity = getActivity();
		activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(activity);
		title.setText(video.getTitle());
		layout.addView(title);
		// If listing platforms fails, the failure is logged and the page still shows the title and
		// any buttons added so far.
		try {
			for (final PlatformWrapper platform : new ShareSDKWrapper().getPlatformList()) {
				Button button = new Button(activity);
				button.setText(platform.getName());
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						share(platform);
					}
				});
				layout.addView(button);
			}
		} catch (Throwable t) {
			SdkLogger.getInstance().w(t);
		}
		activity.setContentView(layout);
	}

	private void share(PlatformWrapper platform) {
		PlatformActionListenerWrapper listener = new PlatformActionListenerWrapper() {
			public void onComplete(PlatformWrapper platform, int action, HashMap<String, Object> res) {
				// Passes the platform's result map back through setResult before closing.
				setResult(res);
				finish();
			}

			public void onError(PlatformWrapper platform, int action, Throwable t) {
				// Keeps the wrapper's own error handling, then tells the user with a short toast.
				super.onError(platform, action, t);
				Toast.makeText(getActivity(), ResHelper.getStringRes(getActivity(), "srec_operation_failed"), Toast.LENGTH_SHORT).show();
			}
		};
		try {
			platform.setPlatformActionListener(listener);
			ShareParamsWrapper params = new ShareParamsWrapper();
			params.setShareType(PlatformWrapper.SHARE_VIDEO);
			params.setTitle(video.getTitle());
			params.setText(video.getText());
			params.setUrl(video.getMp4url());
			platform.share(params);
		} catch (Throwable t) {
			// Failures while setting up or starting the share take the same error path, with
			// action 0.
			listener.onError(platform, 0, t);
		}
	}
}
