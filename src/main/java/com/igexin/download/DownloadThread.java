/*
 * Runs one HTTP GET for a download and maps the outcome to the row's status: 200 copies the body
 * to a file, 503 and IOExceptions count a failure, and other response codes are stored as they
 * are. The copy loop watches the shared DownloadInfo for deletion or pause and writes
 * current_bytes to the row about every 500 ms at most. The run ends with one update of the row
 * carrying status, failure count, Retry-After, time and bytes.
 */
package com.igexin.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one DownloadInfo's Uri to its file, and writes the progress and the outcome to its row.
 */
final class DownloadThread extends Thread
{
  // After this many failures a download ends with an error status.
  private static final int MAX_FAILURES = 5;
  private final DownloadService service;
  private final DownloadInfo info;

  DownloadThread(DownloadService service, DownloadInfo info)
  {
    this.service = service;
    this.info = info;
  }

  @Override
  public void run()
  {
    Uri row = ContentUris.withAppendedId(Downloads.CONTENT_URI, this.info.mId);
    ContentValues values = new ContentValues();
    String fileName = this.info.mFileName;
    int numFailed = this.info.mNumFailed;
    // Stays 0 unless a 503 sends Retry-After, so the method column is reset on other outcomes.
    int retryAfter = 0;
    int bytes = 0;
    int status;
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL(this.info.mUri).openConnection();
      if (this.info.mCookies != null)
        connection.setRequestProperty("Cookie", this.info.mCookies);
      if (this.info.mUserAgent != null)
        connection.setRequestProperty("User-Agent", this.info.mUserAgent);
      if (this.info.mReferer != null)
        connection.setRequestProperty("Referer", this.info.mReferer);
      status = connection.getResponseCode();
      if (status == 503)
      {
        numFailed++;
        retryAfter = connection.getHeaderFieldInt("Retry-After", 0);
        // With MAX_FAILURES 5, failures 1 to 4 give 193, to be retried later, and the fifth gives
        // 503.
        status = numFailed < MAX_FAILURES ? 193 : 503;
      }
      else if (status == 200)
      {
        if (fileName == null)
        {
          String name = this.info.mHint != null ? this.info.mHint : Uri.parse(this.info.mUri).getLastPathSegment();
          // Only the last name part of the hint or Uri segment is used; destination 0 puts the
          // file in the app's files directory, any other value in its cache directory.
          fileName = new File(this.info.mDestination == 0 ? this.service.getFilesDir() : this.service.getCacheDir(), new File(name).getName()).getPath();
        }
        values.put("_data", fileName);
        // These values also go out with each progress update, not only the final one.
        values.put("mimetype", connection.getContentType());
        values.put("etag", connection.getHeaderField("ETag"));
        // -1 when the server sends no length, which later skips the size check.
        int length = connection.getContentLength();
        values.put("total_bytes", length);
        InputStream in = connection.getInputStream();
        OutputStream out = new FileOutputStream(fileName);
        try
        {
          byte[] buffer = new byte[8192];
          long written = 0L;
          int n;
          while ((n = in.read(buffer)) != -1)
          {
            // The row was deleted (490), or paused by control 1.
            if ((this.info.mStatus == 490) || (this.info.mControl == 1))
            {
              // Status 490 is kept; a pause becomes 193, which isReadyToRestart accepts once
              // restartTime has passed.
              status = this.info.mStatus == 490 ? 490 : 193;
              break;
            }
            out.write(buffer, 0, n);
            bytes += n;
            // written starts at 0, so the first buffer always writes progress.
            if (System.currentTimeMillis() - written > 500L)
            {
              written = System.currentTimeMillis();
              values.put("current_bytes", bytes);
              this.service.getContentResolver().update(row, values, null, null);
            }
          }
        }
        finally
        {
          out.close();
          in.close();
        }
        // A body cut short is a failure, unless the row asks for no integrity check.
        if ((status == 200) && (!this.info.mNoIntegrity) && (length >= 0) && (bytes != length))
          throw new IOException("got " + bytes + " of " + length + " bytes");
        if (status == 200)
          values.put("total_bytes", bytes);
      }
    }
    catch (IOException e)
    {
      numFailed++;
      // 495 after the fifth failure, 193 before it.
      status = numFailed < MAX_FAILURES ? 193 : 495;
    }
    finally
    {
      if (connection != null)
        connection.disconnect();
    }
    // Status 490 removes the file unless destination is 0.
    if ((status == 490) && (this.info.mDestination != 0))
      new File(fileName).delete();
    // Cleared before the final update, so the entry already shows no running thread when that
    // update's change notice goes out.
    this.info.mHasActiveThread = false;
    values.put("status", status);
    values.put("numfailed", numFailed);
    values.put("method", retryAfter);
    values.put("lastmod", System.currentTimeMillis());
    // On a pause or failure this records the bytes copied so far.
    values.put("current_bytes", bytes);
    this.service.getContentResolver().update(row, values, null, null);
  }
}
