/*
 * Shows a dialog with the details of server certificates that were not trusted, and lets the user
 * accept or reject them. Accepting stores the whole certificate array on the application object,
 * then reports onDelete to the listener. Any exception while storing is reported through onError,
 * and Cancel reports onCancel. showDialog builds and shows the dialog and keeps a reference to it,
 * which the OK handler uses to dismiss it.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.util.ActivityHelper;

import java.security.cert.X509Certificate;

public class UntrustedCertificateDialog extends BaseDialog {

    /**
     * Certificates from the caller; they are described in the dialog body and handed unchanged to
     * the application when the user presses OK.
     */
    private final X509Certificate[] certificates;
    private final CertificateDialogListener listener;
    /**
     * Assigned only by showDialog; the OK handler dereferences it, so showDialog must have run
     * before any button click.
     */
    private AlertDialog dialog;

    public UntrustedCertificateDialog(AppCompatActivity activity,
                                      CertificateDialogListener listener,
                                      X509Certificate[] certificates)
    {
        super(activity, R.drawable.ic_alert_dialog, R.string.untrustedCertificateDialog_title);

        this.listener = listener;
        this.certificates = certificates;
    }

    public void showDialog()
    {
        final View view = activity.getLayoutInflater().inflate(R.layout.untrusted_certificate_dialog, null);
        ((TextView)view.findViewById(R.id.txtCertificateHeader)).setText(activity.getString(R.string.untrustedCertificateDialog_header));
        TextView txtCertificateDetails = (TextView)view.findViewById(R.id.txtCertificateDetails);
        txtCertificateDetails.setText(ActivityHelper.describeCertificates(certificates, activity));
        // A scrolling movement method lets a long certificate description scroll inside its text
        // view instead of being cut off.
        txtCertificateDetails.setMovementMethod(new ScrollingMovementMethod());

        builder.setView(view);

        //
        // "Ok" button:
        //
        builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    HcpAnywhereApplication app = (HcpAnywhereApplication)activity.getApplication();
                    app.setServerCertificates(certificates);

                    // The dialog is dismissed only after storing succeeds, and onDelete is
                    // reported last.
                    UntrustedCertificateDialog.this.dialog.dismiss();
                    listener.onDelete();
                } catch (Exception e) {
                    // An ApiException is passed through unchanged; any other exception is wrapped
                    // in UnknownErrorException, so the listener always gets the ApiException type
                    // its onError takes.
                    if(e instanceof ApiException) {
                        listener.onError((ApiException)e);
                    }
                    else {
                        listener.onError(new UnknownErrorException(e));
                    }
                }
            }
        });

        builder.setCancelable(true);
        // Back or a touch outside the dialog counts as Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });

        //
        // "Cancel" button:
        //
        builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onCancel();
            }
        });

        // builder is inherited from BaseDialog; the dialog it shows is kept so the OK handler can
        // dismiss it.
        dialog = builder.show();
    }
}
