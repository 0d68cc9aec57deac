/*
 * Requests an access token from the server for the given path and long offset, through the
 * application object on a background thread. It delivers the token string or the ApiException.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;

/**
 * Call the server in a task to create an access token
 */
public class ClientInitTask extends ListingTask<String> {
  private String awServer;
  private long providerId;

  /**
   * Create an access token task
   */
  public ClientInitTask(Callback<String> callback, String awServer, long providerId, AppCompatActivity activity) {
    super(activity, callback);
    this.awServer = awServer;
    this.providerId = providerId;
  }

  @Override
  protected TaskResult<String> compute() {
    try {
      String accessToken = ((HcpAnywhereApplication) getActivity().getApplication())
          .fetchAccessToken(getActivity(), awServer, providerId);
      return new TaskResult<>(accessToken);
    } catch (ApiException e) {
      return new TaskResult<>(e);
    }
  }
}
