/*
 * Shows a dimmed, content-sized progress message, and the static show methods keep at most one
 * open by dismissing the tracked dialog before creating a new one. Passing a cancel callback makes
 * the dialog cancelable and runs the callback after cancel(). Without a callback, the user cannot
 * cancel it. dismissDialog closes it without running the callback.
 */
package com.zalvibex.classroom.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalvibex.classroom.R;

public class DialogProgress extends Dialog {

	private TextView dialogMessageTextView;
	private DialogButtonCallback cancelCallback;
	private static DialogProgress dialogInstance;

	private static synchronized void showDialog(Context context, String msg,
			DialogButtonCallback cancel_callback) {
		// A new dialog replaces the tracked one, which is dismissed first.
		dismissDialog();
		dialogInstance = new DialogProgress(context, cancel_callback);
		dialogInstance.setMessage(msg);
		dialogInstance.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Cancelable only with a callback, so a back-key or touch cancel always has something to
		// run.
		if (cancel_callback != null) {
			dialogInstance.setCancelable(true);
		} else {
			dialogInstance.setCancelable(false);
		}

		dialogInstance.show();
	}

	public static synchronized void showAsCancelable(Context context,
			String msg, DialogButtonCallback cancel_callback) {
		showDialog(context, msg, cancel_callback);
	}

	public static synchronized void show(Context context, String msg) {
		showDialog(context, msg, null);
	}

	/**
	 * dismiss() does not go through cancel(), so closing here never runs the cancel callback.
	 */
	public static void dismissDialog() {
		if (dialogInstance != null) {
			dialogInstance.dismiss();
			dialogInstance = null;
		}
	}

	public DialogProgress(Context activity, DialogButtonCallback callback) {
		super(activity, R.style.CustomDialog);
		setContentView(R.layout.dialog_progress);

		dialogMessageTextView = (TextView) findViewById(R.id.textview_progress_prompt);

		this.cancelCallback = callback;
	}

	public void setMessage(String value) {
		dialogMessageTextView.setText(value);
	}

	@Override
	public void cancel() {
		// The callback runs after the dialog's own cancel handling, for user cancels and direct
		// cancel() calls alike.
		super.cancel();
		if (cancelCallback != null) {
			cancelCallback.execute();
		}
	}

	@Override
	public void show() {
		super.show();

		WindowManager.LayoutParams WMLP = this.getWindow().getAttributes();

		WMLP.width = WindowManager.LayoutParams.WRAP_CONTENT;
		WMLP.height = WindowManager.LayoutParams.WRAP_CONTENT;
		WMLP.dimAmount = 0.7f;

		this.getWindow().setAttributes(WMLP);
	}
}
