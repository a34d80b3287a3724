/*
 * Shows an indeterminate, cancelable progress dialog after dismissing the one passed in. Callers
 * keep the result to pass in next time.
 */
package com.minonix.iportal.ui.common;

import android.app.ProgressDialog;
import android.content.Context;

/** Shows the screen's progress dialog, closing the one it showed before. */
public class CommonProgressDialog {

	public static ProgressDialog createCommonProgressDialog(Context context, ProgressDialog dialog) {
		return createCommonProgressDialog(context, dialog, "正在加载...");
	}

	public static ProgressDialog createCommonProgressDialog(Context context, ProgressDialog dialog, String message) {
		if (dialog != null) {
			dialog.dismiss();
		}
		return ProgressDialog.show(context, null, message, true, true);
	}
}
