/*
 * Fetches the authentication providers for a server address as a background listing task. It asks the
 * application object for them and hands the callback either the list or the ApiException, wrapped
 * in a TaskResult.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.error.ApiException;

import java.util.List;

public class FetchProvidersTask extends ListingTask<List<AuthProvider>> {

    private String awServer;

    public FetchProvidersTask(final Callback<List<AuthProvider>> callback, final String awServer,
                              final AppCompatActivity activity) {
        super(activity, callback);
        this.awServer = awServer;
    }

    @Override
    protected TaskResult<List<AuthProvider>> compute() {
        try {
            // The activity's application is cast to HcpAnywhereApplication, so the task only works
            // under an activity of this app.
            List<AuthProvider> result =
                    ((HcpAnywhereApplication) getActivity().getApplication()).getProviders(getActivity(), awServer);
            return new TaskResult<List<AuthProvider>>(result);
        } catch (ApiException e) {
            return new TaskResult<List<AuthProvider>>(e);
        }
    }
}
