/*
 * Gives sign-in tasks that return no value a progress dialog. The caller's callback is wrapped in
 * ActiveDirectoryLoginTask.ProgressCallback, so the dialog appears as soon as the task is
 * constructed and closes on either outcome. The server address is kept for compute.
 */
package com.quanoren.aw.android.ui.task;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.api.error.ApiException;

/**
 * Base for sign-in tasks that run while a progress dialog is shown.
 */
public abstract class AuthDialogType extends ListingTask<Void> {
  protected final String awServer;

  public void deliverError(ApiException error) {
    getCallback().onError(error);
  }

  /**
   * Kind of sign-in flow
   */
  public enum RegistrationFlow {
    REGISTRATION,
    AUTHENTICATION
  }

  /**
   * Create an auth dialog
   */
  public AuthDialogType(Callback<Void> callback, String awServer, AppCompatActivity activity) {
    super(activity, new ActiveDirectoryLoginTask.ProgressCallback(activity, callback));
    this.awServer = awServer;
  }
}
