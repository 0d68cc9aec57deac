/*
 * The Wi-Fi only switch. It starts at the "currentWifiSwitchValue" extra and hands the value back
 * under the same extra, with RESULT_OK, whenever it is flipped.
 */
package com.quanoren.aw.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Switch;

import com.quanoren.aw.android.R;

public class WifiActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.wifi_activity);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    Switch wifiSwitch = findViewById(R.id.wifiSwitch);
    boolean wifiOnly = getIntent().getBooleanExtra("currentWifiSwitchValue", false);
    wifiSwitch.setChecked(wifiOnly);
    setResult(Activity.RESULT_OK, new Intent().putExtra("currentWifiSwitchValue", wifiOnly));
    wifiSwitch.setOnCheckedChangeListener((button, checked) ->
        setResult(Activity.RESULT_OK, new Intent().putExtra("currentWifiSwitchValue", checked)));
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
