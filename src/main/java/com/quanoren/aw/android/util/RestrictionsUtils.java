/*
 * Reads the managed restrictions set for this app through the platform restrictions service and
 * returns them as a Bundle.
 */
package com.quanoren.aw.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

public class RestrictionsUtils {

  public static Bundle getAppRestrictions(Activity activity) {
    RestrictionsManager restrictionsManager = (RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE);
    return restrictionsManager.getApplicationRestrictions();
  }
}
