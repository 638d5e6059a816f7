package com.syreria.app.remoteshooter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The phone's media store, which Robolectric lacks: one table of items like the platform's files
 * table. An insert files the item at its volume's root + relative_path + display name (or at the
 * _data it names) and stamps media_type, date_added and size as the platform does; openFile opens
 * that file; query, update and delete act on the rows (a delete also removes the file).
 */
public class MediaStoreProvider extends ContentProvider {

    /** The store of the current test; the next test's store closes it. */
    private static SQLiteDatabase db;

    /** Registers a fresh media store for the current test. */
    static void install() {
        // Robolectric creates the provider and calls its onCreate here, which replaces the static
        // database.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // The field is static so files can read it without an instance; closing the previous
        // test's database keeps old rows out of the new store.
        if (db != null) {
            db.close();
        }
        // create(null) gives an in-memory database, gone once it is closed.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " relative_path TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER,"
                + " datetaken INTEGER, orientation INTEGER, is_pending INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copying leaves the caller's values unchanged.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            // The Uri's first segment is the volume and the second the table. For example,
            // external_primary with relative path DCIM/Camera and name a.jpg files the item at the
            // primary storage path plus /DCIM/Camera/a.jpg.
            row.put(MediaStore.MediaColumns.DATA, volumeRoot(uri.getPathSegments().get(0)) + "/"
                    + row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/"
                    + row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }
        String table = uri.getPathSegments().get(1);
        // A second segment of video marks a video; any other table marks an image.
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, table.equals("video")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        // Seconds since the epoch, not milliseconds.
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        // File.length gives 0 for a file not written yet, which is usual at insert time; update
        // refreshes the size later.
        row.put(MediaStore.MediaColumns.SIZE, new File(row.getAsString(MediaStore.MediaColumns.DATA)).length());
        // The new row's id is appended to the given Uri; a failed insert yields -1.
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The table segment of the Uri is ignored, so images and videos are read from the one
        // table.
        return db.query("files", projection, where(uri, selection), whereArgs(uri, args), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = new ContentValues(values);
        // Only a single-item Uri without an explicit size refreshes it, from the file as it stands
        // now, so data written through openFile after the insert gets counted.
        if (!row.containsKey(MediaStore.MediaColumns.SIZE) && uri.getLastPathSegment().matches("\\d+")) {
            row.put(MediaStore.MediaColumns.SIZE, new File(data(uri)).length());
        }
        return db.update("files", row, where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The file goes first, while its row still holds _data; data returns an empty path if no
        // row has that id.
        new File(data(uri)).delete();
        return db.delete("files", where(uri, selection), whereArgs(uri, args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(data(uri));
        // Creating the folder lets a write-mode open succeed in a folder that does not exist yet.
        file.getParentFile().mkdirs();
        // parseMode turns a mode string such as "w" or "rw" into the open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Looks up _data by the Uri's trailing id and returns an empty string when no row has that id.
     */
    private String data(Uri uri) {
        try (Cursor c = db.query("files", new String[]{"_data"}, "_id = ?", new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }

    /**
     * For a Uri ending in 5 and the selection is_pending = ?, the result is "_id = ? AND
     * (is_pending = ?)". The parentheses keep an OR in the caller's selection from escaping the id
     * filter.
     */
    private static String where(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    /**
     * The id goes first so the arguments line up with the placeholders: the Uri ending in 5 with
     * args ["1"] gives ["5", "1"].
     */
    private static String[] whereArgs(Uri uri, String[] args) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return args;
        }
        List<String> all = new ArrayList<>(Collections.singletonList(last));
        if (args != null) {
            all.addAll(Arrays.asList(args));
        }
        return all.toArray(new String[0]);
    }

    /** The files saved through the store, in the order they were inserted. */
    static List<File> files() {
        List<File> files = new ArrayList<>();
        // AUTOINCREMENT ids only grow, so sorting by _id yields insertion order.
        try (Cursor c = db.query("files", new String[]{"_data"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                files.add(new File(c.getString(0)));
            }
        }
        return files;
    }

    /** The root of a volume: the primary external storage, or the card whose name is the volume's. */
    private String volumeRoot(String volume) {
        // startsWith lets both external and external_primary resolve to the primary storage.
        if (volume.startsWith(MediaStore.VOLUME_EXTERNAL)) {
            return Environment.getExternalStorageDirectory().getPath();
        }
        for (File dir : getContext().getExternalFilesDirs(null)) {
            // A card's root is its files-folder path up to /Android/data. For example,
            // /storage/CARD/Android/data/pkg/files gives /storage/CARD, whose last segment CARD
            // matches the volume card regardless of case.
            String root = dir.getPath().substring(0, dir.getPath().indexOf("/Android/data"));
            if (root.substring(root.lastIndexOf('/') + 1).equalsIgnoreCase(volume)) {
                return root;
            }
        }
        // An unknown volume makes the insert throw.
        throw new IllegalArgumentException("no volume " + volume);
    }
}
