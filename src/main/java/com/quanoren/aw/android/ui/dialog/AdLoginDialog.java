/*
 * Shows a username and password prompt that reuses the Active Directory login layout, with its
 * server, domain, register and back views hidden. The positive button runs an
 * ActiveDirectoryLoginTask through ActivityHelper.startAuthentication, using the server stored in
 * PrivatePreferences. A stored username hides the username field. The caller's
 * DialogActionListener hears onSuccess after a login succeeds, or onCancel from the cancel button,
 * which only a SaveToAnywhereActivity host gets. show must run before any button handler fires,
 * because the handlers use the dialog field that show sets.
 */
package com.quanoren.aw.android.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.AuthProvider.ProviderType;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.DeviceDeregisteredException;
import com.quanoren.aw.android.ui.activity.BaseActivity;
import com.quanoren.aw.android.ui.activity.SaveToAnywhereActivity;
import com.quanoren.aw.android.ui.task.ActiveDirectoryLoginTask;
import com.quanoren.aw.android.ui.task.AuthDialogType;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.FileUtils;
import com.quanoren.aw.android.util.NetworkUtils;

/**
 * An authentication dialog type that just prompts for username/password (ex: Active Directory)
 */
public class AdLoginDialog extends BaseDialog {
    private final DialogActionListener listener;

    /**
     * Set by show. The task callbacks dismiss through it, so it stays null until show has run.
     */
    private AlertDialog dialog;

    public AdLoginDialog(AppCompatActivity activity, DialogActionListener listener) {
        super(activity, R.drawable.ic_alert_dialog, R.string.authenticationDialog_title);

        this.listener = listener;
    }

    public void show() {
        final View view = activity.getLayoutInflater().inflate(R.layout.activity_ad_login, null);

        // Make these invisible; they're not used in this dialog
        view.findViewById(R.id.txtServer).setVisibility(View.GONE);
        view.findViewById(R.id.txtDomain).setVisibility(View.GONE);
        view.findViewById(R.id.btnRegister).setVisibility(View.GONE);
        view.findViewById(R.id.btnBack).setVisibility(View.GONE);

        final EditText usernameText = (EditText) view.findViewById(R.id.txtUsername);
        PrivatePreferences prefs = PrivatePreferences.getInstance(activity);
        String username = prefs.getUserName();
        // A null or empty stored name counts as absent, so the user must then type one.
        boolean hasUsername = !TextUtils.isEmpty(username);

        // The field is hidden but still filled, because the click handler reads the username from
        // it in both cases.
        if (hasUsername) {
            usernameText.setVisibility(View.GONE);
            usernameText.setText(username, TextView.BufferType.EDITABLE);
        }

        final EditText passwordText = (EditText) view.findViewById(R.id.txtPassword);

        builder.setView(view);
        // Not cancelable, so the back key or a touch outside can't close it. Leaving goes only
        // through a successful login or the cancel button.
        builder.setCancelable(false);
        // The null listener keeps the builder from wiring this button. The real handler is set
        // after show, so a click does not dismiss the dialog, and it stays open for retries and
        // error messages.
        builder.setPositiveButton(R.string.authenticationDialog_reauthButton, null);

        // Only a SaveToAnywhereActivity host gets a way to back out, reported to the listener as
        // onCancel.
        if (activity instanceof SaveToAnywhereActivity) {
            builder.setNegativeButton(R.string.dialog_cancel_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    listener.onCancel();
                }
            });
        }

        dialog = builder.show();

        // Focus goes to the first field the user still has to fill.
        if (hasUsername) {
            passwordText.requestFocus();
        } else {
            usernameText.requestFocus();
        }

        // With the hardware keyboard hidden, each focus change on the password field asks for the
        // soft keyboard. Posting the request lets it run after the focus change has been handled.
        if (FileUtils.getHardKeyboardState(activity) == Configuration.HARDKEYBOARDHIDDEN_YES) {
            passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    passwordText.post(new Runnable() {
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });
        }

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivatePreferences prefs = PrivatePreferences.getInstance(activity);
                String server = prefs.getAwServer();
                // The username is trimmed but the password is not, so spaces inside or around a
                // password are kept.
                String username = usernameText.getText().toString().trim();
                String password = passwordText.getText().toString();
                // The password field is cleared at once, so every retry needs the password typed
                // again, even when the checks below fail.
                passwordText.setText("");

                // Network is checked before the fields, so with no network the network message
                // shows even when fields are empty.
                if (!NetworkUtils.getNetworkType(activity).equals(NetworkUtils.NetworkType.NONE)) {
                    // All three must be non-empty, the stored server included. For example, a
                    // stored server and a typed username with a blank password show the message
                    // below instead of starting a task.
                    if ((server.length() > 0) && (username.length() > 0) && (password.length() > 0)) {
                        ActiveDirectoryLoginTask task = new ActiveDirectoryLoginTask(
                                new Callback<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        dialog.dismiss();
                                        // MDM enforcement is applied before the listener hears of
                                        // success.
                                        BaseActivity.enforceMdmIfApplicable(activity);
                                        listener.onSuccess();
                                    }

                                    @Override
                                    public void onError(ApiException e) {
                                        // A deregistered device closes the prompt and shows an
                                        // error built with the stored REST API version. Other
                                        // errors leave the prompt open, so the user can retry.
                                        if (e instanceof DeviceDeregisteredException) {
                                            dialog.dismiss();
                                            ErrorDialogs.showError(activity, new DeviceDeregisteredException(prefs.getRestApiVersion()));
                                        } else {
                                            ErrorDialogs.showErrorDialog(activity,
                                                    AuthDialogType.RegistrationFlow.AUTHENTICATION.toString().toLowerCase(),
                                                    e.getErrorKey(), e);
                                        }
                                    }
                                },
                                server,
                                username,
                                password,
                                activity
                        );

                        // The task is not started here. It is handed to
                        // ActivityHelper.startAuthentication with the stored first-factor type and
                        // the Active Directory provider.
                        ActivityHelper.startAuthentication(activity, prefs.getInitAuthFactorType(), ProviderType.ACTIVE_DIRECTORY, task, prefs.getAwServer());
                    } else {
                        MessageDialog messageBox = new MessageDialog(activity, activity.getString(R.string.authentication_invalid_token), false);
                        messageBox.show();
                    }
                } else {
                    MessageDialog messageBox = new MessageDialog(activity, activity.getString(R.string.authenticationDialog_networkNotAvailableMessage), false);
                    messageBox.show();
                }
            }
        });
    }
}
