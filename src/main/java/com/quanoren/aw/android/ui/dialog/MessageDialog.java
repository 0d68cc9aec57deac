/*
 * Shows a message with a single close button that can also finish the host activity. The title
 * defaults to the error message box title.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;

public class MessageDialog extends BaseDialog {
    private DialogInterface.OnClickListener closeListener;

    public MessageDialog(AppCompatActivity activity, String message, boolean finishOnClose) {
        this(activity, R.string.errorMessageBox_title, message, finishOnClose);
    }

    public MessageDialog(AppCompatActivity activity, @StringRes int titleId, String message, boolean finishOnClose) {
        super(activity, R.drawable.ic_alert_dialog, titleId);
        builder.setMessage(message);

        setFinishOnClose(finishOnClose);
    }

    /**
     * The flag is captured inside the listener, so the choice is fixed at construction.
     */
    private void setFinishOnClose(final boolean finishOnClose) {
        closeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (finishOnClose) {
                    activity.finish();
                }
            }
        };
    }

    /**
     * The button is added and the dialog shown on the UI thread, so show may be called from any
     * thread.
     */
    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.setPositiveButton(R.string.dialog_close_button, closeListener).show();
            }
        });
    }
}
