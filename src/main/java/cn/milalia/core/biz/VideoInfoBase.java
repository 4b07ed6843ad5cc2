package cn.milalia.core.biz;

import java.util.HashMap;

/** One recorded clip: k() id, h() file path, j() title, r() text and n() attributes. */
public class VideoInfoBase {
	protected long id;
	protected String path;
	protected String title = "";
	protected String text = "";
	protected HashMap<String, Object> attributes = new HashMap<String, Object>();
	protected OnUpdateListener listener;

	public long k() {
		return id;
	}

	public String h() {
		return path;
	}

	public String j() {
		return title;
	}

	public String r() {
		return text;
	}

	public HashMap<String, Object> n() {
		return attributes;
	}

	public void a(OnUpdateListener listener) {
		this.listener = listener;
	}

	public static interface OnUpdateListener {
		void onUpdate(VideoInfoBase info);

		void onRemove(VideoInfoBase info);
	}
}
