/*
 * Runs a subclass's compute on an AsyncTask background thread, then hands the TaskResult to a
 * Callback on the UI thread through onPostExecute and deliverResult. Errors go to onError and
 * values to onSuccess, except certificate errors, which open a dialog first; accepting untrusted
 * certificates reruns the work. An AsyncTask executes only once, so a rerun builds a fresh one.
 * The execute, cancel, isCancelled and getStatus wrappers always act on whichever AsyncTask is
 * current.
 */
package com.quanoren.aw.android.ui.task;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.api.error.CertificateErrorException;
import com.quanoren.aw.android.api.error.InvalidCertificateException;
import com.quanoren.aw.android.api.rest.UntrustedCertificateException;
import com.quanoren.aw.android.ui.dialog.CertificateDialogListener;
import com.quanoren.aw.android.ui.dialog.InvalidCertificateDialog;
import com.quanoren.aw.android.ui.dialog.UntrustedCertificateDialog;

import java.security.cert.X509Certificate;

/**
 * A wrapper for a callback that runs the operation on an async task to avoid running on the UI thread
 *
 * @param <T> the result type
 */
public abstract class ListingTask<T> {
  private final AppCompatActivity activity;
  private final Callback<T> callback;

  /**
   * Replaced on each restart; all reads and writes go through the synchronized getTask and
   * createTask.
   */
  private AsyncTask<Void, Void, TaskResult<T>> task;

  /**
   * Create a wrapped task
   */
  public ListingTask(AppCompatActivity activity, Callback<T> callback) {
    this.activity = activity;
    this.callback = callback;
    // Created here so the status and cancel wrappers work before execute is called.
    createTask();
  }

  public final AsyncTask.Status getStatus() {
    return getTask().getStatus();
  }

  public final boolean isCancelled() {
    return getTask().isCancelled();
  }

  public final void execute() {
    getTask().execute();
  }

  public final void start() {
    execute();
  }

  public final boolean cancel(boolean mayInterruptIfRunning) {
    return getTask().cancel(mayInterruptIfRunning);
  }

  /**
   * Actual work done by task
   */
  protected abstract TaskResult<T> compute();

  /**
   * Send the result to the callback function
   */
  protected void deliverResult(TaskResult<T> result) {
    // An error takes precedence over any value. A null error with a null value, as the Void tasks
    // return, still counts as success.
    ApiException e = result.getError();
    if (e != null) {
      // Certificate errors are routed by their cause: untrusted server certificates go to a dialog
      // that can retry, invalid ones to a dialog that shows the problem.
      if ((e instanceof CertificateErrorException)) {
        // Check for and handle appserver cert errors.
        if (e.getCause() instanceof UntrustedCertificateException) {
          handleCertificateError((CertificateErrorException) e);
        } else if (e.getCause() instanceof InvalidCertificateException) {
          handleAuthError((CertificateErrorException) e);
        }
      } else {
        callback.onError(e);
      }
    } else {
      callback.onSuccess(result.getValue());
    }
  }

  /**
   * Get the associated activity
   */
  protected AppCompatActivity getActivity() {
    return activity;
  }

  /**
   * Get the output callback
   */
  protected Callback<T> getCallback() {
    return callback;
  }

  /**
   * Start a new instance of this task
   */
  private void restart() {
    // A fresh AsyncTask is needed because calling execute on one that has already run throws
    // IllegalStateException. compute then runs again, and its result reaches the same callback.
    createTask();
    execute();
  }

  /**
   * Get the current async task
   */
  private synchronized AsyncTask<Void, Void, TaskResult<T>> getTask() {
    return task;
  }

  /**
   * Create the async task instance
   */
  private synchronized void createTask() {
    this.task = new AsyncTask<Void, Void, TaskResult<T>>() {
      @Override
      protected TaskResult<T> doInBackground(Void... params) {
        return compute();
      }

      @Override
      protected void onPostExecute(TaskResult<T> result) {
        super.onPostExecute(result);
        // Runs on the UI thread, so the callbacks and the dialogs opened from deliverResult are on
        // the UI thread too.
        deliverResult(result);
      }
    };
  }

  /**
   * Show the untrusted certificates to the user. If the user accepts them the task is run again,
   * otherwise the original error is delivered to the callback.
   *
   * @param certificateError the error carrying the server certificates
   */
  private void handleCertificateError(final CertificateErrorException certificateError) {
    X509Certificate[] certificates = certificateError.getCertificates();
    if (certificates != null && certificates.length > 0) {
      new UntrustedCertificateDialog(activity,
          new CertificateDialogListener() {
            @Override
            public void onDelete() {
              // Through onDelete the listener reruns the task; cancelling delivers the original
              // certificate error instead.
              restart();
            }

            @Override
            public void onCancel() {
              callback.onError(certificateError);
            }

            @Override
            public void onError(ApiException apiError) {
              callback.onError(apiError);
            }
          },
          certificates)
          .showDialog();
    }
  }

  private void handleAuthError(final CertificateErrorException certificateError) {
      // Only the cancel and error paths of this dialog reach the callback, carrying the wrapped
      // certificate error or the dialog's own error.
      new InvalidCertificateDialog(activity,
              new CertificateDialogListener() {
                  @Override
                  public void onDelete() { }

                  @Override
                  public void onCancel() {
                      callback.onError(certificateError);
                  }

                  @Override
                  public void onError(ApiException apiError) {
                      callback.onError(apiError);
                  }
              },
              (InvalidCertificateException) certificateError.getCause())
          .show();
  }
}
