package com.igexin.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

/**
 * Posts the completion notifications of the service's downloads.
 */
final class e
{
  private final DownloadService a;
  private final NotificationManager b;

  e(DownloadService paramDownloadService)
  {
    this.a = paramDownloadService;
    this.b = ((NotificationManager)paramDownloadService.getSystemService(Context.NOTIFICATION_SERVICE));
    this.b.createNotificationChannel(new NotificationChannel("download", "Downloads", NotificationManager.IMPORTANCE_LOW));
  }

  // Called by the scheduler after each pass: one notification for each download that asks for one.
  final void a()
  {
    for (int i = 0; i < this.a.downloadInfos.size(); i++)
    {
      DownloadInfo localDownloadInfo = (DownloadInfo)this.a.downloadInfos.get(i);
      if ((this.a.needsCompletionNotification(i)) && (!localDownloadInfo.mNotice))
      {
        String title = localDownloadInfo.mFileName != null ? new File(localDownloadInfo.mFileName).getName() : localDownloadInfo.mUri;
        this.b.notify(localDownloadInfo.mId, new Notification.Builder(this.a, "download").setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(title).build());
        localDownloadInfo.mNotice = true;
      }
    }
  }
}
