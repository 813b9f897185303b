package com.igexin.download;

import android.database.ContentObserver;

/**
 * Wakes the service's scheduler on each change to the downloads table.
 */
final class d extends ContentObserver
{
  private final DownloadService a;

  d(DownloadService paramDownloadService)
  {
    super(null);
    this.a = paramDownloadService;
  }

  @Override
  public void onChange(boolean paramBoolean)
  {
    this.a.startDownloadThread();
  }
}
