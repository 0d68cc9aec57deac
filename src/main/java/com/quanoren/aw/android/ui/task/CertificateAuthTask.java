/*
 * Registers the user for the given provider key on a background thread, behind the progress dialog
 * that AuthDialogType sets up. It delivers either a Void success or the ApiException thrown by
 * registration.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;

public class CertificateAuthTask extends AuthDialogType {
  public CertificateAuthTask(Callback<Void> callback, String awServer, AppCompatActivity activity) {
    super(callback, awServer, activity);
  }

  @Override
  protected TaskResult<Void> compute() {
    try {
      HcpAnywhereApplication app = (HcpAnywhereApplication) getActivity().getApplication();
      app.registerUser(getActivity(), awServer);
      return new TaskResult<Void>((Void) null);
    } catch (ApiException e) {
      return new TaskResult<Void>(e);
    }
  }
}
