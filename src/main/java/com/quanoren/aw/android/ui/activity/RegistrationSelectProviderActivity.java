/*
 * Lets the user pick an authentication realm or provider for the configured server and then starts
 * the matching sign-in path. onCreate takes the realm and provider lists from the intent or
 * fetches them, and showAuthOptions runs once the needed lists are ready: it either selects a
 * single or admin-preferred entry or fills the spinner. startAuthentication then branches: Active
 * Directory entries open a credentials screen or the certificate chooser, and the others fetch an
 * initial client token and open the SAML redirect in a browser. The selected* fields are shared
 * state, written by selection and read by startAuthentication.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.collect.Lists;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.AuthMethod;
import com.quanoren.aw.android.api.AuthMethod.LoginType;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.AuthProvider.ProviderType;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.ProviderList;
import com.quanoren.aw.android.api.Realm;
import com.quanoren.aw.android.api.RealmList;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadServerException;
import com.quanoren.aw.android.api.error.InvalidClientCertException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.api.rest.RestWrapper;
import com.quanoren.aw.android.ui.dialog.AppCloseMessageBox;
import com.quanoren.aw.android.ui.task.AsyncFetch;
import com.quanoren.aw.android.ui.task.AuthDialogType;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.CertificateAuthTask;
import com.quanoren.aw.android.ui.task.ClientInitTask;
import com.quanoren.aw.android.ui.task.FetchProvidersTask;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.LogLevel;
import com.quanoren.aw.android.util.logging.TaggedLogger;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.List;

/**
 * This activity is used to select a authentication provider. After selecting an
 * authentication provider, we will start new activity to fill in the
 * credentials for the provider.
 *
 */
public class RegistrationSelectProviderActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final TaggedLogger log = TaggedLogger.create("ProviderActivity");

    /**
     * Chosen entry from the legacy provider list. It is set only when the realm list is empty and
     * the server's REST API is below VERSION_410, and startAuthentication falls back to it when no
     * auth method is selected.
     */
    private AuthProvider selectedProvider = null;
    /**
     * Chosen realm; selectedAuthConfig is set from it through ActivityHelper.findDefaultAuthMethod
     * at every place this field is assigned.
     */
    private Realm selectedConfiguration = null;
    /**
     * Default auth method of the chosen realm. Its provider type and login type decide whether
     * startAuthentication opens the Active Directory screen, the certificate chooser or the SAML
     * browser flow.
     */
    private AuthMethod selectedAuthConfig = null;


    private TextView serverField;
    private Spinner configurationSpinner;
    private Button continueButton;

    /**
     * Null until the intent supplies it or fetchProviderList succeeds; showAuthOptions and
     * selectProviderByName read it only on the legacy branch.
     */
    private List<AuthProvider> providers;
    /**
     * Null until it is set from the intent or by fetchConfigurationList.
     */
    private List<Realm> configurations;

    private Button backButton;
    private PrivatePreferences sessionSettings;
    private Bundle appRestrictions;
    /**
     * disableBackButton comes from the intent and blocks both back navigation and the up arrow.
     * preferredAuthSet becomes true once showAuthOptions finds a non-empty admin preference, and
     * nothing sets it back to false.
     */
    private boolean disableBackButton, preferredAuthSet;
    /**
     * Certificate alias required by app restrictions; when set, it is preselected in the KeyChain
     * chooser and any other chosen alias is rejected.
     */
    private String certAlias = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_provider_login);
        getSupportActionBar().setIcon(R.drawable.up);

        sessionSettings = PrivatePreferences.getInstance(getApplicationContext());

        String server = sessionSettings.getAwServer();
        serverField = (TextView) findViewById(R.id.txtServer);
        continueButton = (Button) findViewById(R.id.btnOK);
        backButton = (Button) findViewById(R.id.btnBack);
        configurationSpinner = (Spinner) findViewById(R.id.configurationSpinner);

        continueButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        serverField.setText(server);

        Intent intent = getIntent();

        disableBackButton = intent.getBooleanExtra("disableBackButton", false);

        // Optional app restrictions; this bundle supplies certAlias here and preferredAuthConfig
        // in showAuthOptions.
        appRestrictions = intent.getBundleExtra("appRestrictionsBundle");
        if (appRestrictions != null)
            certAlias = appRestrictions.getString("certAlias");

        ProviderList providerList = (ProviderList) intent
                .getSerializableExtra("providerList");

        // With no provider list in the intent, providers stays null until the fetch succeeds; an
        // empty realm list waits for it before the options are shown.
        if (providerList != null) {
            providers = providerList.getProviders();

        } else {
            fetchProviderList(server);
        }

        // A realm list with at least one entry is shown at once. A missing or empty list starts a
        // fetch, so both fetches can be running at the same time when neither list was passed.
        RealmList confList = (RealmList) intent.getSerializableExtra("configurationList");
        if (confList != null && confList.getRealms().size() > 0) {
            configurations = confList.getRealms();
            showAuthOptions();
        } else {
            fetchConfigurationList(server);
        }

        // Enables continue from the server text alone; it does not wait for a selection.
        updateContinueButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied on each resume, so the up arrow and the back button follow the intent flag.
        getSupportActionBar().setDisplayHomeAsUpEnabled(!disableBackButton);
        backButton.setEnabled(!disableBackButton);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the up arrow through onBackPressed so that the disableBackButton check covers it
        // too.
        onBackPressed();
        return true;
    }

    private void showAuthOptions() {
        List<String> providerNames = Lists.newArrayList();

        // Stays empty without restrictions; Bundle.getString returns null for a missing key, which
        // TextUtils.isEmpty treats as empty.
        String preferredAuth = "";
        if (appRestrictions != null) {
            preferredAuth = appRestrictions.getString("preferredAuthConfig");
            if (!TextUtils.isEmpty(preferredAuth))
                preferredAuthSet = true;
        }

        boolean foundPreferred = false;

        // Realms are listed whenever any exist, or when the server's REST API is at least
        // VERSION_410 even if that realm list is empty. Only older servers with no realms fall
        // back to providers.
        if (configurations.size() > 0 || sessionSettings.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
            for (Realm config : configurations) {
                String configName = config.getName();
                providerNames.add(configName);

                if (preferredAuthSet) {
                    if (configName.equalsIgnoreCase(preferredAuth)) {
                        foundPreferred = true;
                    }
                }
            }
        } else {
            for (AuthProvider provider : providers) {
                String providerName = provider.getProviderName();
                providerNames.add(provider.getProviderName());

                if (preferredAuthSet) {
                    if (providerName.equalsIgnoreCase(preferredAuth)) {
                        foundPreferred = true;
                    }
                }
            }
        }

        // A preference that matches no listed name, compared case-insensitively, closes the app
        // through AppCloseMessageBox instead of offering a choice.
        if (preferredAuthSet && !foundPreferred) {
            AppCloseMessageBox appCloseMessageBox = new AppCloseMessageBox(this, R.string.issue_with_preferred_auth);
            appCloseMessageBox.show();
        } else {
            // A single entry or a matched preference skips the spinner. For example, one realm
            // named Staff with no preference goes to selectAuthType, which picks
            // configurations.get(0).
            if (providerNames.size() == 1 || preferredAuthSet) {
                selectAuthType(preferredAuth);
            } else {
                populateAuthSpinner(providerNames);
            }
        }
    }

    private void selectAuthType(String preferredAuth) {
        configurationSpinner.setVisibility(View.GONE);
        TextView titleText = (TextView) findViewById(R.id.txtSelectAuth);
        titleText.setText(ActivityHelper.getStringResource(this, "registrationPage_singleAuthTypeTitle"));
        String name;

        boolean configSetThroughPref = false;

        // Without a preference only one entry was listed, so index 0 picks it; realms are checked
        // before providers, in the same order as in showAuthOptions.
        if (TextUtils.isEmpty(preferredAuth)) {
            if (configurations.size() > 0) {
                selectedConfiguration = configurations.get(0);
                selectedAuthConfig = ActivityHelper.findDefaultAuthMethod(selectedConfiguration);
                name = selectedConfiguration.getName();
            } else {
                selectedProvider = providers.get(0);
                name = selectedProvider.getProviderName();
            }
        } else {
            // The preference is displayed exactly as written in the restrictions, and the matching
            // entry is found afterwards by selectProviderByName.
            name = preferredAuth;
            configSetThroughPref = true;
        }

        TextView textView = (TextView) findViewById(R.id.txtSingleAuth);
        textView.setVisibility(View.VISIBLE);
        textView.setText(name);

        // Only the no-preference realm path has set selectedAuthConfig before this check. A
        // preferred entry is resolved by selectProviderByName afterwards and then handled by
        // startAuthentication.
        if (selectedAuthConfig != null
                && selectedAuthConfig.getLoginType().equals(LoginType.CERTIFICATE_BASED)) {
            chooseClientCertificate();
        } else {

            // With no preference and a non-certificate method nothing starts here; the single
            // entry stays selected until the user presses continue.
            if (configSetThroughPref) {
                selectProviderByName(name);
                startAuthentication();
            }
        }
    }


    private void populateAuthSpinner(List<String> providerNames) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, providerNames);
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        configurationSpinner.setAdapter(adapter);
        // Each selection, including the initial one the spinner reports after the adapter is set,
        // goes through onItemSelected into selectProviderByName.
        configurationSpinner.setOnItemSelectedListener(this);
    }


    // Start the provider list fetch
    private void fetchProviderList(String server) {

        // Results arrive through the callback, so the order relative to fetchConfigurationList is
        // not fixed; each callback checks the other list before showing the options.
        new FetchProvidersTask(
                new Callback<List<AuthProvider>>() {

                    @Override
                    public void onSuccess(List<AuthProvider> providers) {
                        // Shows the options when an empty realm list arrived first and waited
                        // for the providers.
                        RegistrationSelectProviderActivity.this.providers = providers;
                        if (configurations != null && configurations.isEmpty()) {
                            showAuthOptions();
                        }
                    }

                    @Override
                    public void onError(ApiException se) {
                        if (se instanceof UnknownErrorException) {
                            // Make sure we have one of our exceptions
                            se = new BadServerException(se);
                        }
                        ErrorDialogs.showErrorDialog(RegistrationSelectProviderActivity.this,
                                "providerListError", se.getErrorKey(), se);
                        // Refreshes the continue button from the server text after the error
                        // dialog.
                        updateContinueButton();

                    }
                }, server, this).start();
    }

    private void fetchConfigurationList(String server) {
        new AsyncFetch(
                new Callback<List<Realm>>() {

                    @Override
                    public void onSuccess(List<Realm> confList) {
                        configurations = confList;
                        // Either condition means the lists that showAuthOptions will read are
                        // ready, because a non-empty realm list never touches providers.
                        if (providers != null || !confList.isEmpty()) {
                            showAuthOptions();
                        }
                    }

                    @Override
                    public void onError(ApiException se) {
                        if (se instanceof UnknownErrorException) {
                            // Make sure we have one of our exceptions
                            se = new BadServerException(se);
                        }
                        ErrorDialogs.showErrorDialog(RegistrationSelectProviderActivity.this,
                                "registration", se.getErrorKey(), se);
                        updateContinueButton();

                    }
                }, server, this).start();
    }

    /**
     * providerId is final so that the callback can store it after the token arrives.
     */
    private void initClient(String server, final long providerId) {
        new ClientInitTask(
                new Callback<String>() {

                    @Override
                    public void onSuccess(String token) {
                        // Stores the token and the provider id as decimal text for SAMLActivity,
                        // which reads them back with getInitialToken and
                        // Long.parseLong(getProviderId()).
                        sessionSettings.setInitialToken(token);
                        sessionSettings.setProviderId(Long.toString(providerId));
                        sessionSettings.setInitAuthFactorType(LoginType.USER_PASSWORD);
                        openRedirectUrl(providerId, token);
                    }

                    @Override
                    public void onError(ApiException se) {
                        if (se instanceof UnknownErrorException) {
                            // Make sure we have one of our exceptions
                            se = new BadServerException(se);
                        }

                        ErrorDialogs.showErrorDialog(RegistrationSelectProviderActivity.this,
                                "clientInitError", se.getErrorKey(), se);
                        updateContinueButton();
                    }
                }, server, providerId, this).start();
    }

    private void openRedirectUrl(long providerId, String token) {
        String redirectUrl = "";

        try {
            // If building the URL fails, an error dialog is shown and no browser is opened.
            redirectUrl = RestWrapper.buildSamlRedirectUrl(this, providerId, token);
        } catch (UnknownErrorException ue) {
            ErrorDialogs.showErrorDialog(RegistrationSelectProviderActivity.this,
                    "redirectError", ue.getErrorKey(), ue);
            return;
        }

        // BROWSABLE limits the target to activities that accept browser links, and NO_HISTORY
        // keeps the launched browser activity off the back stack once the user leaves it.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        try {
            // startActivity throws ActivityNotFoundException when nothing handles the URL; the
            // broad catch turns that and any other launch failure into the no_browser_available
            // dialog.
            startActivity(browser);
        } catch (Exception e) {
            ErrorDialogs.showErrorWithKey(RegistrationSelectProviderActivity.this,
                    "no_browser_available", new Exception("Cannot launch intent. No browser available."));
        }
    }

    @Override
    public void onClick(View source) {
        switch (source.getId()) {
            case R.id.btnOK:
                startAuthentication();
                break;
            // This case has no break, but it is the last case, so nothing else runs.
            case R.id.btnBack:
                onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key, the back button and the up arrow all arrive here, so this one
        // flag blocks all three.
        if (disableBackButton) {
            log.log(LogLevel.INFO, "Back button has been disabled");
        } else {
            super.onBackPressed();
        }
    }

    private void startAuthentication() {
        // Active Directory providers get their own credentials screen
        if ((selectedAuthConfig != null && selectedAuthConfig.getProviderType() == ProviderType.ACTIVE_DIRECTORY)
                || (selectedProvider != null && selectedProvider.getType() == ProviderType.ACTIVE_DIRECTORY)) {

            // An Active Directory realm whose default method is not user/password goes to the
            // certificate chooser; a legacy provider without an auth method gets the credentials
            // screen.
            if (selectedAuthConfig != null &&
                    !selectedAuthConfig.getLoginType().equals(AuthMethod.LoginType.USER_PASSWORD)) {
                chooseClientCertificate();
            } else {
                Intent intent = new Intent(this, RegistrationActiveDirectoryActivity.class);
                String name = "";

                // The realm method's provider name takes precedence over the legacy provider when
                // both are set.
                if (selectedAuthConfig != null) {
                    name = selectedAuthConfig.getProviderName();
                } else if (selectedProvider != null) {
                    name = selectedProvider.getProviderName();
                }

                intent.putExtra("providerName", name);
                // Passes preferredAuthSet on as the credentials screen's disableBackButton flag.
                intent.putExtra("disableBackButton", preferredAuthSet);
                startActivity(intent);
            }
        } else {
            long providerId = 0;

            if (selectedAuthConfig != null) {
                // The selected method's provider id is used in the realm path. With nothing
                // selected the id stays 0.
                providerId = selectedAuthConfig.getProviderId();
            } else if (selectedProvider != null) {
                providerId = selectedProvider.getProviderId();
            }

            // During re-authentication the SAML re-auth flag is set before the token request; the
            // certificate path sets the same flag to false on success.
            if (getIntent().getBooleanExtra("reauthFlow", false)) {
                sessionSettings.setSamlReauthCompleted(true);
            }

            // Uses the stored server rather than serverField, which only displays it.
            initClient(sessionSettings.getAwServer(), providerId);
        }
    }

    /**
     * Updates the state of the continue button. We require a URL of a server to
     * be entered before continuation.
     */
    private void updateContinueButton() {
        // Uses the trimmed length, so a server made only of spaces counts as missing; for example
        // "  " trims to length 0 and disables continue.
        boolean hasServer = serverField.getText().toString().trim().length() > 0;
        continueButton.setEnabled(hasServer);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Spinner items are the name strings built in showAuthOptions, so the cast to String
        // holds.
        String providerName = (String) parent.getItemAtPosition(position);
        selectProviderByName(providerName);
    }

    private void selectProviderByName(String providerName) {

        // Uses the same branch test as showAuthOptions, so a spinner name is looked up in the list
        // it came from.
        if (configurations.size() > 0 || sessionSettings.getRestApiVersion().isGreaterThanOrEqualTo(RestApiVersion.VERSION_410)) {
            for (Realm conf : configurations) {
                // Both sides are lower-cased before comparing, so Staff matches STAFF. The first
                // match wins, and a name with no match leaves the previous selection unchanged.
                if (providerName.toLowerCase().equals(
                        conf.getName().toLowerCase())) {
                    selectedConfiguration = conf;
                    selectedAuthConfig = ActivityHelper.findDefaultAuthMethod(selectedConfiguration);
                    break;
                }
            }
        } else {
            for (AuthProvider prov : providers) {
                if (providerName.toLowerCase().equals(
                        prov.getProviderName().toLowerCase())) {
                    selectedProvider = prov;
                    break;
                }
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void chooseClientCertificate() {

        String certAliasFromStorage = sessionSettings.getCertAlias();
        // A restriction alias takes precedence over the alias saved from an earlier choice; for
        // example, restriction alias A and stored alias B preselect A.
        String certAliasToUse =
                !TextUtils.isEmpty(certAlias) ? certAlias : certAliasFromStorage;

        // Null key types and issuers allow any certificate, the server host with port -1 gives the
        // chooser its context, and certAliasToUse is preselected.
        KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasCallback() {
            @Override
            public void alias(final String s) {
                // The callback may run off the UI thread, so each UI step below is posted with
                // runOnUiThread.
                if (s != null) {
                    // With a restriction alias, choosing any other certificate (compared
                    // case-insensitively) closes the app with a message naming the required alias,
                    // and the choice is not saved.
                    if (!TextUtils.isEmpty(certAlias) && !s.equalsIgnoreCase(certAlias)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = String.format(getString(R.string.not_admin_specified_cert), certAlias);
                                AppCloseMessageBox appCloseMessageBox = new AppCloseMessageBox(RegistrationSelectProviderActivity.this, message);
                                appCloseMessageBox.show();
                            }
                        });
                    } else {
                        // The alias is saved before authenticating so the next chooser preselects
                        // it; passing true allows one version retry.
                        sessionSettings.setCertAlias(s);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                authenticateWithCertificate(sessionSettings.getAwServer(), true);
                            }
                        });
                    }
                } else {
                    // A null alias means no certificate was chosen; the dialog is skipped when the
                    // activity is already finishing.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ErrorDialogs.showErrorWithKey(RegistrationSelectProviderActivity.this,
                                        "no_cert_selected", new Exception("Exception: no certificate was selected"));
                            }
                        });
                    }
                }
            }
        }, null, null, sessionSettings.getAwServer(), -1, certAliasToUse);

    }

    private void clearCertificateSetting() {
        // Called after the server rejects the certificate, so the next chooser preselects nothing
        // unless restrictions set an alias.
        sessionSettings.setCertAlias("");
    }

    private void authenticateWithCertificate(final String server, final boolean retry) {

        new CertificateAuthTask(
                new Callback<Void>() {

                    @Override
                    public void onSuccess(Void nothing) {
                        // Records certificate login and clears any provider id that a SAML attempt
                        // may have stored.
                        sessionSettings.setInitAuthFactorType(LoginType.CERTIFICATE_BASED);
                        sessionSettings.setProviderId(null);
                        // Re-authentication by certificate sets the SAML re-auth flag to false,
                        // the opposite of what startAuthentication sets for SAML.
                        if (getIntent().getBooleanExtra("reauthFlow", false)) {
                            sessionSettings.setSamlReauthCompleted(false);
                        }
                        openDirectoryListing();
                    }

                    @Override
                    public void onError(ApiException se) {
                        if (se instanceof UnknownErrorException) {
                            // Make sure we have one of our exceptions
                            se = new BadServerException(se);
                        }

                        // try one more time with different version
                        if (retry && se instanceof VersionedApiException) {
                            VersionedApiException vae
                                    = (VersionedApiException) se;
                            // Retries only for an invalid_input error raised under a REST API
                            // version other than the one now stored. The second call passes retry
                            // false, so there are at most two attempts.
                            if (vae.getErrorResponse().getError().equals("invalid_input") &&
                                    (PrivatePreferences.getInstance(getApplicationContext()).getRestApiVersion()
                                            != vae.getApiVersion())) {
                                authenticateWithCertificate(server, false);
                                return;
                            }
                        }

                        // A rejected certificate clears the saved alias before the dialog so it is
                        // not preselected again.
                        if (se instanceof InvalidClientCertException) {
                            clearCertificateSetting();
                            ErrorDialogs.showErrorDialog(
                                    RegistrationSelectProviderActivity.this, AuthDialogType.RegistrationFlow.REGISTRATION.toString().toLowerCase(),
                                    "invalid_client_cert", se);
                        } else {
                            ErrorDialogs.showErrorDialog(RegistrationSelectProviderActivity.this,
                                    AuthDialogType.RegistrationFlow.REGISTRATION.toString().toLowerCase(),
                                    se.getErrorKey(), se);
                        }
                    }
                }, server, this).start();

    }

    private void openDirectoryListing() {
        Intent i = new Intent(this, DirectoryListingActivity.class);
        // NEW_TASK with CLEAR_TASK starts the listing as the root of a fresh task and removes this
        // screen and any screens below it; finish ends this one as well.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);

        finish();
    }
}
