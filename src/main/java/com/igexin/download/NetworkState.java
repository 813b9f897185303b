/*
 * Reads the active network from ConnectivityManager on each call; with no active network, each
 * check answers false.
 */
package com.igexin.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the active network is.
 */
final class NetworkState
{
  private static NetworkInfo activeNetwork(Context context)
  {
    return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  }

  static boolean isConnected(Context context)
  {
    NetworkInfo network = activeNetwork(context);
    // An active network may exist while not yet connected, so both are checked.
    return (network != null) && (network.isConnected());
  }

  static boolean isWifi(Context context)
  {
    NetworkInfo network = activeNetwork(context);
    // Only the type is checked, not whether the network is connected.
    return (network != null) && (network.getType() == ConnectivityManager.TYPE_WIFI);
  }

  static boolean isRoaming(Context context)
  {
    NetworkInfo network = activeNetwork(context);
    return (network != null) && (network.isRoaming());
  }
}
