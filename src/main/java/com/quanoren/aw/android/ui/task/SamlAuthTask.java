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

    /**
     * Holds the token passed to the constructor; it is handed to registerWithExpiry as its second
     * argument.
     */
    private final String path;
    private final String name;
    private final long timestamp;

    public SamlAuthTask(final Callback<Void> callback,
                        final String token, final String name,
                        final long timestamp, final AppCompatActivity activity) {
        // The caller's callback is wrapped in ActiveDirectoryLoginTask.ProgressCallback, so
        // results reach it through that wrapper.
        super(activity, new ActiveDirectoryLoginTask.ProgressCallback(activity, callback));
        this.path = token;
        this.name = name;
        this.timestamp = timestamp;
    }

    @Override
    protected TaskResult<Void> compute() {
        try {
            ((HcpAnywhereApplication) getActivity().getApplication())
                    .registerWithExpiry(getActivity(), path, name, timestamp);
            return new TaskResult<>((Void) null);
        } catch (ApiException e) {
            return new TaskResult<>(e);
        }
    }
}
