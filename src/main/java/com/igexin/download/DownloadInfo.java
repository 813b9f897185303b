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
  public volatile int mControl;
  public volatile int mStatus;
  public int mNumFailed;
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
  public volatile boolean mHasActiveThread;
  public boolean mNotice;

  public DownloadInfo(int paramId, String paramUri, boolean paramNoIntegrity, String paramHint, String paramFileName, String paramMimeType, int paramDestination, int paramVisibility, int paramControl, int paramStatus, int paramNumFailed, int paramRetryAfter, int paramRedirectCount, long paramLastMod, long paramCreateMod, String paramExtras, String paramCookies, String paramUserAgent, String paramReferer, int paramTotalBytes, int paramCurrentBytes, String paramETag, String paramData1, String paramData2, String paramData3, String paramData4, String paramData5, String paramData6, String paramData7, String paramData8, String paramData9, long paramData10, int paramIsWebIcon, boolean paramMediaScanned)
  {
    this.mId = paramId;
    this.mUri = paramUri;
    this.mNoIntegrity = paramNoIntegrity;
    this.mHint = paramHint;
    this.mFileName = paramFileName;
    this.mMimeType = paramMimeType;
    this.mDestination = paramDestination;
    this.mVisibility = paramVisibility;
    this.mControl = paramControl;
    this.mStatus = paramStatus;
    this.mNumFailed = paramNumFailed;
    this.mRetryAfter = paramRetryAfter;
    this.mRedirectCount = paramRedirectCount;
    this.mLastMod = paramLastMod;
    this.mCreateMod = paramCreateMod;
    this.mExtras = paramExtras;
    this.mCookies = paramCookies;
    this.mUserAgent = paramUserAgent;
    this.mReferer = paramReferer;
    this.mTotalBytes = paramTotalBytes;
    this.mCurrentBytes = paramCurrentBytes;
    this.mETag = paramETag;
    this.mData1 = paramData1;
    this.mData2 = paramData2;
    this.mData3 = paramData3;
    this.mData4 = paramData4;
    this.mData5 = paramData5;
    this.mData6 = paramData6;
    this.mData7 = paramData7;
    this.mData8 = paramData8;
    this.mData9 = paramData9;
    this.mData10 = paramData10;
    this.mIsWebIcon = paramIsWebIcon;
    this.mMediaScanned = paramMediaScanned;
  }

  /**
   * When a failed download may run again: the server's Retry-After seconds after the last change,
   * else a delay of 0, 1, 3, 7, ... seconds as failures add up.
   */
  public long restartTime()
  {
    if (this.mRetryAfter > 0)
      return this.mLastMod + this.mRetryAfter * 1000L;
    return this.mLastMod + 1000L * ((1L << this.mNumFailed) - 1L);
  }

  public boolean canUseNetwork(boolean paramAvailable, boolean paramRoaming)
  {
    return (paramAvailable) && (!paramRoaming);
  }

  // A row left running (192) is also started, as when the service starts anew.
  public boolean isReadyToStart(long paramLong)
  {
    return (isReadyToRestart(paramLong)) || ((this.mControl != 1) && (this.mStatus == 192));
  }

  public boolean isReadyToRestart(long paramLong)
  {
    return (this.mControl != 1) && ((this.mStatus == 0) || (this.mStatus == 190) || ((this.mStatus == 193) && (restartTime() <= paramLong)));
  }

  public boolean hasCompletionNotification()
  {
    return (this.mVisibility == 1) && (Downloads.isStatusCompleted(this.mStatus));
  }
}
