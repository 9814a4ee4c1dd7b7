/*
 * Stand-in for the phone's own content providers (contacts, calendar, SMS, the browsers'
 * bookmarks, the alarm clock), which Robolectric does not have. One generic provider keeps each
 * table of its authority in a SQLite database in memory; a table and its columns are made as the
 * first rows bring them. The browser's table starts with its root folder at _id 1, as the phone's
 * browser keeps it.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class SystemProvider extends ContentProvider {
    /** The authorities the write jobs use. */
    public static final String[] AUTHORITIES = {"com.android.contacts", "com.android.calendar", "sms",
            "com.android.browser", "com.htc.android.alarmclock"};
    /** The browser whose bookmarks provider (com.android.browser) the bookmark writer looks for. */
    public static final String BROWSER_PACKAGE = "com.htc.sense.browser";

    private SQLiteDatabase mDb;

    /** Registers one provider for each authority and installs the browser, as the phone has them. */
    public static void install() {
        for (String authority : AUTHORITIES) {
            Robolectric.buildContentProvider(SystemProvider.class).create(authority);
        }
        ContentValues root = new ContentValues();
        root.put("_id", 1);
        root.put("title", "Bookmarks");
        root.putNull("url");
        root.put("folder", 1);
        root.putNull("parent");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.browser/bookmarks"), root);
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER_PACKAGE;
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    /** The table and, where the Uri names one, the row id; content://sms has its table in the authority. */
    private static List<String> path(Uri uri) {
        List<String> path = new ArrayList<String>(uri.getPathSegments());
        if (path.isEmpty() || path.get(0).matches("\\d+")) {
            path.add(0, uri.getAuthority());
        }
        return path;
    }

    private static String table(Uri uri) {
        return "\"" + path(uri).get(0) + "\"";
    }

    /** A Uri that ends in a row id selects that row. */
    private static String where(Uri uri, String selection) {
        List<String> segments = path(uri);
        if (segments.size() < 2) {
            return selection;
        }
        String id = "_id = " + Long.parseLong(segments.get(1));
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        List<String> columns = new ArrayList<String>();
        try (Cursor c = mDb.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                columns.add(c.getString(1).toLowerCase());
            }
        }
        for (String key : values.keySet()) {
            if (!columns.contains(key.toLowerCase())) {
                mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + key + "\"");
            }
        }
        long id = mDb.insert(table, "_id", values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            return mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        } catch (SQLiteException e) {
            // no such table or column: nothing stored yet
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            return mDb.update(table(uri), values, where(uri, selection), selectionArgs);
        } catch (SQLiteException e) {
            return 0;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            return mDb.delete(table(uri), where(uri, selection), selectionArgs);
        } catch (SQLiteException e) {
            return 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
