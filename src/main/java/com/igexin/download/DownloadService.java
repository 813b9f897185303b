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

/**
 * Service that keeps DownloadInfo objects built from cursor rows in downloadInfos and starts one
 * worker thread for each download allowed to run.
 */
public class DownloadService extends Service
{
  static boolean sEnabled = false;
  private DownloadObserver observer;
  DownloadMonitor monitor;
  ArrayList downloadInfos;
  DownloadScheduler scheduler;
  boolean started;
  boolean paused;
  CharArrayBuffer cursorBuffer;
  CharArrayBuffer previousBuffer;
  Object mediaScanner;

  long getRestartDelay(int paramInt, long paramLong)
  {
    DownloadInfo localDownloadInfo = (DownloadInfo)this.downloadInfos.get(paramInt);
    long l;
    if (Downloads.isStatusCompleted(localDownloadInfo.mStatus))
      l = -1L;
    else if (localDownloadInfo.mStatus != 193)
      l = 0L;
    else if (localDownloadInfo.mNumFailed == 0)
      l = 0L;
    else
    {
      long l1 = localDownloadInfo.restartTime();
      if (l1 <= paramLong)
        l = 0L;
      else
        l = l1 - paramLong;
    }

    return l;
  }

  // Returns the old string when the column still holds the same characters, avoiding a new allocation.
  private String readStringColumn(String paramString, Cursor paramCursor, String paramString1)
  {
    int cursorLen = paramCursor.getColumnIndexOrThrow(paramString1);
    // A null old value always takes a fresh string from the cursor.
    if (paramString == null)
      paramString = paramCursor.getString(cursorLen);
    else
    {
      if (this.cursorBuffer == null)
        this.cursorBuffer = new CharArrayBuffer(128);
      paramCursor.copyStringToBuffer(cursorLen, this.cursorBuffer);
      int strLength = this.cursorBuffer.sizeCopied;
      // Different lengths always produce a new string. Equal lengths are compared character by
      // character from the end: "abc" against "abd" differs at the last index, so a new string is
      // built from the cursor buffer.
      if (strLength == paramString.length())
      {
        // previousBuffer is replaced only when it is smaller than needed, so it is reused across
        // columns.
        if ((this.previousBuffer == null) || (this.previousBuffer.sizeCopied < strLength))
          this.previousBuffer = new CharArrayBuffer(strLength);
        char[] arrayOfPreviousBuff = this.previousBuffer.data;
        char[] arrayOfCursorBuff = this.cursorBuffer.data;
        paramString.getChars(0, strLength, arrayOfPreviousBuff, 0);
        int i = strLength;
        while (true)
        {
          i--;
          if (i >= 0)
          {
            if (arrayOfPreviousBuff[i] == arrayOfCursorBuff[i])
              continue;
            paramString = new String(arrayOfCursorBuff, 0, strLength);
            break;
          }
          break;
        }
      }
      else
      {
        paramString = paramCursor.getString(cursorLen);
      }
    }

    return paramString;
  }

  /**
   * Called on every start command. started is set each time, but the scheduler thread is created
   * only once, under the service lock.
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
   * Inserts at paramInt so that later index-based calls such as update and remove refer to this
   * row.
   */
  final void addDownloadInfo(Cursor paramCursor, int paramInt, boolean paramBoolean1, boolean paramBoolean2, long paramLong)
  {
    int statusColumnIndex = paramCursor.getColumnIndexOrThrow("status");
    int failedColumnIndex = paramCursor.getColumnIndexOrThrow("numfailed");
    // The low 28 bits hold the retry delay, the high bits the redirect count.
    int methodInt = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("method"));

    // For example, a method value of 0x30000005 gives a retry delay of 5 and a redirect count of
    // 3.
    DownloadInfo localDownloadInfo =
            new DownloadInfo(paramCursor.getInt(paramCursor.getColumnIndexOrThrow("_id")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("uri")), paramCursor.getInt(paramCursor.getColumnIndexOrThrow("no_integrity")) == 1, paramCursor.getString(paramCursor.getColumnIndexOrThrow("hint")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("_data")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("mimetype")), paramCursor.getInt(paramCursor.getColumnIndexOrThrow("destination")), paramCursor.getInt(paramCursor.getColumnIndexOrThrow("visibility")), paramCursor.getInt(paramCursor.getColumnIndexOrThrow("control")), paramCursor.getInt(statusColumnIndex), paramCursor.getInt(failedColumnIndex), methodInt & 0xFFFFFFF, methodInt >> 28, paramCursor.getLong(paramCursor.getColumnIndexOrThrow("lastmod")), paramCursor.getLong(paramCursor.getColumnIndexOrThrow("createmod")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("extras")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("cookiedata")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("useragent")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("referer")), paramCursor.getInt(paramCursor.getColumnIndexOrThrow("total_bytes")), paramCursor.getInt(paramCursor.getColumnIndexOrThrow("current_bytes")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("etag")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_1")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_2")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_3")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_4")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_5")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_6")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_7")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_8")), paramCursor.getString(paramCursor.getColumnIndexOrThrow("data_9")), paramCursor.getLong(paramCursor.getColumnIndexOrThrow("data_10")), paramCursor.getInt(paramCursor.getColumnIndexOrThrow("iswebicon")),paramCursor.getInt(paramCursor.getColumnIndexOrThrow("scanned")) == 1);
    this.downloadInfos.add(paramInt, localDownloadInfo);
    // A download whose mData9 is "wifi" also needs NetworkState.isWifi(this) to return true.
    if ((localDownloadInfo.canUseNetwork(paramBoolean1, paramBoolean2)) && (((!"wifi".equals(localDownloadInfo.mData9)) || (NetworkState.isWifi(this)))) && (localDownloadInfo.isReadyToStart(paramLong)))
    {
      // When the count of status-192 rows has reached the limit, the download is marked 190
      // instead. The row is written only when its status actually changes.
      if (!canStartMoreDownloads(SdkDownLoader.maxRunning))
      {
        if (localDownloadInfo.mStatus != 190)
        {
          localDownloadInfo.mStatus = 190;
          ContentValues localContentValues3 = new ContentValues();
          localContentValues3.put("status", Integer.valueOf(localDownloadInfo.mStatus));
          getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, localDownloadInfo.mId), localContentValues3, null, null);
        }
      }
      else if (!localDownloadInfo.mHasActiveThread)
      {
        // Status 192 is written before the thread starts, so the next canStartMoreDownloads query
        // already counts this download.
        if (localDownloadInfo.mStatus != 192)
        {
          localDownloadInfo.mStatus = 192;
          ContentValues localContentValues2 = new ContentValues();
          localContentValues2.put("status", Integer.valueOf(localDownloadInfo.mStatus));
          getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, localDownloadInfo.mId), localContentValues2, null, null);
        }
        DownloadThread localDownloadTask = new DownloadThread(this, localDownloadInfo);
        // The flag is set before start, so a repeated add or update for this row does not launch a
        // second thread.
        localDownloadInfo.mHasActiveThread = true;
        localDownloadTask.start();
        localDownloadInfo.mNotice = false;
      }
    }
  }

  /**
   * Counts rows whose status is 192. With a limit of 3, three such rows give false. A null cursor
   * also gives false, so no new thread starts.
   */
  private boolean canStartMoreDownloads(int paramInt)
  {
    Cursor localCursor = getContentResolver().query(Downloads.CONTENT_URI, new String[] { "_id" }, "status == '192'", null, null);
    boolean bool;
    if (localCursor != null)
    {
      if (localCursor.getCount() < paramInt)
        bool = true;
      else
        bool = false;

      localCursor.close();
    }
    else
    {
      bool = false;
    }

    return bool;
  }

  boolean scanDownloadedFile(Cursor paramCursor, int paramInt)
  {
    DownloadInfo localDownloadInfo = (DownloadInfo)this.downloadInfos.get(paramInt);
    boolean bool;
    // The service lock is held for the whole reflective call, so scans do not overlap other
    // synchronized sections of the service.
    synchronized (this)
    {
      if (this.mediaScanner != null)
        try
        {
          // scanFile(String, String) is looked up by reflection on each call. Any failure,
          // including a missing method, returns false and leaves mMediaScanned unchanged.
          this.mediaScanner.getClass().getMethod("scanFile", new Class[] { String.class, String.class }).invoke(this.mediaScanner, new Object[] { localDownloadInfo.mFileName, localDownloadInfo.mMimeType });
          localDownloadInfo.mMediaScanned = true;
          // Without a cursor only the in-memory flag is set, and the "scanned" column keeps its
          // old value.
          if (paramCursor != null)
          {
            ContentValues localContentValues = new ContentValues();
            localContentValues.put("scanned", Integer.valueOf(1));
            getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, paramCursor.getLong(paramCursor.getColumnIndexOrThrow("_id"))), localContentValues, null, null);
          }
          bool = true;
        }
        catch (InvocationTargetException localInvocationTargetException)
        {
          bool = false;
        }
        catch (IllegalAccessException localIllegalAccessException)
        {
          bool = false;
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
          bool = false;
        }
        catch (NoSuchMethodException localNoSuchMethodException)
        {
          bool = false;
        }
        catch (SecurityException localSecurityException)
        {
          bool = false;
        }
        catch (Exception localException)
        {
          bool = false;
        }
      else
        bool = false;
    }
    return bool;
  }

  private boolean isMimeTypeScannable(String paramString)
  {
    return true;
  }

  final void removeDownloadInfo(int paramInt)
  {
    // A download at status 192 only has its status changed to 490 in memory, and its file stays on
    // disk. Any other entry with a non-zero destination and a file name loses its file, and a
    // failed delete is ignored.
    DownloadInfo localDownloadInfo = (DownloadInfo)this.downloadInfos.get(paramInt);
    if (localDownloadInfo.mStatus == 192)
      localDownloadInfo.mStatus = 490;
    else if ((localDownloadInfo.mDestination != 0) && (localDownloadInfo.mFileName != null))
      new File(localDownloadInfo.mFileName).delete();

    // The entry is removed in every case, which shifts all later indices down by one.
    this.downloadInfos.remove(paramInt);
  }

  /**
   * Refreshes the entry at paramInt in place, passing string columns through readStringColumn so
   * unchanged strings are kept. Unlike add, it checks isReadyToRestart and reads none of the
   * data_1 to data_10 columns, so mData9 keeps the value it had at creation.
   */
  final void updateDownloadInfo(Cursor paramCursor, int paramInt, boolean paramBoolean1, boolean paramBoolean2, long paramLong)
  {
    DownloadInfo localDownloadInfo = (DownloadInfo)this.downloadInfos.get(paramInt);
    int statusColumnIndex = paramCursor.getColumnIndexOrThrow("status");
    int failedColumnIndex = paramCursor.getColumnIndexOrThrow("numfailed");

    localDownloadInfo.mId = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("_id"));
    localDownloadInfo.mUri = readStringColumn(localDownloadInfo.mUri, paramCursor, "uri");
    localDownloadInfo.mNoIntegrity = (paramCursor.getInt(paramCursor.getColumnIndexOrThrow("no_integrity")) == 1);
    localDownloadInfo.mHint = readStringColumn(localDownloadInfo.mHint, paramCursor, "hint");
    localDownloadInfo.mFileName = readStringColumn(localDownloadInfo.mFileName, paramCursor, "_data");
    localDownloadInfo.mMimeType = readStringColumn(localDownloadInfo.mMimeType, paramCursor, "mimetype");
    localDownloadInfo.mDestination = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("destination"));
    localDownloadInfo.mVisibility = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("visibility"));

    // Only the control value is written under the entry's own lock; the other fields are assigned
    // without it.
    synchronized (localDownloadInfo)
    {
      localDownloadInfo.mControl = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("control"));
    }
    localDownloadInfo.mStatus = paramCursor.getInt(statusColumnIndex);
    localDownloadInfo.mNumFailed = paramCursor.getInt(failedColumnIndex);
    // The low 28 bits hold the retry delay, the high bits the redirect count.
    int methodInt = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("method"));
    localDownloadInfo.mRetryAfter = (methodInt & 0xFFFFFFF);
    localDownloadInfo.mRedirectCount = (methodInt >> 28);
    localDownloadInfo.mLastMod = paramCursor.getLong(paramCursor.getColumnIndexOrThrow("lastmod"));
    localDownloadInfo.mCreateMod = paramCursor.getLong(paramCursor.getColumnIndexOrThrow("createmod"));
    localDownloadInfo.mCookies = readStringColumn(localDownloadInfo.mCookies, paramCursor, "cookiedata");
    localDownloadInfo.mExtras = readStringColumn(localDownloadInfo.mExtras, paramCursor, "extras");
    localDownloadInfo.mUserAgent = readStringColumn(localDownloadInfo.mUserAgent, paramCursor, "useragent");
    localDownloadInfo.mReferer = readStringColumn(localDownloadInfo.mReferer, paramCursor, "referer");
    localDownloadInfo.mTotalBytes = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("total_bytes"));
    localDownloadInfo.mCurrentBytes = paramCursor.getInt(paramCursor.getColumnIndexOrThrow("current_bytes"));
    localDownloadInfo.mETag = readStringColumn(localDownloadInfo.mETag, paramCursor, "etag");

    if ((localDownloadInfo.canUseNetwork(paramBoolean1, paramBoolean2)) && (((!"wifi".equals(localDownloadInfo.mData9)) || (NetworkState.isWifi(this)))) && (localDownloadInfo.isReadyToRestart(paramLong)))
    {
      if (!canStartMoreDownloads(SdkDownLoader.maxRunning))
      {
        if (localDownloadInfo.mStatus != 190)
        {
          localDownloadInfo.mStatus = 190;
          ContentValues localContentValues = new ContentValues();
          localContentValues.put("status", Integer.valueOf(localDownloadInfo.mStatus));
          getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, localDownloadInfo.mId), localContentValues, null, null);
        }
      }
      else if (!localDownloadInfo.mHasActiveThread)
      {
        // Status 192 is written here even when it is already set, which costs one provider update
        // per restart.
        localDownloadInfo.mStatus = 192;
        ContentValues localContentValues2 = new ContentValues();
        localContentValues2.put("status", Integer.valueOf(localDownloadInfo.mStatus));
        getContentResolver().update(ContentUris.withAppendedId(Downloads.CONTENT_URI, localDownloadInfo.mId), localContentValues2, null, null);
        DownloadThread localDownloadTask = new DownloadThread(this, localDownloadInfo);
        localDownloadInfo.mHasActiveThread = true;
        localDownloadTask.start();
        localDownloadInfo.mNotice = false;
      }
    }
  }

  final boolean hasMediaScanner()
  {
    return this.mediaScanner != null;
  }

  final boolean needsCompletionNotification(int paramInt)
  {
    return ((DownloadInfo)this.downloadInfos.get(paramInt)).hasCompletionNotification();
  }

  final boolean shouldScanMedia(int paramInt)
  {
    DownloadInfo localDownloadInfo = (DownloadInfo)this.downloadInfos.get(paramInt);
    return (!localDownloadInfo.mMediaScanned) && (localDownloadInfo.mDestination == 0) && (Downloads.isStatusSuccess(localDownloadInfo.mStatus)) && (!isMimeTypeScannable(localDownloadInfo.mMimeType));
  }

  /**
   * The service is used only through start commands, so binding always throws.
   */
  @Override
  public IBinder onBind(Intent paramIntent)
  {
    throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The list is created through the hidden platform helper, looked up by reflection; a plain list
    // stands when that helper can't be reached.
    this.downloadInfos = new ArrayList();
    try
    {
      Class localClass = Class.forName("com.google.android.collect.Lists");
      Method localMethod = localClass.getMethod("newArrayList", new Class[0]);

      this.downloadInfos = ((ArrayList)localMethod.invoke(null, new Object[0]));
    }
    catch (InvocationTargetException localInvocationTargetException)
    {
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
    }
    catch (IllegalArgumentException localIllegalArgumentException)
    {
    }
    catch (NoSuchMethodException localNoSuchMethodException)
    {
    }
    catch (SecurityException localSecurityException)
    {
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
    }
    this.observer = new DownloadObserver(this);
    // The observer also receives changes to descendant URIs and is unregistered in onDestroy.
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

  /**
   * onStart runs for each start command, and startDownloadThread keeps that to a single scheduler
   * thread.
   */
  @Override
  public void onStart(Intent paramIntent, int paramInt)
  {
    super.onStart(paramIntent, paramInt);
    startDownloadThread();
  }
}
