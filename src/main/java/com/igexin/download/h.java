package com.igexin.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the active network is.
 */
final class h
{
  private static NetworkInfo activeNetwork(Context paramContext)
  {
    return ((ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  }

  static boolean a(Context paramContext)
  {
    NetworkInfo localNetworkInfo = activeNetwork(paramContext);
    return (localNetworkInfo != null) && (localNetworkInfo.isConnected());
  }

  static boolean b(Context paramContext)
  {
    NetworkInfo localNetworkInfo = activeNetwork(paramContext);
    return (localNetworkInfo != null) && (localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
  }

  static boolean c(Context paramContext)
  {
    NetworkInfo localNetworkInfo = activeNetwork(paramContext);
    return (localNetworkInfo != null) && (localNetworkInfo.isRoaming());
  }
}
