package com.igexin.download;

import android.database.Cursor;

/**
 * The scheduler: while the service is started, makes a pass that keeps downloadInfos in step with
 * the rows of the downloads table, and waits for the earliest restart when one is due later.
 */
final class DownloadScheduler extends Thread
{
  private final DownloadService service;

  DownloadScheduler(DownloadService service)
  {
    super("DownloadScheduler");
    this.service = service;
  }

  @Override
  public void run()
  {
    long wait = -1L;
    while (true)
    {
      synchronized (this.service)
      {
        // A restart to come is waited for in short steps, so that a change meanwhile is taken soon.
        if ((!this.service.started) && (wait > 0L))
          try
          {
            this.service.wait(Math.min(wait, 500L));
          }
          catch (InterruptedException e)
          {
            wait = 0L;
          }
        if ((!this.service.started) && (wait <= 0L))
        {
          this.service.scheduler = null;
          return;
        }
        this.service.started = false;
      }
      wait = pass();
    }
  }

  // Returns the time until the earliest restart, or -1 when none is waited for.
  private long pass()
  {
    long now = System.currentTimeMillis();
    boolean available = NetworkState.isConnected(this.service);
    boolean roaming = NetworkState.isRoaming(this.service);
    long wait = -1L;
    Cursor cursor = this.service.getContentResolver().query(Downloads.CONTENT_URI, null, null, null, "_id");
    if (cursor == null)
      return wait;
    int idColumn = cursor.getColumnIndexOrThrow("_id");
    boolean more = cursor.moveToFirst();
    int i = 0;
    // Rows and entries are both in _id order: an entry whose row is gone is removed, and a row
    // with no entry is added in its place.
    while ((more) || (i < this.service.downloadInfos.size()))
    {
      int id = more ? cursor.getInt(idColumn) : Integer.MAX_VALUE;
      int known = i < this.service.downloadInfos.size() ? this.service.downloadInfos.get(i).mId : Integer.MAX_VALUE;
      if (known < id)
      {
        this.service.removeDownloadInfo(i);
        continue;
      }
      if (known == id)
        this.service.updateDownloadInfo(cursor, i, available, roaming, now);
      else
        this.service.addDownloadInfo(cursor, i, available, roaming, now);
      if ((this.service.shouldScanMedia(i)) && (this.service.hasMediaScanner()))
        this.service.scanDownloadedFile(cursor, i);
      long delay = this.service.getRestartDelay(i, now);
      if ((delay > 0L) && ((wait < 0L) || (delay < wait)))
        wait = delay;
      i++;
      more = cursor.moveToNext();
    }
    cursor.close();
    this.service.monitor.notifyCompleted();
    return wait;
  }
}
