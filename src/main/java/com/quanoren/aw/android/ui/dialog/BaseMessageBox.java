/*
 * Base for error boxes: shows a message with a single close button, and either closing or
 * cancelling the box ends the activity's task. Subclasses supply the title and can replace the
 * text through setMessage before show() is called.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;

public abstract class BaseMessageBox extends BaseDialog {

	/**
	 * Each box keeps its own message, from its constructor or a later setMessage call.
	 */
	private String message = null;

	public BaseMessageBox(AppCompatActivity activity, int titleResourceId, String message) {
		super(activity, R.drawable.ic_alert_dialog, titleResourceId);
		this.message = message;
	}

	public BaseMessageBox(AppCompatActivity activity, int titleResourceId, int messageResourceId) {
		super(activity, R.drawable.ic_alert_dialog, titleResourceId);
		this.message = activity.getString(messageResourceId);
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Both the close button and a cancel, such as the back key, call finishAffinity, which
	 * finishes this activity and those below it in the task that share its affinity.
	 */
	public void show() {
		builder.setMessage(message)
				.setPositiveButton(R.string.dialog_close_button,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finishAffinity();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						activity.finishAffinity();
					}
				}).show();
	}
}
