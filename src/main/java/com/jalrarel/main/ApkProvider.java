/*
 * A content provider for APK files kept in the app's files folder. uriFor builds the content URI
 * for a file name, and openFile maps that URI back to the same folder. getType reports the
 * package-archive MIME type for every URI. Query, insert, delete and update do nothing.
 */
package com.jalrarel.main;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves an APK that MainActivity copied into the app's own files folder, read-only, to the
 * installer that the install intent grants it to; no other app can write that folder.
 */
public class ApkProvider extends ContentProvider {
    private static final String AUTHORITY = "com.jalrarel.kctets.btnotification.apk";

    @Override
    public boolean onCreate() {
        // No setup is needed, because each request reads the context at the time it is made.
        return true;
    }

    public static Uri uriFor(String apkname) {
        return Uri.parse("content://" + AUTHORITY + "/" + apkname);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the name part of the last segment is used, so directory parts inside that segment
        // are dropped; e.g. a URI ending in a.apk opens files/a.apk.
        File file = new File(getContext().getFilesDir(), new File(uri.getLastPathSegment()).getName());
        // The requested mode is not consulted; the file is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
