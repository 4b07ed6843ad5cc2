/*
 * Handles upload status messages posted to a Handler. An arg1 of 1 means success with the result
 * in obj, 0 means failure with a Throwable, and 2 means a progress value as an Integer. Success
 * and failure both dismiss the progress dialog first; failure then shows a toast, and progress
 * updates the dialog text.
 */
package cn.milalia.uploader.biz;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.milalia.core.biz.SdkLogger;
import cn.milalia.core.gui.ProgressDialogHelper;

import com.mob.MobSDK;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class UploadProgressHandler implements Handler.Callback {
	private Dialog progressDialog;
	private int progress;
	private String failureMessage;
	/**
	 * Progress text is written only when this flag is set and a dialog is present.
	 */
	private boolean showProgress;

	public void setProgressDialog(Dialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public void setFailureMessage(String failureMessage) {
		this.failureMessage = failureMessage;
	}

	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}

	public boolean handleMessage(Message msg) {
		if (msg.arg1 == 1) {
			dismissProgressDialog();
			onSuccess(msg.obj);
		} else if (msg.arg1 == 0) {
			dismissProgressDialog();
			onFailure((Throwable) msg.obj);
		} else if (msg.arg1 == 2) {
			updateProgress((Integer) msg.obj);
		}
		return false;
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void onSuccess(Object res) {}

	public void onFailure(Throwable t) {
		SdkLogger.getInstance().w(t);
		Context context = MobSDK.getContext();
		try {
			// The exception message is parsed as JSON, and its "description" field is shown as-is
			// when non-empty; for example, a "description" of "Quota exceeded" produces a toast
			// reading "Quota exceeded".
			HashMap<String, Object> resp = new Hashon().fromJson(t.getMessage());
			String errorDesc = (String) resp.get("description");
			if (!TextUtils.isEmpty(errorDesc)) {
				Toast.makeText(context, errorDesc, Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(failureMessage)) {
					// The fallback is a string resource name resolved by ResHelper, defaulting to
					// "srec_operation_failed".
					failureMessage = "srec_operation_failed";
				}
				int resId = ResHelper.getStringRes(context, failureMessage);
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
			onFinished();
		} catch(Throwable e) {
			if (TextUtils.isEmpty(failureMessage)) {
				failureMessage = "srec_operation_failed";
			}
			int resId = ResHelper.getStringRes(context, failureMessage);
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}

	public void onFinished() {}

	public void updateProgress(int progress) {
		// Repeated values are skipped. Progress starts at 0, so an initial 0 changes nothing,
		// while 42 shows "42%".
		if (this.progress == progress) {
			return;
		}

		this.progress = progress;
		if (progressDialog != null && showProgress) {
			ProgressDialogHelper.setProgressText(progressDialog, this.progress + "%");
		}
	}

}
