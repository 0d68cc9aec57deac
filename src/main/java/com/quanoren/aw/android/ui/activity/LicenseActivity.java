/*
 * Shows the licence pages (LicenseFragment), as HelpActivity shows the help topics.
 */
package com.quanoren.aw.android.ui.activity;

import androidx.fragment.app.Fragment;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.fragment.LicenseFragment;

public class LicenseActivity extends HelpActivity {

  @Override
  protected int getPageTitle() {
    return R.string.license;
  }

  @Override
  protected Fragment createPage() {
    return new LicenseFragment();
  }
}
