/*
 * Serves query, insert, delete and update from one in-memory table and ignores the uri argument,
 * so unlike the device media store, every collection URI shares the same rows.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's media store, which Robolectric does not have: a provider under the
 * authority "media" that keeps rows (_id, _data) in an in-memory SQLite table and answers query,
 * insert and delete with the caller's selection and arguments. Tests and the start command
 * register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("media", projection, selection, selectionArgs, null, null, sortOrder);
    }

    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("media", null, values));
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("media", selection, selectionArgs);
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("media", values, selection, selectionArgs);
    }

    public String getType(Uri uri) {
        return null;
    }
}
