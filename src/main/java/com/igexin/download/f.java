package com.igexin.download;

import android.database.Cursor;

/**
 * The scheduler: while the service is started, makes a pass that keeps downloadInfos in step with
 * the rows of the downloads table, and waits for the earliest restart when one is due later.
 */
final class f extends Thread
{
  private final DownloadService a;

  f(DownloadService paramDownloadService)
  {
    super("DownloadScheduler");
    this.a = paramDownloadService;
  }

  @Override
  public void run()
  {
    long l = -1L;
    while (true)
    {
      synchronized (this.a)
      {
        // A restart to come is waited for in short steps, so that a change meanwhile is taken soon.
        if ((!this.a.started) && (l > 0L))
          try
          {
            this.a.wait(Math.min(l, 500L));
          }
          catch (InterruptedException localInterruptedException)
          {
            l = 0L;
          }
        if ((!this.a.started) && (l <= 0L))
        {
          this.a.scheduler = null;
          return;
        }
        this.a.started = false;
      }
      l = pass();
    }
  }

  // Returns the time until the earliest restart, or -1 when none is waited for.
  private long pass()
  {
    long now = System.currentTimeMillis();
    boolean available = h.a(this.a);
    boolean roaming = h.c(this.a);
    long wait = -1L;
    Cursor localCursor = this.a.getContentResolver().query(Downloads.a, null, null, null, "_id");
    if (localCursor == null)
      return wait;
    int idColumn = localCursor.getColumnIndexOrThrow("_id");
    boolean more = localCursor.moveToFirst();
    int i = 0;
    // Rows and entries are both in _id order: an entry whose row is gone is removed, and a row
    // with no entry is added in its place.
    while ((more) || (i < this.a.downloadInfos.size()))
    {
      int id = more ? localCursor.getInt(idColumn) : Integer.MAX_VALUE;
      int known = i < this.a.downloadInfos.size() ? ((DownloadInfo)this.a.downloadInfos.get(i)).mId : Integer.MAX_VALUE;
      if (known < id)
      {
        this.a.removeDownloadInfo(i);
        continue;
      }
      if (known == id)
        this.a.updateDownloadInfo(localCursor, i, available, roaming, now);
      else
        this.a.addDownloadInfo(localCursor, i, available, roaming, now);
      if ((this.a.shouldScanMedia(i)) && (this.a.hasMediaScanner()))
        this.a.scanDownloadedFile(localCursor, i);
      long delay = this.a.getRestartDelay(i, now);
      if ((delay > 0L) && ((wait < 0L) || (delay < wait)))
        wait = delay;
      i++;
      more = localCursor.moveToNext();
    }
    localCursor.close();
    this.a.monitor.a();
    return wait;
  }
}
