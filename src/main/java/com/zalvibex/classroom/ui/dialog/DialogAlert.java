/*
 * Shows a one-button alert: the static show methods build the dialog from a chosen layout, clear
 * the icon, set the message, attach an optional listener and label to the yes button, then display
 * it dimmed and sized to its content. A yes click calls the stored listener with which 0 and then
 * dismisses the dialog, and dismissing drops the listener. The back key is consumed, so it does
 * not close the dialog.
 */
package com.zalvibex.classroom.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.util.StringUtils;

public class DialogAlert extends Dialog implements View.OnClickListener {

	private TextView dialogMessageTextView;
	private ImageView dialogImageView;
	private Button yesButton;
	private OnClickListener yesOnClickListener;

	public static void show(Context context, String msg,
			OnClickListener yes_onclick_listener) {
		// A layout id of -1 selects the default alert layout, and no label is passed, so the
		// button keeps the layout's own text.
		show(context, -1, msg, yes_onclick_listener, null);
	}

	public static void show(Context context, int layout_id, String msg,
			OnClickListener yes_onclick_listener, String button_label) {
		DialogAlert dialog = new DialogAlert(context, layout_id);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setIcon(0);

		dialog.setMessage(msg);
		if (yes_onclick_listener != null) {
			dialog.setPositiveButton(yes_onclick_listener);
		}
		// When a label is given, the listener is stored again together with the text, so a null
		// listener here still leaves a button that only dismisses.
		if (StringUtils.isNotEmpty(button_label)) {
			dialog.setPositiveButton(button_label, yes_onclick_listener);
		}

		dialog.show();
	}

	public DialogAlert(Context activity, int layout_id) {
		super(activity, R.style.CustomDialog);
		// -1 is the sentinel for dialog_alert; a custom layout must contain the three ids looked
		// up below, because yesButton is used straight away.
		if (-1 == layout_id) {
			setContentView(R.layout.dialog_alert);
		} else {
			setContentView(layout_id);
		}
		dialogImageView = (ImageView) findViewById(R.id.imageview_alert);
		dialogMessageTextView = (TextView) findViewById(R.id.textview_alert_prompt);

		yesButton = (Button) findViewById(R.id.button_alert_yes);
		yesButton.setOnClickListener(this);
	}

	public void setPositiveButton(OnClickListener yes_onclick_listener) {
		yesOnClickListener = yes_onclick_listener;
	}

	public void setPositiveButton(String yes_label,
			OnClickListener yes_onclick_listener) {
		yesButton.setText(yes_label);
		yesOnClickListener = yes_onclick_listener;
	}

	public void setMessage(String value) {
		dialogMessageTextView.setText(value);
	}

	public void setIcon(int value) {
		dialogImageView.setImageResource(value);
	}

	@Override
	public void onClick(View v) {
		// Any click, even with no listener stored, falls through to dismiss().
		switch (v.getId()) {
		case R.id.button_alert_yes:
			if (yesOnClickListener != null) {
				yesOnClickListener.onClick(this, 0);
			}
			break;
		}

		dismiss();
	}

	@Override
	public void dismiss() {
		// Clearing the listener means the dialog keeps no reference to caller code once it closes.
		yesOnClickListener = null;
		super.dismiss();
	}

	@Override
	public void show() {
		// Attributes are changed after super.show(); dimAmount 0.7 applies to the dimming that the
		// static show turns on with FLAG_DIM_BEHIND.
		super.show();

		WindowManager.LayoutParams WMLP = this.getWindow().getAttributes();

		WMLP.width = WindowManager.LayoutParams.WRAP_CONTENT;
		WMLP.height = WindowManager.LayoutParams.WRAP_CONTENT;
		WMLP.dimAmount = 0.7f;

		this.getWindow().setAttributes(WMLP);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so it cannot cancel the dialog; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
