/*
 * Holds one download's fields and decides from them when it may start or restart. Status and
 * control decide readiness: control 1 blocks every start, and status 193 waits for restartTime.
 * The volatile fields cross threads: DownloadThread reads mStatus and mControl while it copies,
 * and clears mHasActiveThread when it ends.
 */
package com.igexin.download;

/**
 * One row of the downloads table as the service keeps it, with the rules on when it may run.
 */
public class DownloadInfo
{
  public int mId;
  public String mUri;
  public boolean mNoIntegrity;
  public String mHint;
  public String mFileName;
  public String mMimeType;
  public int mDestination;
  public int mVisibility;
  /**
   * Volatile because a running DownloadThread checks it between buffer reads; control 1 pauses the
   * copy and blocks any start.
   */
  public volatile int mControl;
  /**
   * Read by a running DownloadThread at each buffer; 490 makes it stop the copy.
   */
  public volatile int mStatus;
  public int mNumFailed;
  /**
   * Seconds from the server's Retry-After header, which DownloadThread stores in the method
   * column; 0 or less falls back to the doubling delay.
   */
  public int mRetryAfter;
  public int mRedirectCount;
  public long mLastMod;
  public long mCreateMod;
  public String mExtras;
  public String mCookies;
  public String mUserAgent;
  public String mReferer;
  public int mTotalBytes;
  public int mCurrentBytes;
  public String mETag;
  public String mData1, mData2, mData3, mData4, mData5, mData6, mData7, mData8, mData9;
  public long mData10;
  public int mIsWebIcon;
  public boolean mMediaScanned;
  /**
   * Cleared by DownloadThread just before it writes its final row update.
   */
  public volatile boolean mHasActiveThread;
  public boolean mNotice;

  public DownloadInfo(int id, String uri, boolean noIntegrity, String hint, String fileName, String mimeType, int destination, int visibility, int control, int status, int numFailed, int retryAfter, int redirectCount, long lastMod, long createMod, String extras, String cookies, String userAgent, String referer, int totalBytes, int currentBytes, String etag, String data1, String data2, String data3, String data4, String data5, String data6, String data7, String data8, String data9, long data10, int isWebIcon, boolean mediaScanned)
  {
    this.mId = id;
    this.mUri = uri;
    this.mNoIntegrity = noIntegrity;
    this.mHint = hint;
    this.mFileName = fileName;
    this.mMimeType = mimeType;
    this.mDestination = destination;
    this.mVisibility = visibility;
    this.mControl = control;
    this.mStatus = status;
    this.mNumFailed = numFailed;
    this.mRetryAfter = retryAfter;
    this.mRedirectCount = redirectCount;
    this.mLastMod = lastMod;
    this.mCreateMod = createMod;
    this.mExtras = extras;
    this.mCookies = cookies;
    this.mUserAgent = userAgent;
    this.mReferer = referer;
    this.mTotalBytes = totalBytes;
    this.mCurrentBytes = currentBytes;
    this.mETag = etag;
    this.mData1 = data1;
    this.mData2 = data2;
    this.mData3 = data3;
    this.mData4 = data4;
    this.mData5 = data5;
    this.mData6 = data6;
    this.mData7 = data7;
    this.mData8 = data8;
    this.mData9 = data9;
    this.mData10 = data10;
    this.mIsWebIcon = isWebIcon;
    this.mMediaScanned = mediaScanned;
  }

  /**
   * When a failed download may run again: the server's Retry-After seconds after the last change,
   * else a delay of 0, 1, 3, 7, ... seconds as failures add up.
   */
  public long restartTime()
  {
    if (this.mRetryAfter > 0)
      return this.mLastMod + this.mRetryAfter * 1000L;
    // With 3 failures: 1000 * (8 - 1) = 7000 ms after mLastMod; the shift is done on a long.
    return this.mLastMod + 1000L * ((1L << this.mNumFailed) - 1L);
  }

  /**
   * Roaming alone blocks the network even when it is available.
   */
  public boolean canUseNetwork(boolean available, boolean roaming)
  {
    return (available) && (!roaming);
  }

  // A row left running (192) is also started, as when the service starts anew.
  public boolean isReadyToStart(long now)
  {
    return (isReadyToRestart(now)) || ((this.mControl != 1) && (this.mStatus == 192));
  }

  public boolean isReadyToRestart(long now)
  {
    // Status 0 and 190 start at once; 193 waits for restartTime, e.g. lastMod 10000 with 2
    // failures gives 13000, so now 12999 is not ready.
    return (this.mControl != 1) && ((this.mStatus == 0) || (this.mStatus == 190) || ((this.mStatus == 193) && (restartTime() <= now)));
  }

  public boolean hasCompletionNotification()
  {
    // Only visibility 1 asks for a notice, and only once the status counts as completed, success
    // (2xx) or failure (4xx, 5xx).
    return (this.mVisibility == 1) && (Downloads.isStatusCompleted(this.mStatus));
  }
}
