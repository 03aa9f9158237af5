/*
 * Static helpers build plain and progress dialogs from the given settings and return them without
 * showing them, so callers still call show. getInstance returns one shared DialogUtil, created on
 * first call, and ignores all of its arguments.
 */
package com.evvirel.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.ViewGroup;

public class DialogUtil {

	private static DialogUtil dialogUtil;

	public static DialogUtil getInstance(Context context, int layoutId,
			int theme, ViewGroup.LayoutParams layot,
			boolean cancelableOnTouchSide, String dialogMessage, String title) {
		if (dialogUtil == null) {
			dialogUtil = new DialogUtil();
		}

		return dialogUtil;
	}

	/*
	 * To create the custom version of dialog on users request, with user
	 * controled sizes and alignments
	 */
	public static Dialog createDialog(Context context, int theme,
			int layoutResourceId, int displayWidth, int displayHeight,
			boolean canceledOnTouchOutside) {
		Dialog overlayDialog = new Dialog(context, theme);
		// The content view is set first, then the window is sized; setLayout takes pixel sizes or
		// LayoutParams constants such as MATCH_PARENT.
		overlayDialog.setContentView(layoutResourceId);
		overlayDialog.getWindow().setLayout(displayWidth, displayHeight);
		overlayDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		return overlayDialog;
	}

	// Show progress dialog with all the props
	public static ProgressDialog createProgessDialog(Context context,
			boolean doIndeterminate, boolean cancelable, String dialogMessage) {
		ProgressDialog pDialog = new ProgressDialog(context);
		pDialog.setMessage(dialogMessage);
		pDialog.setIndeterminate(doIndeterminate);
		pDialog.setCancelable(cancelable);
		return pDialog;
	}

	public static ProgressDialog setProgessDialogProperty(
			ProgressDialog progressDialog, boolean doIndeterminate,
			boolean cancelable, String dialogMessage) {
		// Applies the settings to an existing dialog and returns that same object so calls can be
		// chained.
		progressDialog.setMessage(dialogMessage);
		progressDialog.setIndeterminate(doIndeterminate);
		progressDialog.setCancelable(cancelable);
		return progressDialog;
	}

	public static ProgressDialog setProgessDialogProperty(
			ProgressDialog progressDialog, boolean cancelable,
			String dialogMessage) {
		// Unlike the overload above, this leaves indeterminate mode as it was.
		progressDialog.setMessage(dialogMessage);
		progressDialog.setCancelable(cancelable);
		return progressDialog;
	}

	// Show progress dialog with wating status
	public static ProgressDialog createProgessDialog(Context context,
			boolean cancelable, String dialogMessage) {
		// Like the four-argument version, but indeterminate mode keeps the ProgressDialog default.
		ProgressDialog pDialog = new ProgressDialog(context);
		pDialog.setMessage(dialogMessage);
		pDialog.setCancelable(cancelable);
		return pDialog;
	}

	public static ProgressDialog createProgessDialog(Context context) {
		ProgressDialog pDialog = new ProgressDialog(context);
		return pDialog;
	}

	public static ProgressDialog createProgessDialog(Context context,
			String title) {
		ProgressDialog pDialog = new ProgressDialog(context);
		// Only the title is set; message and cancelability keep their defaults.
		pDialog.setTitle(title);
		return pDialog;
	}

}
