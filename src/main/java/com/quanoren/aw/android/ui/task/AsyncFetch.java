/*
 * Fetches the auth providers for a server base path, then the realm configurations for those
 * providers, both through the application object on a background thread. An ApiException from any
 * call becomes the error result.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.AuthProvider;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.Realm;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.commons.RestApiVersion;

import java.util.List;

public class AsyncFetch extends ListingTask<List<Realm>> {
  private String awServer;

  /**
   * Perform a list of realms in a task
   *
   * @param callback output callback
   * @param awServer base URL
   */
  public AsyncFetch(Callback<List<Realm>> callback, String awServer, AppCompatActivity activity) {
    super(activity, callback);
    this.awServer = awServer;
  }

  @Override
  protected TaskResult<List<Realm>> compute() {
    try {
      HcpAnywhereApplication app = (HcpAnywhereApplication) getActivity().getApplication();
      List<AuthProvider> providers = app.getProviders(getActivity(), awServer);

      PrivatePreferences prefs = PrivatePreferences.getInstance(getActivity());

      RestApiVersion version = prefs.getRestApiVersion();
      // An empty provider list from a server whose stored REST version is below the latest
      // triggers exactly one more request. If that list is still empty, getAuthConfigs receives
      // the empty list.
      if (providers.size() < 1 && version.isLessThan(RestApiVersion.getLatest())) {
        // no providers from an older server version, ask once more
        providers = app.getProviders(getActivity(), awServer);
      }

      List<Realm> realms = app.getAuthConfigs(getActivity(), awServer, providers);
      return new TaskResult<>(realms);
    } catch (ApiException e) {
      return new TaskResult<>(e);
    }
  }
}
