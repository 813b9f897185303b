/*
 * Stores downloads in one SQLite table behind the ContentProvider calls, narrowing any call on a
 * row Uri to that row's _id. Insert, update and delete each notify observers of the table Uri
 * after writing, so observers hear of every write, progress updates from DownloadThread included.
 */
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
    // Version 1: onCreate builds the table on the first open of downloads.db, and onUpgrade does
    // nothing.
    this.helper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1)
    {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        // The method column holds a download's Retry-After seconds, as DownloadThread writes it.
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, no_integrity INTEGER, hint TEXT, _data TEXT, mimetype TEXT, destination INTEGER, visibility INTEGER, control INTEGER, status INTEGER, numfailed INTEGER, method INTEGER, lastmod INTEGER, createmod INTEGER, extras TEXT, cookiedata TEXT, useragent TEXT, referer TEXT, total_bytes INTEGER, current_bytes INTEGER, etag TEXT, data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT, data_5 TEXT, data_6 TEXT, data_7 TEXT, data_8 TEXT, data_9 TEXT, data_10 INTEGER, iswebicon INTEGER, scanned INTEGER)");
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
      }
    };
    return true;
  }

  // A row's Uri selects that row alone.
  private static String where(Uri uri, String selection)
  {
    // A Uri with more than one path segment, such as downloads/5, is a row Uri; the caller's
    // selection is then ignored.
    return uri.getPathSegments().size() > 1 ? "_id = ?" : selection;
  }

  private static String[] whereArgs(Uri uri, String[] selectionArgs)
  {
    // For downloads/5 this gives {"5"} for the _id = ? placeholder; the caller's arguments are
    // dropped with its selection.
    return uri.getPathSegments().size() > 1 ? new String[] { uri.getLastPathSegment() } : selectionArgs;
  }

  private void notifyChange()
  {
    // The table Uri even for a row write, so observers of the table hear of every change.
    getContext().getContentResolver().notifyChange(Downloads.CONTENT_URI, null);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    return this.helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
  }

  @Override
  public String getType(Uri uri)
  {
    // No MIME type is reported for any Uri.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    // The Uri passed in is not used; the new row's id is appended to the table Uri.
    long id = this.helper.getWritableDatabase().insert(TABLE, null, values);
    notifyChange();
    return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    // Returns the number of rows changed; observers are notified even when it is 0.
    int count = this.helper.getWritableDatabase().update(TABLE, values, where(uri, selection), whereArgs(uri, selectionArgs));
    notifyChange();
    return count;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int count = this.helper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
    notifyChange();
    return count;
  }
}
