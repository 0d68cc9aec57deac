/*
 * Runs the first step of sign-in. It takes a server address, validates it and asks the server how
 * users may authenticate, then opens either the username/password screen or the provider selection
 * screen. An existing client id skips all of this and opens the directory listing, unless the
 * intent marks a reauthentication flow. App restrictions can supply the server address and a
 * preferred auth configuration. A supplied address connects at once, blocks Back on the next
 * screen and shows connection errors in an AppCloseMessageBox. The lookup runs in two asynchronous
 * steps: realms first, and providers only when no realm comes back.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;
import com.quanoren.commons.exception.IdnaConversionException;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.ProviderList;
import com.quanoren.aw.android.api.Realm;
import com.quanoren.aw.android.api.RealmList;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadServerException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.ui.dialog.AppCloseMessageBox;
import com.quanoren.aw.android.ui.dialog.MessageDialog;
import com.quanoren.aw.android.ui.task.AsyncFetch;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.FetchProvidersTask;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.RestrictionsUtils;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.text.DomainNames;

import java.net.UnknownHostException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Controls interaction between the user and the authentication workflow.
 */
public class RegistrationActivity extends AppCompatActivity implements TextWatcher {
    private static final TaggedLogger logger = TaggedLogger.create("LoginActivity");

    private PrivatePreferences settings;
    /**
     * Taken from the reauthFlow intent extra; it locks the server field, disables Back and is
     * passed on to the next screen.
     */
    boolean reauthFlow;

    private EditText serverField;
    private Button okButton;

    /**
     * Null when no restrictions are returned; forwarded unchanged to the next screen.
     */
    private Bundle appRestrictions;
    /**
     * The normalized host from the last successful normalization, or null before one. onPause
     * prefers it over the raw field text.
     */
    private String serverUrl;
    /**
     * True once restrictions have supplied a non-empty serverUrl.
     */
    private boolean hasServerUrlExtra;
    /** True while a server lookup runs; OK stays disabled and no second lookup starts. */
    private boolean connecting;
    /**
     * Both lists are filled by the async callbacks and must be set before navigateToNextScreen
     * reads their sizes.
     */
    private List<AuthProvider> providers;
    private List<Realm> configurations;

    /**
     * The provider name the restrictions require; compared case-insensitively in
     * navigateToNextScreen.
     */
    private String preferredAuthConfig;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        getSupportActionBar().setIcon(R.drawable.up);

        settings = PrivatePreferences.getInstance(getApplicationContext());
        logger.log(LogLevel.INFO, "Started HCP Anywhere version %s [%d]", settings.getVersionName(), settings.getVersionCode());
        logger.log(LogLevel.INFO, "Running build flavor: %s", "admin");

        reauthFlow = getIntent().getBooleanExtra("reauthFlow", false);
        String clientId = settings.getClientId();

        // A non-empty client id means setup is skipped, unless reauthentication was requested.
        if (clientId != null && !clientId.isEmpty() && !reauthFlow) {

            openDirectoryListing();
        } else {
            setupScreen(reauthFlow);
        }
    }

    private void setupScreen(boolean reauthFlow) {

        serverField = (EditText) findViewById(R.id.txtServer);
        okButton = (Button) findViewById(R.id.btnOK);

        serverField.addTextChangedListener(this);
        // Pre-fills the server saved by onPause; setText also fires afterTextChanged, which
        // updates the OK button.
        serverField.setText(settings.getAwServer());

        if (reauthFlow) {
            serverField.setEnabled(false);
            // If SAML reauthentication has already completed, the lookup starts at once; otherwise
            // the user must first acknowledge the auth configuration change.
            if (settings.isSamlReauthCompleted()) {
                connectToServer();
            } else {
                showAuthConfigChange();
            }
        }

        appRestrictions = RestrictionsUtils.getAppRestrictions(this);
        if (appRestrictions != null) {

            preferredAuthConfig = appRestrictions.getString("preferredAuthConfig");

            String serverUrl = appRestrictions.getString("serverUrl");
            // An empty or missing serverUrl leaves the field as it was.
            if (!TextUtils.isEmpty(serverUrl)) {
                hasServerUrlExtra = true;
                // Replaces the stored or typed server before connecting.
                serverField.setText(serverUrl);
                connectToServer();
            }
        }
        updateOkButton();
    }

    public void showAuthConfigChange() {

        // The connection starts only from the OK button; the dialog has no negative button.
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_alert_dialog)
                .setMessage(R.string.authConfigChange_message)
                .setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connectToServer();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {

        // In the reauthentication flow, Back is ignored and only logged.
        if (reauthFlow) {
            logger.log(LogLevel.INFO, "Back button has been disabled");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!settings.hasAuthToken()) {
            // Save the server address
            String server = (serverUrl != null) ? serverUrl : serverField.getText().toString();
            settings.setAwServer(server);
        }
    }

    public void clickOKAction (View view) {
        connectToServer();
    }

    /**
     * Attempts to connect to the server entered in to the server text field.
     */
    private void connectToServer() {
        // Validate the server address and try to connect
        if (connecting) {
            return;
        }
        connecting = true;
        updateOkButton();

        try {
            // serverUrl changes only if normalization succeeds; on failure it keeps its previous
            // value.
            serverUrl = normalizeServerUrl(serverField.getText().toString());
            loadConfigurations(serverUrl);
        } catch (UnknownHostException e) {
            // Without a restricted address, the user gets a dialog and can correct the field. With
            // one, an AppCloseMessageBox built from the registration error text is shown instead.
            if (!hasServerUrlExtra) {
                new MessageDialog(this, getString(R.string.registrationPage_invalidServerMessage), false).show();
                connecting = false;
                updateOkButton();
            } else {
                String message = ErrorDialogs.buildErrorMessage(this, "registration",
                        "registrationPage_invalidServerMessage", e);
                new AppCloseMessageBox(this, message, R.string.issue_with_server_url).show();
            }
        }
    }

    private void loadProviders(String serverUrl) {
        Callback<List<AuthProvider>> providersCallback = new Callback<List<AuthProvider>>() {
            @Override
            public void onSuccess(List<AuthProvider> result) {
                RegistrationActivity.this.providers = result;
                navigateToNextScreen();
            }

            @Override
            public void onError(ApiException error) {
                // An UnknownErrorException is reported as a BadServerException.
                if (error instanceof UnknownErrorException) {
                    error = new BadServerException(error);
                }
                ErrorDialogs.showErrorDialog(RegistrationActivity.this, "registration",
                        error.getErrorKey(), error);
                // Re-enables OK for another attempt if the field still has text.
                connecting = false;
                updateOkButton();
            }
        };
        new FetchProvidersTask(providersCallback, serverUrl, this).execute();
    }

    private void loadConfigurations(String serverUrl) {
        Callback<List<Realm>> configurationCallback = new Callback<List<Realm>>() {
            @Override
            public void onSuccess(List<Realm> result) {
                RegistrationActivity.this.configurations = result;
                // No realms means the server is asked for providers in a second request, whose
                // callback then navigates. Otherwise providers are not fetched at all.
                if (configurations.size() == 0) {
                    loadProviders(RegistrationActivity.this.serverUrl);
                } else {
                    RegistrationActivity.this.providers = Lists.newArrayList();
                    navigateToNextScreen();
                }
            }

            @Override
            public void onError(ApiException error) {
                if (error instanceof UnknownErrorException) {
                    error = new BadServerException(error);
                }
                // Same split as connectToServer: an ordinary dialog for a typed address, an
                // AppCloseMessageBox for a restricted one.
                if (!hasServerUrlExtra) {
                    ErrorDialogs.showErrorDialog(RegistrationActivity.this,
                            "registration", error.getErrorKey(), error);
                } else {
                    String message = ErrorDialogs
                            .buildErrorMessage(RegistrationActivity.this,
                                    "registration",
                                    error.getErrorKey(), error);
                    new AppCloseMessageBox(RegistrationActivity.this, message,
                            R.string.issue_with_server_url).show();
                }
                connecting = false;
                updateOkButton();
            }
        };

        // Returns at once; the result arrives later through configurationCallback.
        new AsyncFetch(configurationCallback, serverUrl, this).execute();
    }

    // Picks the login screen from the providers and trust regions found on the server.
    public void navigateToNextScreen() {
        connecting = false;
        updateOkButton();
        boolean useAdLogin = false;
        int numProviders = providers.size();
        int numTrustRegions = configurations.size();
        AuthMethod firstAuthRealm = null;
        AuthProvider.ProviderType providerType  = AuthProvider.ProviderType.ACTIVE_DIRECTORY;

        if (numTrustRegions > 0) {
            // Only the first realm is examined, even when there are several.
            firstAuthRealm = ActivityHelper.findDefaultAuthMethod(configurations.get(0));
        }

        // Username/password login is chosen when the server offers nothing, when its only provider
        // is Active Directory, or when its only realm maps to an Active Directory method. For
        // example, 0 providers and 2 realms match none of these, so the user is sent to provider
        // selection.
        if ((numProviders == 0 && numTrustRegions == 0)
                ||(numProviders == 1 && providers.get(0).getType() == providerType)
                ||(numTrustRegions == 1 && firstAuthRealm != null && firstAuthRealm.getProviderType().equals(providerType))) {
            useAdLogin = true;
        }

        // If the trust region only has certificate-based auth method,
        // ignore anything we found above as we cannot prompt for certificates here.
        if (useAdLogin && firstAuthRealm != null
                && firstAuthRealm.getLoginType().equals(AuthMethod.LoginType.CERTIFICATE_BASED)) {
            useAdLogin = false;
        }

        Class<?> activityClass = useAdLogin ? RegistrationActiveDirectoryActivity.class : RegistrationSelectProviderActivity.class;

        Intent registrationIntent = new Intent(this, activityClass);
        // Both lists, the restrictions and the flags are passed on, whichever screen is chosen.
        registrationIntent.putExtra("providerList", new ProviderList(providers));
        registrationIntent.putExtra("configurationList", new RealmList(configurations));
        registrationIntent.putExtra("appRestrictionsBundle", appRestrictions);
        // A restricted server address disables Back on the next screen.
        registrationIntent.putExtra("disableBackButton", hasServerUrlExtra);
        registrationIntent.putExtra("reauthFlow", reauthFlow);

        if (useAdLogin) {
            // Stays empty when the server offered neither a realm nor a provider.
            String providerName = "";
            if (firstAuthRealm != null) {
                providerName = firstAuthRealm.getProviderName();
            } else if (numProviders == 1) {
                providerName = providers.get(0).getProviderName();
            }

            // If a preferred configuration is set and differs from the chosen provider name,
            // including an empty name, this stops with a message instead of opening the login
            // screen.
            if (!TextUtils.isEmpty(preferredAuthConfig) && !providerName.equalsIgnoreCase(preferredAuthConfig)) {
                new AppCloseMessageBox(this, R.string.issue_with_preferred_auth).show();
                return;
            }
            registrationIntent.putExtra("providerName", providerName);
        }
        startActivity(registrationIntent);
    }

    private void openDirectoryListing() {
        // Unlike the login path, no task flags are set here; this activity simply finishes.
        Intent intent = new Intent(this, DirectoryListingActivity.class);
        startActivity(intent);
        finish();
    }

    private void updateOkButton() {
        // Any non-blank text enables OK while no lookup runs; whether the address is valid is
        // checked only on connect.
        boolean okEnabled = !connecting && (serverField.getText().toString().trim().length() > 0);
        okButton.setEnabled(okEnabled);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // empty
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // empty
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateOkButton();
    }

    /**
     * Extracts the host part of the entered address and converts it with DomainNames; a port
     * given with it is kept.
     */
    private String normalizeServerUrl(String inputUrl) throws UnknownHostException {
        // find accepts the first URL-like substring anywhere in the input, so surrounding text is
        // ignored. Input with no match at all is reported as an unknown host.
        Matcher urlMatcher = Patterns.WEB_URL.matcher(inputUrl);
        if (!urlMatcher.find()) {
            throw new UnknownHostException();
        }
        String host = urlMatcher.group(3);
        Matcher portMatcher = Pattern.compile("^:\\d{1,5}").matcher(inputUrl.substring(urlMatcher.end(3)));
        try {
            // Converts the host to its ASCII-compatible form. A conversion failure is also
            // reported as UnknownHostException, so connectToServer handles both failures in one
            // place.
            return DomainNames.toAce(host) + (portMatcher.find() ? portMatcher.group() : "");
        } catch (IdnaConversionException e) {
            throw new UnknownHostException();
        }
    }
}
