/*
 * Base of the app's screens. It keeps the referral extra the screen was started with, and applies
 * the server's device policy: with a PIN required, the app asks to become device admin, and once
 * it is, sets the password rules and asks the user for a new password when the current one falls
 * short.
 */
package com.quanoren.aw.android.ui.activity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.quanoren.aw.android.HcpAnywhereApplication;
import com.quanoren.aw.android.api.PrivatePreferences;
import com.quanoren.aw.android.api.mdm.DeviceAdminHelper;

public class BaseActivity extends AppCompatActivity {

  private static final String REFERRAL_EXTRA = "com.quanoren.aw.android.ui.activity.AnywhereActivity.referral";

  private String referral;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    referral = getIntent().getStringExtra(REFERRAL_EXTRA);
  }

  public String getReferral() {
    return referral;
  }

  public static void enforceMdmIfApplicable(AppCompatActivity activity) {
    PrivatePreferences preferences = PrivatePreferences.getInstance(activity);
    if (!preferences.isMdmForcePin()) {
      return;
    }
    HcpAnywhereApplication app = (HcpAnywhereApplication) activity.getApplication();
    DevicePolicyManager manager = app.getDevicePolicyManager();
    ComponentName admin = app.getAdminComponent();
    if (!manager.isAdminActive(admin)) {
      DeviceAdminHelper.requestAdmin(app, activity);
      return;
    }

    boolean sufficient;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      int required = preferences.getMdmPasswordComplexity();
      if (preferences.isMdmRequireAlphanumeric()) {
        required = Math.max(required, DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
      }
      sufficient = manager.getPasswordComplexity() >= required;
    } else {
      manager.setPasswordQuality(admin, preferences.isMdmRequireAlphanumeric()
          ? DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
          : DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
      manager.setPasswordMinimumLength(admin, preferences.getMdmMinLength());
      sufficient = manager.isActivePasswordSufficient();
    }
    if (!sufficient) {
      activity.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
    }
  }
}
