/*
 * Shows a share link the server made ("linkPath"), with its access code when it has one, for the
 * file or folder named "objectName", and hands the link on to another app.
 */
package com.quanoren.aw.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanoren.aw.android.R;

public class ShareLinkActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_link_activity);
    final String name = getIntent().getStringExtra("objectName");
    final String link = getIntent().getStringExtra("linkPath");
    final String accessCode = getIntent().getStringExtra("accessCode");
    ((TextView) findViewById(R.id.shareLinkName)).setText(name);
    ((TextView) findViewById(R.id.shareLinkPath)).setText(link);
    TextView accessCodeView = findViewById(R.id.shareLinkAccessCode);
    if (accessCode != null) {
      accessCodeView.setText(getString(R.string.shareLink_accessCode, accessCode));
    } else {
      accessCodeView.setVisibility(View.GONE);
    }
    findViewById(R.id.btnShareLink).setOnClickListener(v -> {
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_SUBJECT, name);
      send.putExtra(Intent.EXTRA_TEXT, accessCode != null
          ? link + "\n" + getString(R.string.shareLink_accessCode, accessCode) : link);
      startActivity(Intent.createChooser(send, getString(R.string.shareLink_title)));
    });
  }
}
