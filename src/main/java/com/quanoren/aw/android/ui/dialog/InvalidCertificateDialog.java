/*
 * Explains why a certificate was rejected, using the reason string the exception carries. The user
 * can close it or, when the exception holds certificates, view the chain in
 * ViewInvalidCertificateActivity. Both paths dismiss the dialog and report onCancel to the
 * listener.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.InvalidCertificateException;
import com.quanoren.aw.android.ui.activity.ViewInvalidCertificateActivity;
import com.quanoren.aw.android.util.ActivityHelper;

public class InvalidCertificateDialog extends BaseDialog {
    private final InvalidCertificateException certificate;
    private final CertificateDialogListener listener;

    /**
     * Set at the end of show. The button handlers dismiss through it.
     */
    private AlertDialog dialog;

    public InvalidCertificateDialog(AppCompatActivity activity, CertificateDialogListener listener, InvalidCertificateException certificate) {
        super(activity, R.drawable.ic_alert_dialog, R.string.invalidCertificateDialog_title);
        this.listener = listener;
        this.certificate = certificate;
    }

    public void show() {
        builder.setMessage(certificate.getReasonStringId());
        builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                listener.onCancel();
            }
        });

        if (certificate.getCertificates() != null) {
            // The chain text is built once, when show runs rather than on click, and is passed to
            // the activity under the cert_chain_key extra.
            final String certChain = ActivityHelper.describeCertificates(certificate.getCertificates(), activity.getApplicationContext());

            builder.setNeutralButton(R.string.invalidCertificateDialog_viewCert, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(activity, ViewInvalidCertificateActivity.class);
                    intent.putExtra("cert_chain_key", certChain);
                    activity.startActivity(intent);
                    dialog.dismiss();
                    listener.onCancel();
                }
            });
        }

        dialog = builder.show();
    }
}
