/*
 * Finds, creates and publishes rows in MediaStore's external images collection. On API 29+ a
 * caller makes a hidden row with createUri, writes the bytes through the returned Uri, then calls
 * publish so other apps see it; before 29 insertImage registers a file already on disk by its
 * path. find and insertImage share query, which turns the first matching row into an item Uri.
 */
package com.wallpaper.app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.blankj.utilcode.util.Utils;

/**
 * Saved wallpapers in the public Pictures collection of MediaStore.
 */
public class WallpaperFileUtils {

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    /**
     * @return the Uri of the image named fileName, or null when there is none. MediaStore adds ".jpg" to a name
     * whose extension does not fit image/jpeg.
     */
    public static Uri find(String fileName, Context context) {
        // Example: for "b.png" the selection matches a row named "b.png" or "b.png.jpg"; if both
        // exist, only one Uri is returned.
        return query(context.getContentResolver(), MediaStore.Images.Media.DISPLAY_NAME + " IN (?, ?)",
                fileName, fileName + ".jpg");
    }

    /**
     * Makes a pending image row in Pictures (API 29+); write to it, then {@link #publish(Uri)} it.
     */
    public static Uri createUri(String fileName, String format) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + format);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // IS_PENDING 1 keeps the row hidden from other apps until publish clears it.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        // The resolver comes from Utils.getApp(), not a passed Context; insert may return null
        // when the provider refuses the row.
        return Utils.getApp().getContentResolver().insert(IMAGES, values);
    }

    public static void publish(Uri uri) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        // Call only after the bytes are fully written, or other apps can see a partial image.
        Utils.getApp().getContentResolver().update(uri, values, null, null);
    }

    /**
     * @return the Uri of the image file at path (before API 29), inserting a row when there is none.
     */
    public static Uri insertImage(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        // Looks up by the absolute path in DATA first, so repeated calls for one path reuse its
        // row instead of adding duplicates.
        Uri uri = query(resolver, MediaStore.Images.Media.DATA + "=?", path);
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            // Always image/jpeg here, whatever the file's real format.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            uri = resolver.insert(IMAGES, values);
        }
        return uri;
    }

    private static Uri query(ContentResolver resolver, String selection, String... args) {
        // Only _ID is fetched; try-with-resources closes the cursor on every path, including the
        // early return, and a null cursor falls through to null.
        try (Cursor cursor = resolver.query(IMAGES, new String[]{MediaStore.Images.Media._ID}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Appends the row's _ID to the collection Uri to form the item's Uri.
                return ContentUris.withAppendedId(IMAGES, cursor.getLong(0));
            }
        }
        return null;
    }
}
