/*
 * Posts a notification on a low-importance channel for each download of the service that needs
 * one, once per entry, keyed by the download's id.
 */
package com.igexin.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

/**
 * Posts the completion notifications of the service's downloads.
 */
final class DownloadMonitor
{
  private final DownloadService service;
  private final NotificationManager notificationManager;

  DownloadMonitor(DownloadService service)
  {
    this.service = service;
    this.notificationManager = ((NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE));
    // The builder below posts on this channel id, so it must exist first.
    this.notificationManager.createNotificationChannel(new NotificationChannel("download", "Downloads", NotificationManager.IMPORTANCE_LOW));
  }

  // Called by the scheduler after each pass: one notification for each download that asks for one.
  final void notifyCompleted()
  {
    for (int i = 0; i < this.service.downloadInfos.size(); i++)
    {
      DownloadInfo info = this.service.downloadInfos.get(i);
      // mNotice keeps a download from being notified again on later passes while its entry stays
      // in downloadInfos.
      if ((this.service.needsCompletionNotification(i)) && (!info.mNotice))
      {
        // The file's base name when known, else the whole Uri.
        String title = info.mFileName != null ? new File(info.mFileName).getName() : info.mUri;
        this.notificationManager.notify(info.mId, new Notification.Builder(this.service, "download").setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(title).build());
        info.mNotice = true;
      }
    }
  }
}
