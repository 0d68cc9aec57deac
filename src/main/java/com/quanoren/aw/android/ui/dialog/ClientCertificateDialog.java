/*
 * Shows an error message with a close button. When the network is available, that button opens the
 * system KeyChain chooser for a client certificate, then authenticates with it through a
 * CertificateAuthTask. The chosen alias is stored in PrivatePreferences before authentication
 * starts. Most failures, such as an error, no selection or no network, replace this dialog with a
 * new ClientCertificateDialog that shows the message, so the user can try again. The listener
 * hears onSuccess after authentication, or onCancel from the cancel button that only a
 * SaveToAnywhereActivity host gets.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.DialogInterface;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.AuthProvider.ProviderType;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadServerException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.ui.activity.BaseActivity;
import com.quanoren.aw.android.ui.activity.SaveToAnywhereActivity;
import com.quanoren.aw.android.ui.task.AuthDialogType;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.CertificateAuthTask;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.NetworkUtils;

public class ClientCertificateDialog extends BaseDialog {
    private final DialogActionListener listener;

    private String errorMessage;
    /**
     * Set by show. The positive handler, the chooser callback and the task callback all dismiss
     * through it.
     */
    private AlertDialog dialog;

    public ClientCertificateDialog(AppCompatActivity activity, DialogActionListener listener, String errorMessage) {
        super(activity, R.drawable.ic_alert_dialog, R.string.errorMessageBox_title);
        this.listener = listener;
        this.errorMessage = errorMessage;
    }

    public void show() {
        builder.setMessage(errorMessage);
        builder.setCancelable(false);
        // The listener is attached after show, so a click does not close the dialog by itself.
        // Each branch dismisses it explicitly.
        builder.setPositiveButton(R.string.dialog_close_button, null);

        if (activity instanceof SaveToAnywhereActivity) {
            builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    listener.onCancel();
                }
            });
        }

        dialog = builder.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, this dialog is replaced by one with the network message and no
                // chooser opens.
                if (!NetworkUtils.getNetworkType(activity).equals(NetworkUtils.NetworkType.NONE)) {
                    PrivatePreferences preferences = PrivatePreferences.getInstance(activity);
                    chooseClientCertificate(preferences);
                } else {
                    dialog.dismiss();
                    showErrorMessage(activity.getString(R.string.authenticationDialog_networkNotAvailableMessage));
                }
            }
        });
    }

    private void chooseClientCertificate(final PrivatePreferences prefs) {
        // Prompt the user to choose the client certificate
        final String fSelectedAlias = prefs.getCertAlias();
        KeyChainAliasCallback certificateChooserCallback = new KeyChainAliasCallback() {
            @Override
            public void alias(final String alias) {
                // The prompt is dismissed whatever the user chose.
                dialog.dismiss();

                // A null alias means nothing was picked. The error prompt is skipped while the
                // activity is finishing, so no dialog is started on a closing activity.
                if (alias != null) {
                    prefs.setCertAlias(alias);
                    // The KeyChain callback may arrive off the UI thread, so authentication is
                    // moved onto it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            authenticate(true, prefs);
                        }
                    });
                } else if (!activity.isFinishing()) {
                    String selectClientCertErrorMessage = ActivityHelper.getStringResource(activity, "no_cert_selected");
                    showErrorMessage(selectClientCertErrorMessage);
                }
            }
        };

        // No key type or issuer filter is given. The server from preferences is passed as the
        // requesting host, and -1 as the port, which KeyChain takes as unspecified.
        KeyChain.choosePrivateKeyAlias(
                activity,
                certificateChooserCallback,
                null,
                null,
                prefs.getAwServer(),
                -1,
                fSelectedAlias);
    }


    private void authenticate(boolean fromSettings, final PrivatePreferences prefs) {
        CertificateAuthTask task = new CertificateAuthTask(new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                dialog.dismiss();
                BaseActivity.enforceMdmIfApplicable(activity);
                listener.onSuccess();
            }

            @Override
            public void onError(ApiException error) {
                String message;

                // An unknown error is reported as a bad-server error from here on.
                if (error instanceof UnknownErrorException) {
                    error = new BadServerException(error);
                }

                String unknownError = ActivityHelper.getStringResource(activity, "errorMessageBox_unknownErrorMessage");
                message = unknownError;

                // Deregistration shows its own error, built with the stored REST API version, and
                // returns without a new certificate prompt.
                if (error instanceof DeviceDeregisteredException) {
                    ErrorDialogs.showError(activity, new DeviceDeregisteredException(prefs.getRestApiVersion()));
                    return;
                } else if (error instanceof InvalidClientCertException) {
                    clearClientCertificate(prefs);
                    message = ErrorDialogs.buildErrorMessage(activity, "", "invalid_client_cert", error);
                } else {
                    message = ErrorDialogs.buildErrorMessage(activity,
                            AuthDialogType.RegistrationFlow.AUTHENTICATION.toString().toLowerCase(),
                            error.getErrorKey(), error);
                }

                showErrorMessage(message);
            }
        }, prefs.getAwServer(), activity);
        // Starts the task through ActivityHelper with the stored first-factor type and the server
        // from preferences.
        ActivityHelper.startAuthentication(activity, prefs.getInitAuthFactorType(), ProviderType.ACTIVE_DIRECTORY, task, prefs.getAwServer());
    }

    /**
     * Posts a fresh ClientCertificateDialog with the message on the UI thread. The host activity
     * must implement DialogActionListener, because it becomes the new dialog's listener by cast.
     */
    private void showErrorMessage(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ClientCertificateDialog(activity, (DialogActionListener) activity, message).show();
            }
        });
    }

    /**
     * Clear the client certificate alias from settings.
     */
    private void clearClientCertificate(PrivatePreferences prefs) {
        prefs.setCertAlias(null);
    }
}
