/*
 * Classifies the active network as NONE, WIFI or OTHER from the capabilities the connectivity
 * service reports for it.
 */
package com.quanoren.aw.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkUtils {

  public static NetworkType getNetworkType(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network currentNetwork = connectivityManager.getActiveNetwork();
    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(currentNetwork);
    // No active network gives null capabilities and NONE; a network that includes Wi-Fi among its
    // transports counts as WIFI.
    if (caps != null) {
      if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        return NetworkType.WIFI;
      }
      return NetworkType.OTHER;
    }
    return NetworkType.NONE;
  }

  public enum NetworkType {
    NONE, WIFI, OTHER;
  }
}
