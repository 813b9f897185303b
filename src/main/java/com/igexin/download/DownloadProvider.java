package com.igexin.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the downloads table at Downloads.CONTENT_URI, and one row at Downloads.CONTENT_URI/<id>. Each write tells the
 * observers of Downloads.CONTENT_URI.
 */
public class DownloadProvider extends ContentProvider
{
  private static final String TABLE = "downloads";
  private SQLiteOpenHelper helper;

  @Override
  public boolean onCreate()
  {
    this.helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1)
    {
      @Override
      public void onCreate(SQLiteDatabase paramSQLiteDatabase)
      {
        paramSQLiteDatabase.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, no_integrity INTEGER, hint TEXT, _data TEXT, mimetype TEXT, destination INTEGER, visibility INTEGER, control INTEGER, status INTEGER, numfailed INTEGER, method INTEGER, lastmod INTEGER, createmod INTEGER, extras TEXT, cookiedata TEXT, useragent TEXT, referer TEXT, total_bytes INTEGER, current_bytes INTEGER, etag TEXT, data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT, data_5 TEXT, data_6 TEXT, data_7 TEXT, data_8 TEXT, data_9 TEXT, data_10 INTEGER, iswebicon INTEGER, scanned INTEGER)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
      {
      }
    };
    return true;
  }

  // A row's Uri selects that row alone.
  private static String where(Uri paramUri, String paramString)
  {
    return paramUri.getPathSegments().size() > 1 ? "_id = ?" : paramString;
  }

  private static String[] whereArgs(Uri paramUri, String[] paramArrayOfString)
  {
    return paramUri.getPathSegments().size() > 1 ? new String[] { paramUri.getLastPathSegment() } : paramArrayOfString;
  }

  private void notifyChange()
  {
    getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
  }

  @Override
  public Cursor query(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
  {
    return this.helper.getReadableDatabase().query(TABLE, paramArrayOfString1, where(paramUri, paramString1), whereArgs(paramUri, paramArrayOfString2), null, null, paramString2);
  }

  @Override
  public String getType(Uri paramUri)
  {
    return null;
  }

  @Override
  public Uri insert(Uri paramUri, ContentValues paramContentValues)
  {
    long l = this.helper.getWritableDatabase().insert(TABLE, null, paramContentValues);
    notifyChange();
    return ContentUris.withAppendedId(Downloads.CONTENT_URI, l);
  }

  @Override
  public int update(Uri paramUri, ContentValues paramContentValues, String paramString, String[] paramArrayOfString)
  {
    int i = this.helper.getWritableDatabase().update(TABLE, paramContentValues, where(paramUri, paramString), whereArgs(paramUri, paramArrayOfString));
    notifyChange();
    return i;
  }

  @Override
  public int delete(Uri paramUri, String paramString, String[] paramArrayOfString)
  {
    int i = this.helper.getWritableDatabase().delete(TABLE, where(paramUri, paramString), whereArgs(paramUri, paramArrayOfString));
    notifyChange();
    return i;
  }
}
