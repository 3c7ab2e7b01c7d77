// Stands in for the device's MediaStore provider (authority "media"): images, video and audio
// under external storage, indexed from disk into an in-memory SQLite table at each query; an
// image's orientation is the turn its EXIF orientation tag asks for.
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] KINDS = {"images", "video", "audio"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < KINDS.length; i++) {
            // Only the external volume's images, video and audio media tables are matched, whereas
            // the platform provider also serves the internal volume, the files table, thumbnails
            // and more.
            MATCHER.addURI("media", "external/" + KINDS[i] + "/media", i * 2);
            MATCHER.addURI("media", "external/" + KINDS[i] + "/media/#", i * 2 + 1);
        }
    }

    private SQLiteDatabase db;
    private final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String kind : KINDS) {
            db.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE,"
                    + " _display_name TEXT, title TEXT, _size INTEGER, date_added INTEGER,"
                    + " datetaken INTEGER, date_modified INTEGER, mime_type TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, width INTEGER, height INTEGER,"
                    + " orientation INTEGER, duration INTEGER)");
        }
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        String kind = KINDS[match / 2];
        // The table is brought in line with a walk of external storage at every query, so new
        // files show at once. The platform provider fills it from media scanning instead.
        index(kind, true);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(kind);
        if (match % 2 == 1) {
            qb.appendWhere("_id=" + Long.parseLong(uri.getLastPathSegment()));
        }
        return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String kind = KINDS[match / 2];
        // Rows whose file the app removed just before are kept here, so they still count.
        index(kind, false);
        String where = selection;
        if (match % 2 == 1) {
            String byId = "_id=" + Long.parseLong(uri.getLastPathSegment());
            where = selection == null ? byId : byId + " AND (" + selection + ")";
        }
        try (Cursor c = db.query(kind, new String[] {"_data"}, where, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete(kind, where, selectionArgs);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = itemColumn(uri, "_data");
        if (path == null) {
            throw new FileNotFoundException("no media row for " + uri);
        }
        // The file is always opened read-only, whatever mode asks for, whereas the platform
        // provider also opens media for writing.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public synchronized String getType(Uri uri) {
        // A collection uri gives null here, whereas the platform provider returns that
        // collection's directory content type.
        return MATCHER.match(uri) % 2 == 1 ? itemColumn(uri, "mime_type") : null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert and update always throw here, whereas the platform provider accepts both.
        throw new UnsupportedOperationException("insert is not supported: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported: " + uri);
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("unknown media uri " + uri);
        }
        return match;
    }

    private String itemColumn(Uri uri, String column) {
        int match = MATCHER.match(uri);
        if (match < 0 || match % 2 == 0) {
            return null;
        }
        String kind = KINDS[match / 2];
        index(kind, true);
        try (Cursor c = db.query(kind, new String[] {column}, "_id=?",
                new String[] {uri.getLastPathSegment()}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Brings the kind's table in line with the files on disk; dropMissing removes gone files' rows. */
    private void index(String kind, boolean dropMissing) {
        List<File> files = new ArrayList<>();
        walk(Environment.getExternalStorageDirectory(), kind, files);
        Set<String> onDisk = new HashSet<>();
        for (File f : files) {
            String path = f.getAbsolutePath();
            onDisk.add(path);
            try (Cursor c = db.query(kind, new String[] {"_size", "datetaken"}, "_data=?",
                    new String[] {path}, null, null, null)) {
                if (c.moveToFirst() && c.getLong(0) == f.length() && c.getLong(1) == f.lastModified()) {
                    continue;
                }
            }
            db.replace(kind, null, row(kind, f));
        }
        if (dropMissing) {
            List<String> gone = new ArrayList<>();
            try (Cursor c = db.query(kind, new String[] {"_data"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    if (!onDisk.contains(c.getString(0))) {
                        gone.add(c.getString(0));
                    }
                }
            }
            for (String path : gone) {
                db.delete(kind, "_data=?", new String[] {path});
            }
        }
    }

    private ContentValues row(String kind, File f) {
        String path = f.getAbsolutePath();
        Long id = ids.get(path);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(path, id);
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        File parent = f.getParentFile();
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("_size", f.length());
        v.put("date_added", f.lastModified() / 1000);
        v.put("datetaken", f.lastModified());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("mime_type", mimeType(name));
        v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        v.put("bucket_display_name", parent.getName());
        int width = 0;
        int height = 0;
        int orientation = 0;
        if (kind.equals("images")) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            width = Math.max(bounds.outWidth, 0);
            height = Math.max(bounds.outHeight, 0);
            orientation = exifDegrees(path);
        }
        v.put("width", width);
        v.put("height", height);
        v.put("orientation", orientation);
        // Duration is always 0, and a video's width and height stay 0, whereas the platform fills
        // these in from the media file.
        v.put("duration", 0);
        return v;
    }

    /** The turn in degrees that the image's EXIF orientation tag asks for, as a phone records it. */
    private static int exifDegrees(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static void walk(File dir, String kind, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                walk(child, kind, out);
            } else if (kindOf(child.getName()).equals(kind)) {
                out.add(child);
            }
        }
    }

    private static String kindOf(String name) {
        String mime = mimeType(name);
        return mime.startsWith("image/") ? "images" : mime.startsWith("video/") ? "video"
                : mime.startsWith("audio/") ? "audio" : "";
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Only these four extensions count as media, whereas the platform recognizes many more
        // formats.
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".mp4")) {
            return "video/mp4";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        return "";
    }
}
