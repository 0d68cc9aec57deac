/*
 * Registers the device with the server on a background thread, using the provider key and the two
 * values entered in a dialog. It reports a Void success or the thrown ApiException.
 * ProgressCallback, which the base class wraps around the caller's callback, keeps a modal
 * indeterminate progress dialog on screen from construction until the first outcome arrives, then
 * forwards that outcome.
 */
package com.quanoren.aw.android.ui.task;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.error.ApiException;

public class ActiveDirectoryLoginTask extends AuthDialogType {
    private final String username;
    private final String password;

    /**
     * Create a new login task. Once the application has handled the login we run our UI
     * callback.
     *
     * @param callback      output callback
     * @param awServer      server address
     * @param username      user name from dialog
     * @param password      password from dialog
     * @param activity      associated activity
     */
    public ActiveDirectoryLoginTask(Callback<Void> callback, String awServer, String username, String password,
                                    AppCompatActivity activity) {
        super(callback, awServer, activity);
        this.username = username;
        this.password = password;
    }

    @Override
    protected TaskResult<Void> compute() {
        try {
            HcpAnywhereApplication app = (HcpAnywhereApplication) getActivity().getApplication();
            app.registerDevice(getActivity(), awServer, username, password);
            // The cast picks the value constructor; a bare null would match both TaskResult
            // constructors.
            return new TaskResult<>((Void)null);
        } catch (ApiException e) {
            return new TaskResult<>(e);
        }
    }

    /**
     * Wrapper on the callback API that shows a progress dialog during the
     * login process.
     */
    public static class ProgressCallback implements Callback<Void> {
        private final Callback<Void> callback;
        private final ProgressDialog progressDialog;

        public ProgressCallback(AppCompatActivity activity, Callback<Void> callback) {
            this.callback = callback;
            // The dialog is built and shown inside the constructor, so the task should be created
            // on the UI thread.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(true);
            // Not cancelable, so a back press cannot close it while the login runs; only
            // dismissProgress does.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onSuccess(Void value) {
            dismissProgress();
            callback.onSuccess(value);
        }

        @Override
        public void onError(ApiException e) {
            dismissProgress();
            callback.onError(e);
        }

        private void dismissProgress() {
            progressDialog.dismiss();
        }
    }
}
