/*
 * Completes SAML sign-in after the browser step. Pressing continue reads the server, initial token
 * and provider id from PrivatePreferences and runs SamlAuthTask with them. Success replaces the
 * whole task with the directory listing. An invalid_input error raised under a REST API version
 * other than the stored one is retried once, and any other failure shows a samlAuthenticate error
 * dialog.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.BadServerException;
import com.quanoren.aw.android.api.error.UnknownErrorException;
import com.quanoren.aw.android.api.error.VersionedApiException;
import com.quanoren.aw.android.ui.task.Callback;
import com.quanoren.aw.android.ui.task.SamlAuthTask;
import com.quanoren.aw.android.util.ErrorDialogs;
import com.quanoren.aw.android.util.logging.TaggedLogger;

public class SAMLActivity extends AppCompatActivity implements View.OnClickListener {

    private static final TaggedLogger log = TaggedLogger.create("SAMLActivity");
    private Button continueButton;
    private PrivatePreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saml_auth);
        getSupportActionBar().setIcon(R.drawable.up);
        settings = PrivatePreferences.getInstance(getApplicationContext());
        continueButton = (Button) findViewById(R.id.btnOK);
        continueButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOK) {
            // The provider id is kept as decimal text, as the provider selection screen writes it
            // with Long.toString, so Long.parseLong turns it back into a number.
            authenticateWithSaml(settings.getAwServer(), settings.getInitialToken(),
                    Long.parseLong(settings.getProviderId()), true);
        }
    }


    /**
     * canRetry is true only on the first call; the retry passes false, so at most two requests are
     * made.
     */
    private void authenticateWithSaml(final String server,
                                      final String token,
                                      final long providerId,
                                      final boolean canRetry) {

        new SamlAuthTask(new Callback<Void>() {
            @Override
            public void onSuccess(Void nothing) {
                openDirectoryListing();
            }

            @Override
            public void onError(ApiException se) {
                if (se instanceof UnknownErrorException) {
                    // Make sure we have one of our exceptions
                    se = new BadServerException(se);
                }

                // try one more time with different version
                if (canRetry && se instanceof VersionedApiException) {
                    VersionedApiException vae
                            = (VersionedApiException) se;
                    // Uses the same test as the certificate retry in the provider selection
                    // screen: an invalid_input error raised under a version other than the stored
                    // one.
                    if (vae.getErrorResponse().getError().equals("invalid_input") &&
                            (PrivatePreferences.getInstance(getApplicationContext()).getRestApiVersion()
                                    != vae.getApiVersion())) {
                        authenticateWithSaml(server, token, providerId, false);
                        return;
                    }
                }

                ErrorDialogs.showErrorDialog(SAMLActivity.this,
                        "samlAuthenticate", se.getErrorKey(), se);
            }
        }, server, token, providerId, this).start();

    }

    private void openDirectoryListing() {
        Intent i = new Intent(this, DirectoryListingActivity.class);
        // Clears the task so that back cannot return to the sign-in screens.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

}
