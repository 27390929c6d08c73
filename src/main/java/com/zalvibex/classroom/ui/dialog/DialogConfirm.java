/*
 * Shows a two- or three-button confirmation dialog. Every static overload funnels into the
 * nine-argument show, which picks the three-button layout only when a third listener is given,
 * sets the message and any button texts, optionally dims behind, and stores the dialog in a static
 * field so dismissDialog can close it. A click calls the matching listener with which 0, 1 or 2
 * and then dismisses, and dismissing drops all three listeners. The back key is consumed and does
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

public class DialogConfirm extends Dialog implements View.OnClickListener {

	private TextView dialogMessageTextView;
	private ImageView dialogImageView;
	private OnClickListener yesOnClickListener;
	private OnClickListener noOnClickListener;
	private OnClickListener anotherOnClickListener;
	/**
	 * Refers to the dialog from the latest static show call; dismissDialog closes and clears it.
	 */
	private static DialogConfirm dialogInstance;

	public static void show(Context context, String msg,
			OnClickListener yes_onclick_listener,
			OnClickListener no_onclick_listener, boolean dim_beghind) {
		// Two-button form that keeps the layout's default yes and no texts.
		show(context, msg, yes_onclick_listener, null, no_onclick_listener,
				null, null, null, dim_beghind);
	}

	public static void show(Context context, String msg,
			OnClickListener yes_onclick_listener,
			OnClickListener no_onclick_listener,
			OnClickListener another_onclick_listener, String another_text,
			boolean dim_beghind) {
		// A non-null another listener here selects the three-button layout and labels its third
		// button with another_text.
		show(context, msg, yes_onclick_listener, null, no_onclick_listener,
				null, another_onclick_listener, another_text, dim_beghind);
	}

	public static void show(Context context, String msg,
			OnClickListener yes_onclick_listener, String yes_text,
			OnClickListener no_onclick_listener, String no_text,
			OnClickListener another_onclick_listener, String another_text,
			boolean dim_beghind) {
		// Only the third listener decides the layout: with it null, another_text is ignored and
		// the two-button layout is used.
		boolean with_3_buttons = (another_onclick_listener != null);

		dialogInstance = new DialogConfirm(context, with_3_buttons);
		dialogInstance.setIcon(0);
		dialogInstance.setMessage(msg);

		// Custom yes text is applied only when a yes listener exists and the text is non-empty;
		// otherwise the layout's text stays and a click just dismisses.
		if (yes_onclick_listener != null) {
			dialogInstance.setPositiveButton(yes_onclick_listener);
			if (StringUtils.isNotEmpty(yes_text)) {
				dialogInstance.setYesButtonText(yes_text);
			}
		}
		if (no_onclick_listener != null) {
			dialogInstance.setNegativeButton(no_onclick_listener);
			if (StringUtils.isNotEmpty(no_text)) {
				dialogInstance.setNoButtonText(no_text);
			}
		}
		if (another_onclick_listener != null) {
			dialogInstance.setAnotherButton(another_onclick_listener);
			// another_text is set as given, without the emptiness check used for the yes and no
			// texts.
			dialogInstance.setAnotherButtonText(another_text);
		}

		// Dimming is optional here; show() still sets dimAmount 0.7, which matters when this flag
		// is set.
		if (dim_beghind) {
			dialogInstance.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		dialogInstance.show();
	}

	/**
	 * Clears the reference after dismissing, so a second call does nothing.
	 */
	public static void dismissDialog() {
		if (dialogInstance != null) {
			dialogInstance.dismiss();
			dialogInstance = null;
		}
	}

	public DialogConfirm(Context activity, boolean with_3_buttons) {
		super(activity, R.style.CustomDialog);

		// Both layouts must provide the yes and no button ids, and button_confirm_another is
		// looked up only for the three-button layout.
		if (with_3_buttons) {
			setContentView(R.layout.dialog_confirm_3buttons);
		} else {
			setContentView(R.layout.dialog_confirm);
		}

		dialogImageView = (ImageView) findViewById(R.id.imageview_confirm);
		dialogMessageTextView = (TextView) findViewById(R.id.textview_confirm_prompt);

		Button yesBtn = (Button) findViewById(R.id.button_confirm_yes);
		yesBtn.setOnClickListener(this);

		Button noBtn = (Button) findViewById(R.id.button_confirm_no);
		noBtn.setOnClickListener(this);

		if (with_3_buttons) {
			Button anotherBtn = (Button) findViewById(R.id.button_confirm_another);
			anotherBtn.setOnClickListener(this);
		}
	}

	private void setPositiveButton(OnClickListener yes_onclick_listener) {
		yesOnClickListener = yes_onclick_listener;
	}

	private void setNegativeButton(OnClickListener no_onclick_listener) {
		noOnClickListener = no_onclick_listener;
	}

	private void setAnotherButton(OnClickListener another_onclick_listener) {
		anotherOnClickListener = another_onclick_listener;
	}

	private void setMessage(String value) {
		dialogMessageTextView.setText(value);
	}

	private void setIcon(int value) {
		dialogImageView.setImageResource(value);
	}

	public void setYesButtonText(String yesButtonText) {
		// The button is found again by id instead of being kept in a field, so this works at any
		// time after construction.
		Button yesBtn = (Button) findViewById(R.id.button_confirm_yes);
		yesBtn.setText(yesButtonText);
	}

	public void setNoButtonText(String noButtonText) {
		Button noBtn = (Button) findViewById(R.id.button_confirm_no);
		noBtn.setText(noButtonText);
	}

	public void setAnotherButtonText(String anotherButtonText) {
		// The static show calls this only after choosing the three-button layout.
		Button anotherBtn = (Button) findViewById(R.id.button_confirm_another);
		anotherBtn.setText(anotherButtonText);
	}

	@Override
	public void onClick(View v) {
		// The which values 0 for yes, 1 for no and 2 for the third button are this class's own
		// codes, not the DialogInterface BUTTON_* constants; every click then dismisses.
		switch (v.getId()) {
		case R.id.button_confirm_yes:
			if (yesOnClickListener != null) {
				yesOnClickListener.onClick(this, 0);
			}
			break;
		case R.id.button_confirm_no:
			if (noOnClickListener != null) {
				noOnClickListener.onClick(this, 1);
			}
			break;
		case R.id.button_confirm_another:
			if (anotherOnClickListener != null) {
				anotherOnClickListener.onClick(this, 2);
			}
			break;
		}
		dismiss();
	}

	@Override
	public void dismiss() {
		// All three listeners are dropped so the dialog keeps no caller references after it
		// closes.
		yesOnClickListener = null;
		noOnClickListener = null;
		anotherOnClickListener = null;
		super.dismiss();
	}

	@Override
	public void show() {
		// Size and dim amount are set after super.show(), with width and height wrapping the
		// content.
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
