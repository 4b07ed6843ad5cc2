/*
 * Base record for a clip, where subclasses set the protected fields directly and fire the listener
 * themselves, since this class assigns no values and never calls onUpdate or onRemove.
 */
package cn.milalia.core.biz;

import java.util.HashMap;

/** One recorded clip: an id, file path, title, text and attributes. */
public class VideoInfoBase {
	protected long id;
	protected String path;
	protected String title = "";
	protected String text = "";
	/**
	 * The getter hands out this live map, so changes made by callers land in the clip itself.
	 */
	protected HashMap<String, Object> attributes = new HashMap<String, Object>();
	protected OnUpdateListener listener;

	public long getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public HashMap<String, Object> getAttributes() {
		return attributes;
	}

	public void setOnUpdateListener(OnUpdateListener listener) {
		this.listener = listener;
	}

	public static interface OnUpdateListener {
		void onUpdate(VideoInfoBase info);

		void onRemove(VideoInfoBase info);
	}
}
