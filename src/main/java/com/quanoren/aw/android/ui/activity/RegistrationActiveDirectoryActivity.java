/*
 * Signs the user in with a username and password against the server stored in PrivatePreferences.
 * The intent supplies the provider name shown as the domain, whether Back is blocked, and whether
 * this is a reauthentication. Submitting reads and clears the password, then runs
 * ActiveDirectoryLoginTask. Success records the login type and opens the directory listing as a
 * fresh task; failure either retries once or shows an error and re-enables the button. The
 * password field is cleared on create, on pause and on every submit.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadServerException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.ui.task.ActiveDirectoryLoginTask;
import com.quanoren.aw.android.ui.task.AuthDialogType;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;

/**
 * Presents a username/password dialog to the user for authenticating with any provider implementing
 * username/password (i.e. not certificate-based).
 */
public class RegistrationActiveDirectoryActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener {
    private static final TaggedLogger logger = TaggedLogger.create("ADLoginActivity");
    private PrivatePreferences settings;

    private TextView domainText;
    private TextView serverText;
    private EditText usernameField;
    private EditText passwordField;

    private Button backButton;
    private Button registerButton;
    /**
     * True when the caller passed disableBackButton; it blocks the Back key, the Back button and
     * the Up arrow alike.
     */
    private boolean backButtonDisabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String providerName = intent.getStringExtra("providerName");
        backButtonDisabled = intent.getBooleanExtra("disableBackButton", false);

        setContentView(R.layout.activity_ad_login);
        getSupportActionBar().setIcon(R.drawable.up);

        settings = PrivatePreferences.getInstance(getApplicationContext());
        final String server = settings.getAwServer();
        serverText = findViewById(R.id.txtServer);
        domainText = findViewById(R.id.txtDomain);
        usernameField = findViewById(R.id.txtUsername);
        passwordField = findViewById(R.id.txtPassword);
        registerButton = findViewById(R.id.btnRegister);
        backButton = findViewById(R.id.btnBack);

        usernameField.addTextChangedListener(this);
        registerButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        serverText.setText(server);
        domainText.setText(providerName);
        // Pre-fills the name that onPause saved on an earlier visit.
        usernameField.setText(settings.getUserName());
        updateRegisterButton();

        passwordField.getText().clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSupportActionBar().setDisplayHomeAsUpEnabled(!backButtonDisabled);
        backButton.setEnabled(!backButtonDisabled);
    }

    @Override
    protected void onPause() {
        super.onPause();

        passwordField.getText().clear();

        // The typed username is saved only while no auth token exists. It is kept for the next
        // attempt but never overwrites the stored name once login has succeeded.
        if (!settings.hasAuthToken()) {
            final String user = usernameField.getText().toString();
            settings.setUserName(user);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes Up through onBackPressed, so the disabled-back rule applies to it too.
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegister:
                // Stays disabled until the request fails or the username is edited, so repeated
                // taps cannot start overlapping logins.
                registerButton.setEnabled(false);

                final String server = settings.getAwServer();
                // The username is trimmed; the password is kept exactly as typed.
                final String username = usernameField.getText().toString().trim();
                final String password = passwordField.getText().toString();
                passwordField.getText().clear();

                // The first attempt allows one retry.
                register(server, username, password, true);
                break;

            case R.id.btnBack:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (backButtonDisabled) {
            logger.log(LogLevel.INFO, "Back button has been disabled.");
        } else {
            super.onBackPressed();
        }
    }

    private void register(final String server, final String username, final String password, final boolean retry) {
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Records username/password as the login type and clears any stored provider id.
                settings.setInitAuthFactorType(AuthMethod.LoginType.USER_PASSWORD);
                settings.setProviderId(null);
                // In the reauthentication flow, the SAML reauth flag is reset to false once the
                // password login succeeds.
                if (getIntent().getBooleanExtra("reauthFlow", false)) {
                    settings.setSamlReauthCompleted(false);
                }
                startDirectoryListing();
            }

            @Override
            public void onError(ApiException error) {
                // Unknown errors are reported as a bad server.
                if (error instanceof UnknownErrorException) {
                    error = new BadServerException(error);
                }
                // Retries once, with retry set to false so it cannot loop. This happens only when
                // the server rejects the input as "invalid_input" and the API version in the error
                // differs from the stored REST API version.
                if (retry && error instanceof VersionedApiException
                        && ((VersionedApiException) error).getErrorResponse().getError().equals("invalid_input")
                        && PrivatePreferences.getInstance(getApplicationContext()).getRestApiVersion() != (((VersionedApiException) error).getApiVersion())) {
                    register(server, username, password, false);
                } else {
                    ErrorDialogs.showErrorDialog(RegistrationActiveDirectoryActivity.this, AuthDialogType.RegistrationFlow.REGISTRATION.toString().toLowerCase(),
                            error.getErrorKey(), error);
                    // Re-enables the button only if the server and username are still non-blank.
                    updateRegisterButton();
                }
            }
        };
        new ActiveDirectoryLoginTask(callback, server, username, password, this).execute();
    }

    private void startDirectoryListing() {
        Intent intent = new Intent(this, DirectoryListingActivity.class);
        // NEW_TASK with CLEAR_TASK removes the login screens from the back stack, so Back from the
        // listing cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void updateRegisterButton() {
        // Requires both the server label and the username to contain non-whitespace text; the
        // password may be empty.
        boolean okEnabled = (serverText.getText().toString().trim().length() > 0 )
                && (usernameField.getText().toString().trim().length() > 0);
        registerButton.setEnabled(okEnabled);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only the username field is watched, so only username edits re-check the button.
        updateRegisterButton();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // empty
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // empty
    }
}
