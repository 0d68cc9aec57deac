/*
 * Shows the licence pages (LicenseFragment) with Up back to the previous screen.
 */
package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.fragment.LicenseFragment;

public class LicenseActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.license);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, new LicenseFragment()).commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
