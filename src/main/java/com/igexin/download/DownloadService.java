/*
 * Runs the download manager as a started Android service that keeps an in-memory list of
 * DownloadInfo mirroring rows under Downloads.CONTENT_URI. onCreate registers a DownloadObserver
 * on that URI, and onStart starts one DownloadScheduler thread through startDownloadThread. The
 * list is kept in step by index through addDownloadInfo, updateDownloadInfo and
 * removeDownloadInfo. Add and update decide whether a row may run by checking the network, an
 * optional wifi requirement, readiness and how many rows have status 192 against
 * SdkDownLoader.maxRunning. A row that may run is written back as 192 and given a DownloadThread;
 * one over the limit is written back as 190.
 */
package com.igexin.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.IBinder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class DownloadService extends Service
{
  static boolean sEnabled = false;
  private DownloadObserver observer;
  DownloadMonitor monitor;
  ArrayList<DownloadInfo> downloadInfos;
  DownloadScheduler scheduler;
  /**
   * Set under the service lock in startDownloadThread.
   */
  boolean started;
  boolean paused;
  /**
   * Scratch buffers reused across readStringColumn calls, so one string can be compared without
   * reading a new one from the cursor.
   */
  CharArrayBuffer cursorBuffer;
  CharArrayBuffer previousBuffer;
  /**
   * Set to null in onCreate; when non-null it is driven by reflection in scanDownloadedFile.
   */
  Object mediaScanner;

  /**
   * Returns -1 for a completed row, 0 for any status other than 193 or for a row with no failures,
   * and otherwise the time left until restartTime. For example, restartTime = now + 5000 gives
   * 5000, and a past restartTime gives 0.
   */
  long getRestartDelay(int index, long now)
  {
    DownloadInfo info = this.downloadInfos.get(index);
    long delay;
    if (Downloads.isStatusCompleted(info.mStatus))
      delay = -1L;
    else if (info.mStatus != 193)
      delay = 0L;
    else if (info.mNumFailed == 0)
      delay = 0L;
    else
    {
      long restartTime = info.restartTime();
      if (restartTime <= now)
        delay = 0L;
      else
        delay = restartTime - now;
    }

    return delay;
  }

  // Returns the old string when the column still holds the same characters, avoiding a new allocation.
  private String readStringColumn(String value, Cursor cursor, String column)
  {
    // A null old value is read fresh. Otherwise the column is copied into cursorBuffer; a length
    // mismatch reads a fresh string, and an equal length compares characters from the end
    // backwards. For example, old "abc" against column "abd" differs at index 2, so a new String
    // is built from the buffer.
    int columnIndex = cursor.getColumnIndexOrThrow(column);
    if (value == null)
      value = cursor.getString(columnIndex);
    else
    {
      if (this.cursorBuffer == null)
        this.cursorBuffer = new CharArrayBuffer(128);
      cursor.copyStringToBuffer(columnIndex, this.cursorBuffer);
      int strLength = this.cursorBuffer.sizeCopied;
      if (strLength == value.length())
      {
        // previousBuffer only grows, and is replaced when it is smaller than the current string.
        if ((this.previousBuffer == null) || (this.previousBuffer.sizeCopied < strLength))
          this.previousBuffer = new CharArrayBuffer(strLength);
        char[] arrayOfPreviousBuff = this.previousBuffer.data;
        char[] arrayOfCursorBuff = this.cursorBuffer.data;
        value.getChars(0, strLength, arrayOfPreviousBuff, 0);
        int i = strLength;
        while (true)
        {
          i--;
          if (i >= 0)
          {
            if (arrayOfPreviousBuff[i] == arrayOfCursorBuff[i])
              continue;
            value = new String(arrayOfCursorBuff, 0, strLength);
            break;
          }
          break;
        }
      }
      else
      {
        value = cursor.getString(columnIndex);
      }
    }

    return value;
  }

  /**
   * The scheduler is created and started once; later calls only set started again.
   */
  final void startDownloadThread()
  {
    synchronized (this)
    {
      this.started = true;
      if (this.scheduler == null)
      {
        this.scheduler = new DownloadScheduler(this);
        this.scheduler.start();
      }
    }
  }

  /**
   * Inserts at index so that later index-based calls such as update and remove refer to this
   * row.
   */
  final void addDownloadInfo(Cursor cursor, int index, boolean networkAvailable, boolean roaming, long now)
  {
    int statusColumnIndex = cursor.getColumnIndexOrThrow("status");
    int failedColumnIndex = cursor.getColumnIndexOrThrow("numfailed");
    // The low 28 bits hold the retry delay, the high bits the redirect count.
    int methodInt = cursor.getInt(cursor.getColumnIndexOrThrow("method"));

    // The method column is unpacked here; for example 0x20000064 gives a retry value of 100 and a
    // redirect count of 2.
    DownloadInfo info =
            new DownloadInfo(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), cursor.getString(cursor.getColumnIndexOrThrow("uri")), cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1, cursor.getString(cursor.getColumnIndexOrThrow("hint")), cursor.getString(cursor.getColumnIndexOrThrow("_data")), cursor.getString(cursor.getColumnIndexOrThrow("mimetype")), cursor.getInt(cursor.getColumnIndexOrThrow("destination")), cursor.getInt(cursor.getColumnIndexOrThrow("visibility")), cursor.getInt(cursor.getColumnIndexOrThrow("control")), cursor.getInt(statusColumnIndex), cursor.getInt(failedColumnIndex), methodInt & 0xFFFFFFF, methodInt >> 28, cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")), cursor.getLong(cursor.getColumnIndexOrThrow("createmod")), cursor.getString(cursor.getColumnIndexOrThrow("extras")), cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")), cursor.getString(cursor.getColumnIndexOrThrow("useragent")), cursor.getString(cursor.getColumnIndexOrThrow("referer")), cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")), cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")), cursor.getString(cursor.getColumnIndexOrThrow("etag")), cursor.getString(cursor.getColumnIndexOrThrow("data_1")), cursor.getString(cursor.getColumnIndexOrThrow("data_2")), cursor.getString(cursor.getColumnIndexOrThrow("data_3")), cursor.getString(cursor.getColumnIndexOrThrow("data_4")), cursor.getString(cursor.getColumnIndexOrThrow("data_5")), cursor.getString(cursor.getColumnIndexOrThrow("data_6")), cursor.getString(cursor.getColumnIndexOrThrow("data_7")), cursor.getString(cursor.getColumnIndexOrThrow("data_8")), cursor.getString(cursor.getColumnIndexOrThrow("data_9")), cursor.getLong(cursor.getColumnIndexOrThrow("data_10")), cursor.getInt(cursor.getColumnIndexOrThrow("iswebicon")),cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1);
    this.downloadInfos.add(index, info);
    // A download whose mData9 is "wifi" also needs NetworkState.isWifi(this) to return true.
    if ((info.canUseNetwork(networkAvailable, roaming)) && (((!"wifi".equals(info.mData9)) || (NetworkState.isWifi(this)))) && (info.isReadyToStart(now)))
    {
      // A null query result or maxRunning rows already at 192 holds this row at 190 with no
      // thread. The provider update is skipped when the row is already 190.
      if (!canStartMoreDownloads(SdkDownLoader.maxRunning))
      {
        if (info.mStatus != 190)
        {
          info.mStatus = 190;
          ContentValues values = new ContentValues();
          values.put("status", info.mStatus);
          getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), values, null, null);
        }
      }
      else if (!info.mHasActiveThread)
      {
        if (info.mStatus != 192)
        {
          // The status is written to the provider before the thread starts, so the next
          // canStartMoreDownloads count includes this row.
          info.mStatus = 192;
          ContentValues values = new ContentValues();
          values.put("status", info.mStatus);
          getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), values, null, null);
        }
        DownloadThread thread = new DownloadThread(this, info);
        // Set before the thread starts, so a later add or update for this entry sees the flag and
        // does not start a second thread.
        info.mHasActiveThread = true;
        thread.start();
        info.mNotice = false;
      }
    }
  }

  /**
   * Counts provider rows with status 192. A null cursor yields false, and a limit of 0 or less
   * always yields false.
   */
  private boolean canStartMoreDownloads(int limit)
  {
    Cursor cursor = getContentResolver().query(Downloads.CONTENT_URI, new String[] { "_id" }, "status == '192'", null, null);
    boolean canStart;
    if (cursor != null)
    {
      if (cursor.getCount() < limit)
        canStart = true;
      else
        canStart = false;

      cursor.close();
    }
    else
    {
      canStart = false;
    }

    return canStart;
  }

  /**
   * Calls scanFile(path, mimeType) on mediaScanner by reflection, then marks the entry and, when a
   * cursor is given, sets scanned=1 on the row for that cursor's _id. A null scanner or any
   * exception returns false.
   */
  boolean scanDownloadedFile(Cursor cursor, int index)
  {
    DownloadInfo info = this.downloadInfos.get(index);
    boolean scanned;
    synchronized (this)
    {
      if (this.mediaScanner != null)
        try
        {
          this.mediaScanner.getClass().getMethod("scanFile", String.class, String.class).invoke(this.mediaScanner, info.mFileName, info.mMimeType);
          info.mMediaScanned = true;
          if (cursor != null)
          {
            ContentValues values = new ContentValues();
            values.put("scanned", 1);
            getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, cursor.getLong(cursor.getColumnIndexOrThrow("_id"))), values, null, null);
          }
          scanned = true;
        }
        catch (Exception e)
        {
          scanned = false;
        }
      else
        scanned = false;
    }
    return scanned;
  }

  private boolean isMimeTypeScannable(String mimeType)
  {
    return true;
  }

  /**
   * A running row (192) is only marked 490 in memory and keeps its file. Otherwise a row with a
   * non-zero destination and a file name has its file deleted. Removing the entry shifts every
   * later index down by one.
   */
  final void removeDownloadInfo(int index)
  {
    DownloadInfo info = this.downloadInfos.get(index);
    if (info.mStatus == 192)
      info.mStatus = 490;
    else if ((info.mDestination != 0) && (info.mFileName != null))
      new File(info.mFileName).delete();

    this.downloadInfos.remove(index);
  }

  /**
   * Refreshes the entry at index in place, passing string columns through readStringColumn so
   * unchanged strings are kept. Unlike add, it checks isReadyToRestart and reads none of the
   * data_1 to data_10 columns, so mData9 keeps the value it had at creation.
   */
  final void updateDownloadInfo(Cursor cursor, int index, boolean networkAvailable, boolean roaming, long now)
  {
    DownloadInfo info = this.downloadInfos.get(index);
    int statusColumnIndex = cursor.getColumnIndexOrThrow("status");
    int failedColumnIndex = cursor.getColumnIndexOrThrow("numfailed");

    info.mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    info.mUri = readStringColumn(info.mUri, cursor, "uri");
    info.mNoIntegrity = (cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1);
    info.mHint = readStringColumn(info.mHint, cursor, "hint");
    info.mFileName = readStringColumn(info.mFileName, cursor, "_data");
    info.mMimeType = readStringColumn(info.mMimeType, cursor, "mimetype");
    info.mDestination = cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
    info.mVisibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));

    synchronized (info)
    {
      // The only field written while holding the info's own monitor.
      info.mControl = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
    }
    info.mStatus = cursor.getInt(statusColumnIndex);
    info.mNumFailed = cursor.getInt(failedColumnIndex);
    // The low 28 bits hold the retry delay, the high bits the redirect count.
    int methodInt = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
    info.mRetryAfter = (methodInt & 0xFFFFFFF);
    info.mRedirectCount = (methodInt >> 28);
    info.mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
    info.mCreateMod = cursor.getLong(cursor.getColumnIndexOrThrow("createmod"));
    info.mCookies = readStringColumn(info.mCookies, cursor, "cookiedata");
    info.mExtras = readStringColumn(info.mExtras, cursor, "extras");
    info.mUserAgent = readStringColumn(info.mUserAgent, cursor, "useragent");
    info.mReferer = readStringColumn(info.mReferer, cursor, "referer");
    info.mTotalBytes = cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes"));
    info.mCurrentBytes = cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes"));
    info.mETag = readStringColumn(info.mETag, cursor, "etag");

    // Uses the same gate as addDownloadInfo, except that readiness comes from isReadyToRestart.
    if ((info.canUseNetwork(networkAvailable, roaming)) && (((!"wifi".equals(info.mData9)) || (NetworkState.isWifi(this)))) && (info.isReadyToRestart(now)))
    {
      if (!canStartMoreDownloads(SdkDownLoader.maxRunning))
      {
        if (info.mStatus != 190)
        {
          info.mStatus = 190;
          ContentValues values = new ContentValues();
          values.put("status", info.mStatus);
          getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), values, null, null);
        }
      }
      else if (!info.mHasActiveThread)
      {
        // Unlike addDownloadInfo, status 192 is written even when the row already has it.
        info.mStatus = 192;
        ContentValues values = new ContentValues();
        values.put("status", info.mStatus);
        getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, info.mId), values, null, null);
        DownloadThread thread = new DownloadThread(this, info);
        info.mHasActiveThread = true;
        thread.start();
        info.mNotice = false;
      }
    }
  }

  final boolean hasMediaScanner()
  {
    return this.mediaScanner != null;
  }

  final boolean needsCompletionNotification(int index)
  {
    return this.downloadInfos.get(index).hasCompletionNotification();
  }

  final boolean shouldScanMedia(int index)
  {
    DownloadInfo info = this.downloadInfos.get(index);
    // Because isMimeTypeScannable returns true for every type, the last term is false, so this
    // returns false for every row.
    return (!info.mMediaScanned) && (info.mDestination == 0) && (Downloads.isStatusSuccess(info.mStatus)) && (!isMimeTypeScannable(info.mMimeType));
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // The service works only as a started service; any attempt to bind throws.
    throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The list is created through the hidden platform helper, looked up by reflection; a plain list
    // stands when that helper can't be reached.
    this.downloadInfos = new ArrayList<>();
    try
    {
      Class listsClass = Class.forName("com.google.android.collect.Lists");
      Method newArrayList = listsClass.getMethod("newArrayList");

      this.downloadInfos = ((ArrayList)newArrayList.invoke(null));
    }
    catch (InvocationTargetException e)
    {
    }
    catch (IllegalAccessException e)
    {
    }
    catch (IllegalArgumentException e)
    {
    }
    catch (NoSuchMethodException e)
    {
    }
    catch (SecurityException e)
    {
    }
    catch (ClassNotFoundException e)
    {
    }
    // Registered with notifyForDescendants true, so changes to single rows under CONTENT_URI also
    // reach the observer. It is unregistered in onDestroy.
    this.observer = new DownloadObserver(this);
    getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, this.observer);

    this.mediaScanner = null;
    this.paused = false;
    this.monitor = new DownloadMonitor(this);
  }

  @Override
  public void onDestroy()
  {
    getContentResolver().unregisterContentObserver(this.observer);
    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId)
  {
    super.onStart(intent, startId);
    // Every start request goes through startDownloadThread, which starts a scheduler only when
    // none exists yet.
    startDownloadThread();
  }
}
