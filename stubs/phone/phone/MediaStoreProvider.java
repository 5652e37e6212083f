// Stand-in for the phone's media store, which Robolectric lacks: a ContentProvider for authority
// "media" on SQLite. Uris are content://media/<volume>/<audio|video>/media[/<id>]: the collection
// keeps audio and video apart, a row id at the end narrows to that row, and the caller's selection
// and arguments are used as given.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The table lives only in memory, so each provider instance starts empty and nothing is
        // kept between runs, unlike the phone's persistent media database.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, collection TEXT, _data TEXT,"
                + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER,"
                + " duration INTEGER, is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER,"
                + " is_music INTEGER)");
        return true;
    }

    private static boolean isRow(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        String where = isRow(uri) ? "collection = ? AND _id = ?" : "collection = ?";
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<>();
        args.add(uri.getPathSegments().get(1));
        if (isRow(uri)) args.add(uri.getLastPathSegment());
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("collection", uri.getPathSegments().get(1));
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // For a collection Uri this gives the mime_type of whichever row comes first, or null when
        // none exists, unlike Android's media provider, which returns a directory type for
        // collections.
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
