/*
 * Shows the server certificate chain the user trusted, and deletes it from the app on request
 * (after DeleteCertificateDialog confirms).
 */
package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.R;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.error.ApiException;
import com.quanoren.aw.android.ui.dialog.CertificateDialogListener;
import com.quanoren.aw.android.ui.dialog.DeleteCertificateDialog;
import com.quanoren.aw.android.util.ActivityHelper;
import com.quanoren.aw.android.util.ErrorDialogs;

/**
 * DeleteCertificateDialog reports back through the listener methods below: confirm, cancel, or an
 * error.
 */
public class ViewCurrentCertificateActivity extends BaseActivity implements CertificateDialogListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.certificate_activity);
    // The chain is built only on first creation, so recreation does not show it a second time.
    if (savedInstanceState == null) {
      try {
        // Turns the stored chain into readable text; if that throws ApiException, an error dialog
        // appears instead of the chain.
        ActivityHelper.showCertificateChain(this, ActivityHelper.describeCertificates(
            PrivatePreferences.getInstance(this).getServerCertChain(), this));
      } catch (ApiException e) {
        ErrorDialogs.showError(this, e);
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Added in code on every creation; returning true makes the menu show.
    menu.add(Menu.NONE, R.id.deleteCertificate, Menu.NONE, R.string.viewServerCertificate_delete);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.deleteCertificate) {
      new DeleteCertificateDialog(this, this).show();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Cancelling leaves the screen as it is.
   */
  @Override
  public void onCancel() {
  }

  @Override
  public void onDelete() {
    // finish() runs only after the delete succeeds; on ApiException the screen stays open and
    // shows the error.
    try {
      ((HcpAnywhereApplication) getApplication()).deleteServerCertificate();
      finish();
    } catch (ApiException e) {
      onError(e);
    }
  }

  @Override
  public void onError(ApiException error) {
    // Both delete failures and errors from the dialog end here.
    ErrorDialogs.showError(this, error);
  }
}
