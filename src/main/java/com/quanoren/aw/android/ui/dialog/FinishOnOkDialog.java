/*
 * Shows a message dialog whose OK button finishes the hosting activity when the finishOnOk flag is
 * set and otherwise just closes the dialog. The constructors fill in the builder and prepare the
 * OK listener, and show() attaches the button and displays the dialog.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;

/**
 * shows a message dialog whose OK button can finish the activity
 */
public class FinishOnOkDialog extends BaseDialog {

	private DialogInterface.OnClickListener okListener;

	/**
	 * Convenience constructor that falls back to the link-permissions title string resource.
	 */
	public FinishOnOkDialog(AppCompatActivity activity, String message, final boolean finishOnOk) {
		this (activity, R.string.createLink_LinkPermissions_title, message, finishOnOk);
	}

	public FinishOnOkDialog(AppCompatActivity activity, int titleResourceId, String message, final boolean finishOnOk) {
		super(activity, 0, titleResourceId);
		builder.setMessage(message);
		createOkListener(finishOnOk);
	}

	/**
	 * The flag is captured in the listener, so whether OK finishes the activity is fixed when the
	 * dialog is constructed.
	 */
	private void createOkListener(final boolean finishOnOk) {
		okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if(finishOnOk) {
					activity.finish();
				}
			}
		};
	}

	/**
	 * The button is added and the dialog shown inside runOnUiThread, so show() may be called from
	 * a background thread.
	 */
	public void show() {
		activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						builder.setPositiveButton(R.string.registrationPage_okButton, okListener).show();
					}
				});
	}
}
