package com.igexin.download;

import android.database.ContentObserver;

/**
 * Wakes the service's scheduler on each change to the downloads table.
 */
final class DownloadObserver extends ContentObserver
{
  private final DownloadService service;

  DownloadObserver(DownloadService service)
  {
    super(null);
    this.service = service;
  }

  @Override
  public void onChange(boolean selfChange)
  {
    this.service.startDownloadThread();
  }
}
