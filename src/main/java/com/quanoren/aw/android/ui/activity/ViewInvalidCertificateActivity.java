/*
 * Shows the certificate chain a server offered that failed its check, as the "cert_chain_key"
 * extra describes it.
 */
package com.quanoren.aw.android.ui.activity;

import android.os.Bundle;

import com.quanoren.aw.android.R;
import com.quanoren.aw.android.util.ActivityHelper;

public class ViewInvalidCertificateActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.certificate_activity);
    if (savedInstanceState == null) {
      ActivityHelper.showCertificateChain(this, getIntent().getStringExtra("cert_chain_key"));
    }
  }
}
