/*
 * Keeps a process-wide registry of clips keyed by id and uploads one clip's file over HTTP. upload
 * streams the file on a worker thread and posts messages coded 2 for a progress percentage, 1 for
 * the parsed JSON reply and 0 for an error. The success path copies the reply into the clip's
 * attributes and tells the listener.
 */
package cn.milalia.uploader.biz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import cn.milalia.core.biz.CoreSettings;
import cn.milalia.core.biz.VideoInfoBase;

import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Scanner;

/** The uploader of one clip, kept so that get(String) and get(long) find it again. */
public class VideoUploader extends VideoInfoBase {
	/**
	 * Guarded by the class lock through the two synchronized get methods.
	 */
	private static final HashMap<Long, VideoUploader> clips = new HashMap<Long, VideoUploader>();

	private String vid;
	private String mp4url;
	private boolean uploaded;
	private int progress;

	/**
	 * Finds a clip by path with a linear scan, and a new path gets id size+1, so the first clip is
	 * 1; ids stay distinct because entries are only ever added.
	 */
	public static synchronized VideoUploader get(String path) {
		for (VideoUploader clip : clips.values()) {
			if (clip.path.equals(path)) {
				return clip;
			}
		}
		VideoUploader clip = new VideoUploader();
		clip.id = clips.size() + 1;
		clip.path = path;
		clips.put(clip.id, clip);
		return clip;
	}

	/**
	 * Returns null for an id never issued.
	 */
	public static synchronized VideoUploader get(long id) {
		return clips.get(id);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setAttributes(HashMap<String, Object> attributes) {
		this.attributes = attributes;
	}

	public String getVid() {
		return vid;
	}

	public String getMp4url() {
		return mp4url;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * Stores the title and runs next at once on the caller's thread.
	 */
	public void confirmTitle(Context context, String title, Runnable next) {
		setTitle(title);
		next.run();
	}

	/** Uploads on a worker thread, reporting on the UI thread through an UploadProgressHandler. */
	public void upload(final Context context, final boolean autoPlay) {
		final UploadProgressHandler handler = new UploadProgressHandler() {
			public void updateProgress(int progress) {
				super.updateProgress(progress);
				VideoUploader.this.progress = progress;
				update();
			}

			@SuppressWarnings("unchecked")
			public void onSuccess(Object res) {
				// Merges the reply into attributes, where videoId and mp4url must be strings or
				// the casts throw.
				getAttributes().putAll((HashMap<String, Object>) res);
				vid = (String) getAttributes().get("videoId");
				mp4url = (String) getAttributes().get("mp4url");
				uploaded = true;
				update();
				if (autoPlay) {
					// Opens mp4url with whatever app handles ACTION_VIEW.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mp4url)));
				}
			}
		};
		// The dialog is shown at once with no title or message.
		handler.setProgressDialog(ProgressDialog.show(context, null, null));
		handler.setShowProgress(true);
		new SafeWorkerThread("upload") {
			protected void doWork() throws Throwable {
				File file = new File(getPath());
				long length = file.length();
				// Title and text travel as URL-encoded query parameters, while the body is the raw
				// file.
				String query = "?title=" + URLEncoder.encode(getTitle(), "UTF-8") + "&text=" + URLEncoder.encode(getText(), "UTF-8");
				HttpURLConnection conn = (HttpURLConnection) new URL(CoreSettings.getInstance().getUploadUrl() + query).openConnection();
				conn.setDoOutput(true);
				// Fixed-length mode streams without buffering the whole file and expects exactly
				// length bytes.
				conn.setFixedLengthStreamingMode(length);
				try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
					byte[] buf = new byte[8192];
					long sent = 0;
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
						sent += n;
						// Percent sent, so 8192 of 100000 bytes gives 8; for an empty file the
						// loop body never runs.
						send(2, (int) (sent * 100 / length));
					}
				}
				// A status of 400 or more reads the error stream and throws its text as an
				// IOException.
				boolean ok = conn.getResponseCode() < 400;
				// The \A delimiter makes next() return the whole body as one token.
				String reply = new Scanner(ok ? conn.getInputStream() : conn.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
				if (!ok) {
					throw new IOException(reply);
				}
				send(1, new Hashon().fromJson(reply));
			}

			protected void onWorkError(Throwable t) {
				send(0, t);
			}

			private void send(int what, Object obj) {
				Message msg = new Message();
				msg.arg1 = what;
				msg.obj = obj;
				UIHandler.sendMessage(msg, handler);
			}
		}.start();
	}

	private void update() {
		if (listener != null) {
			listener.onUpdate(this);
		}
	}
}
