// Host stand-in (Robolectric only): the phone's media provider as this app's era sees it (legacy
// storage, where an app names the file of a row in "_data"). Robolectric's own fake refuses "_data"
// in inserts; this one keeps the rows in an in-memory SQLite table, any column, and answers the
// images, video, audio, files and video-thumbnail URIs of the "media" authority.
// install() registers it in place of Robolectric's.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LegacyMediaProvider extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.buildContentProvider(LegacyMediaProvider.class).create(MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // The rows are kept only in an in-memory SQLite database and are gone with the provider,
        // whereas Android's media provider keeps them in a database file on the device.
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"files", "thumbnails"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " _display_name TEXT, title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
                    + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER,"
                    + " height INTEGER, orientation INTEGER, duration INTEGER, bucket_id TEXT,"
                    + " bucket_display_name TEXT, video_id INTEGER, kind INTEGER)");
        }
        return true;
    }

    /** Table, media type (0 = any) and row id (-1 = all) of a URI such as external/images/media/3. */
    private static Object[] target(Uri uri) {
        List<String> s = uri.getPathSegments();
        String kind = s.size() > 1 ? s.get(1) : "file";
        boolean thumbnails = s.size() > 2 && s.get(2).equals("thumbnails");
        int type = kind.equals("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : kind.equals("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : kind.equals("audio") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : 0;
        long id = -1;
        String last = s.isEmpty() ? "" : s.get(s.size() - 1);
        if (last.matches("\\d+")) {
            id = Long.parseLong(last);
        }
        return new Object[]{thumbnails ? "thumbnails" : "files", thumbnails ? 0 : type, id};
    }

    private static String where(Object[] t, String selection) {
        StringBuilder w = new StringBuilder("1");
        if (selection != null && !selection.isEmpty()) {
            w.append(" AND (").append(selection).append(')');
        }
        if ((Integer) t[1] != 0) {
            w.append(" AND media_type = ?");
        }
        if ((Long) t[2] >= 0) {
            w.append(" AND _id = ?");
        }
        return w.toString();
    }

    /** The caller's arguments, then the media type and the row id that where() adds. */
    private static String[] args(Object[] t, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        if ((Integer) t[1] != 0) {
            args.add(String.valueOf(t[1]));
        }
        if ((Long) t[2] >= 0) {
            args.add(String.valueOf(t[2]));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Object[] t = target(uri);
        Cursor cursor = db.query((String) t[0], projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Object[] t = target(uri);
        ContentValues row = new ContentValues(values);
        if ((Integer) t[1] != 0) {
            row.put("media_type", (Integer) t[1]);
        }
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            if (!row.containsKey("_display_name")) {
                row.put("_display_name", file.getName());
            }
            if (!row.containsKey("bucket_display_name") && file.getParentFile() != null) {
                row.put("bucket_display_name", file.getParentFile().getName());
                row.put("bucket_id", String.valueOf(file.getParent().toLowerCase().hashCode()));
            }
            if (!row.containsKey("_size")) {
                row.put("_size", file.length());
            }
        }
        if (!row.containsKey("date_added")) {
            row.put("date_added", System.currentTimeMillis() / 1000);
        }
        // The table's columns as they are now (a SELECT * compiled before an ALTER keeps the old ones).
        Cursor c = db.rawQuery("PRAGMA table_info(" + t[0] + ")", null);
        List<String> columns = new ArrayList<>();
        while (c.moveToNext()) {
            columns.add(c.getString(1));
        }
        c.close();
        for (String key : row.keySet()) {
            if (!columns.contains(key)) {
                db.execSQL("ALTER TABLE " + t[0] + " ADD COLUMN \"" + key + "\"");
            }
        }
        long id = db.insert((String) t[0], null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Object[] t = target(uri);
        int n = db.delete((String) t[0], where(t, selection), args(t, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object[] t = target(uri);
        int n = db.update((String) t[0], values, where(t, selection), args(t, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas Android's media provider answers with the MIME type of
        // the directory or item the URI names.
        return null;
    }
}
