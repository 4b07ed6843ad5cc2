/*
 * Uploads a local video through VideoUploader after the user confirms a title, and opens a share
 * page for an uploaded video. Each upload overload installs an update listener. On every update it
 * sends a Result to the single static listener once isUploaded is true, and otherwise sends the
 * progress. The upload itself starts only when confirmTitle runs its Runnable. The listener is
 * static state read at callback time, so set it before uploading. A later set replaces it for
 * every pending upload. Titles fall back from title to text to a localized string, and are never
 * null.
 */
package cn.milalia.uploader.uploadvideo;

import android.content.Context;
import android.text.TextUtils;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.uploader.biz.VideoUploader;
import cn.milalia.uploader.biz.upload.SharePage;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;
import com.mob.tools.proguard.PublicMemberKeeper;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class UploadVideoUtils implements PublicMemberKeeper {
	/**
	 * Read each time a callback fires; while it is null, progress and results are dropped.
	 */
	private static UploadLinstener uploadListener;
	
	public static void setUploadLinstener(UploadLinstener listener) {
		uploadListener = listener;
	}
	
	/**
	 * Looks up the clip by path, then fetches the uploader for that clip's id and copies path,
	 * text, title and attributes onto it before uploading.
	 */
	public static void upload(final String localFilePath, final Context activity, final boolean autoPlay) {
		VideoInfoBase info = VideoUploader.get(localFilePath);
    	final VideoUploader uploader = VideoUploader.get(info.getId());
    	uploader.setPath(info.getPath());
    	uploader.setText(info.getText());
    	uploader.setTitle(info.getTitle());
    	uploader.setAttributes(info.getAttributes());
    	String title = resolveTitle(info, activity);
    	uploader.setOnUpdateListener(new VideoInfoBase.OnUpdateListener() {
    		@Override
    		public void onUpdate(VideoInfoBase info) {
    			// Each update is either a final result or a progress report, chosen by isUploaded
    			// at that moment.
    			if (uploader.isUploaded()) {
    				if (uploadListener != null) {
    					Result result = new Result();
    					result.mp4url = uploader.getMp4url();
    					// This overload takes vid from uploader.getVid(). The other overload reads the
    					// "videoId" entry of uploader.getAttributes().
    					result.vid = uploader.getVid();
    		            uploadListener.onResultOk(result);
    				}
		        } else {
		        	if (uploadListener != null) {
		        		uploadListener.onResultProgress(uploader.getProgress());
		        	}
		        }
    		}
    		
    		@Override
    		public void onRemove(VideoInfoBase info) {
    			
    		}
    	});
    	// Nothing is uploaded unless confirmTitle runs this Runnable, and autoPlay is passed
    	// through unchanged.
    	uploader.confirmTitle(activity, title, new Runnable() {
    		@Override
    		public void run() {
    			uploader.upload(activity, autoPlay);
    		}
    	});
	}
	/**
	 * Uses the uploader's existing state as is and copies nothing onto it, so the caller must have
	 * already filled in path and attributes.
	 */
	public static void upload(final VideoUploader uploader, final Context activity, final boolean autoPlay) {
		String title = pickTitle(uploader.getTitle(), uploader.getText(), activity);
    	uploader.setOnUpdateListener(new VideoInfoBase.OnUpdateListener() {
    		@Override
    		public void onUpdate(VideoInfoBase info) {
    			if (uploader.isUploaded()) {
    				if (uploadListener != null) {
    					Result result = new Result();
    					result.mp4url = uploader.getMp4url();
    					result.vid = (String) uploader.getAttributes().get("videoId");
    		            uploadListener.onResultOk(result);
    				}
		        } else {
		        	if (uploadListener != null) {
		        		uploadListener.onResultProgress(uploader.getProgress());
		        	}
		        }
    		}
    		
    		@Override
    		public void onRemove(VideoInfoBase info) {
    			
    		}
    	});
    	uploader.confirmTitle(activity, title, new Runnable() {
    		@Override
    		public void run() {
    			uploader.upload(activity, autoPlay);
    		}
    	});
	}
	
	/**
	 * Picks the first title that is not blank: clip.getTitle(), then clip.getText(), then the
	 * "srec_share_a_video_clip" string. Whitespace-only counts as blank. If all are blank the
	 * result is "", so it is never null.
	 */
	private static String resolveTitle(VideoInfoBase clip, Context activity) {
		String title = clip.getTitle();
		if (title == null || TextUtils.isEmpty(title.trim())) {
			title = clip.getText();
			if (title == null || TextUtils.isEmpty(title.trim())) {
				title = activity.getString(ResHelper.getStringRes(activity, "srec_share_a_video_clip"));
				if (title == null || TextUtils.isEmpty(title.trim())) {
					title = "";
				}
			}
		}
		return title;
	}
	/**
	 * Same fallback as resolveTitle but works on plain strings, and the fallback text is returned
	 * untrimmed. For example, title "  " and help " Trip" give " Trip", while title null and help
	 * "" give the resource string.
	 */
	private static String pickTitle(String title, String help, Context activity) {
		if (title == null || TextUtils.isEmpty(title.trim())) {
			if (help == null || TextUtils.isEmpty(help.trim())) {
				title = activity.getString(ResHelper.getStringRes(activity, "srec_share_a_video_clip"));
				if (title == null || TextUtils.isEmpty(title.trim())) {
					title = "";
				}
			} else {
				title = help;
			}
		}
		return title;
	}
	
	public static void shareVideo(long operationId, final Runnable callback) {
		// Orientation comes from the MobSDK context, not the caller's, and is passed to
		// SharePage.setOrientation before the instance is built.
		int orientation = MobSDK.getContext().getResources().getConfiguration().orientation;
		SharePage.setOrientation(orientation);
		SharePage share = new SharePage();
		share.setVideo(VideoUploader.get(operationId));
		// The share result data is ignored. Finishing only triggers the optional callback, and a
		// null callback is skipped.
		share.showForResult(MobSDK.getContext(), null, new FakeActivity() {
			@Override
			public void onResult(HashMap<String, Object> data) {
				if (callback != null) {
					callback.run();
				}
			}
		});
	}

	/**
	 * Same as the callback overload but does nothing when the share page returns.
	 */
	public static void shareVideo(long operationId) {
		int orientation = MobSDK.getContext().getResources().getConfiguration().orientation;
		SharePage.setOrientation(orientation);
		SharePage share = new SharePage();
		share.setVideo(VideoUploader.get(operationId));
		share.showForResult(MobSDK.getContext(), null, new FakeActivity() {
			@Override
			public void onResult(HashMap<String, Object> data) {
			}
		});
	}
	
	/**
	 * 上传进度与结果的回调
	 */
	public static interface UploadLinstener {
		/**
		 * Gets the value of uploader.getProgress() on each update before the upload is finished.
		 */
		void onResultProgress(int progress);

		/**
		 * Called on every update seen after isUploaded becomes true, not on the first one only.
		 */
		void onResultOk(Result r);
	}
	
	/**
	 * 上传成功返回的结果
	 */
	public static class Result implements PublicMemberKeeper {
		public String vid;
		public String mp4url;
	}
}
