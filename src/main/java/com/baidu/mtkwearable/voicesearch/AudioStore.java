package com.baidu.mtkwearable.voicesearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The audio the watch streams for a recognition session (command 1003), kept in a file a session
 * and served to the recognizer at the session's content URI.
 */
public class AudioStore extends ContentProvider {
    private static final String AUTHORITY = "com.jalrarel.kctets.btnotification.audio";
    @Override
    public boolean onCreate() {
        return true;
    }

    /** In the app's temporary (cache) folder, which is there before this provider starts. */
    private static File file(String session) {
        return new File(System.getProperty("java.io.tmpdir"), "audio-" + session);
    }

    public static Uri uriFor(String session) {
        return Uri.parse("content://" + AUTHORITY + "/" + session);
    }

    /** A 1003 payload is the audio itself. */
    public static Bundle unpack(byte[] payload) {
        Bundle bundle = new Bundle();
        bundle.putByteArray("data", payload);
        return bundle;
    }

    /** Appends a chunk to the session's audio; answers with the session and its size so far. */
    public static JSONObject store(byte[] data, String session) throws IOException, JSONException {
        if (session == null) {
            throw new IOException("no recognition session");
        }
        File file = file(session);
        FileOutputStream out = new FileOutputStream(file, true);
        out.write(data);
        out.close();
        return new JSONObject().put("session", session).put("size", file.length());
    }

    public static void release(String session) {
        file(session).delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/pcm";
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
