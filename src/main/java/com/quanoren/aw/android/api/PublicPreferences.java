/*
 * Singleton over the "PublicPreferences" file, holding the cache size, maximum file size and a
 * Wi-Fi-only flag, with a hook that lets listeners hear about changes.
 */
package com.quanoren.aw.android.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Public preferences used to store non-sensitive information.
 */
public class PublicPreferences extends BasePreferences {
  private static PublicPreferences instance = null;

  public static PublicPreferences getInstance(Context context) {
    if(instance == null) {
      instance = new PublicPreferences(context);
    } 
    return instance;
  }

  private PublicPreferences(final Context context) {
    super(context, "PublicPreferences");
  }

  public void setCacheSize(final long size) {
    putLong("cacheSize", size);
  }

  public long getCacheSize() {
    // The default is 200 * 1024 * 1024 = 209,715,200; the int product is widened to long.
    return getPreferences().getLong("cacheSize", 200 * 1024 * 1024);
  }

  public void setMaxFileSize(final long size) {
    putLong("maxFileSize", size);
  }

  public long getMaxFileSize() {
    // The default is 10 * 1024 * 1024 = 10,485,760.
    return getPreferences().getLong("maxFileSize", 10 * 1024 * 1024);
  }

  public boolean isWifiOnly() {
    return getPreferences().getBoolean("wifiOnly", false);
  }

  public void setWifiOnly(final boolean wifiOnly) {
    putBoolean("wifiOnly", wifiOnly);
  }

  public void registerChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
    // SharedPreferences holds listeners weakly, so callers must keep their own strong reference or
    // the listener may stop firing.
    getPreferences().registerOnSharedPreferenceChangeListener(listener);
  }
}
