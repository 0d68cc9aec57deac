/*
 * Completes a SAML sign-in in the background by registering the given token, name and expiry
 * timestamp with the application. There is no value to return, so success is an empty result and
 * an ApiException becomes an error result.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;

public class SamlAuthTask extends ListingTask<Void> {

    private final String awServer;
    private final String initialToken;
    private final long providerId;

    public SamlAuthTask(final Callback<Void> callback,
                        final String awServer, final String initialToken,
                        final long providerId, final AppCompatActivity activity) {
        // The caller's callback is wrapped in ActiveDirectoryLoginTask.ProgressCallback, so
        // results reach it through that wrapper.
        super(activity, new ActiveDirectoryLoginTask.ProgressCallback(activity, callback));
        this.awServer = awServer;
        this.initialToken = initialToken;
        this.providerId = providerId;
    }

    @Override
    protected TaskResult<Void> compute() {
        try {
            ((HcpAnywhereApplication) getActivity().getApplication())
                    .registerWithSaml(getActivity(), awServer, initialToken, providerId);
            return new TaskResult<>((Void) null);
        } catch (ApiException e) {
            return new TaskResult<>(e);
        }
    }
}
