package com.igexin.download;

import android.net.Uri;

/**
 * The downloads table's content Uri, served by DownloadProvider, and the rules on its status codes.
 */
public final class Downloads
{
  public static final Uri a = Uri.parse("content://com.igexin.download/downloads");

  public static boolean isStatusCompleted(int paramInt)
  {
    return ((paramInt >= 200) && (paramInt < 300)) || ((paramInt >= 400) && (paramInt < 600));
  }

  public static boolean isStatusSuccess(int paramInt)
  {
    return (paramInt >= 200) && (paramInt < 300);
  }
}
