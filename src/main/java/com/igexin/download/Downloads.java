package com.igexin.download;

import android.net.Uri;

/**
 * The downloads table's content Uri, served by DownloadProvider, and the rules on its status codes.
 */
public final class Downloads
{
  public static final Uri CONTENT_URI = Uri.parse("content://com.igexin.download/downloads");

  public static boolean isStatusCompleted(int status)
  {
    return ((status >= 200) && (status < 300)) || ((status >= 400) && (status < 600));
  }

  public static boolean isStatusSuccess(int status)
  {
    return (status >= 200) && (status < 300);
  }
}
