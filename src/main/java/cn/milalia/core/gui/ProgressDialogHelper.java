/*
 * Sets a dialog's message, and any dialog that is not a ProgressDialog makes the cast throw.
 */
package cn.milalia.core.gui;

import android.app.Dialog;
import android.app.ProgressDialog;

public class ProgressDialogHelper {
	public static void setProgressText(Dialog dialog, String text) {
		((ProgressDialog) dialog).setMessage(text);
	}
}
