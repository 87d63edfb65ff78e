// Stand-in for the phone's contacts provider (authority com.android.contacts), for tests and the start
// command, which register it with Robolectric: phone rows in an in-memory SQLite table, served at
// content://com.android.contacts/data/phones (query, insert, delete).
package stubphone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
    public static final Uri PHONES = Uri.parse("content://com.android.contacts/data/phones");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " data1 TEXT, sort_key TEXT)");
        return true;
    }

    private static void check(Uri uri) {
        if (!PHONES.getPath().equals(uri.getPath())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        check(uri);
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    /** display_name and data1 (the number); sort_key defaults to the name, as the phone's provider does. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("sort_key")) {
            row.put("sort_key", row.getAsString("display_name"));
        }
        return ContentUris.withAppendedId(PHONES, db.insert("phones", null, row));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        return db.delete("phones", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        return db.update("phones", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/phone_v2";
    }
}
