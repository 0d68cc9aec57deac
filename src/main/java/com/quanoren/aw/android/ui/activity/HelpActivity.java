/*
 * Shows the help topics (HelpFragment) with Up back to the previous screen. LicenseActivity shows
 * its own page the same way.
 */
package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.ui.fragment.HelpFragment;

/**
 * The title and the page come from two hooks that onCreate calls, so a subclass changes only those
 * two.
 */
public class HelpActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(getPageTitle());
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The page is added only on first creation; after rotation the fragment manager restores it,
    // and adding it again would stack a second copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
          .add(android.R.id.content, createPage()).commit();
    }
  }

  protected int getPageTitle() {
    return R.string.helpActivity_label;
  }

  protected Fragment createPage() {
    return new HelpFragment();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up finishes this screen, which returns to whichever screen opened it.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
