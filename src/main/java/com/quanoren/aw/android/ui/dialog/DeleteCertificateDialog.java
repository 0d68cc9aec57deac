/*
 * Asks the user to confirm deleting a certificate. The cancel button maps to the listener's
 * onCancel and the delete button to onDelete, and onError is never called here. Both buttons also
 * close the dialog, as AlertDialog buttons do by default.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;

public class DeleteCertificateDialog extends BaseDialog {
    private final CertificateDialogListener listener;

    public DeleteCertificateDialog(AppCompatActivity activity, CertificateDialogListener listener) {
        super(activity, R.drawable.ic_alert_dialog, R.string.viewServerCertificate_deleteConfirmTitle);
        this.listener = listener;
    }

    public void show() {
        builder.setMessage(activity.getString(R.string.viewServerCertificate_deleteConfirmMessage))
                .setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onCancel();
                    }
                })
                .setPositiveButton(R.string.viewServerCertificate_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listener.onDelete();
                    }
                })
                .show();
    }
}
