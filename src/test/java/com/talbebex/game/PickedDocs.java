/*
 * Serves named documents under the "picked" authority, as a file picker hands them back. put
 * writes the content to a cache-dir file named by the uri's last segment and returns a content uri
 * for it. query reports that segment as the display name, and openFile opens the same file
 * read-only. put registers the provider the first time it is needed.
 */
package com.talbebex.game;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/* another app's documents, as a file picker hands them back: files under the cache dir */
public class PickedDocs extends ContentProvider {
    private static File file(Uri uri) {
        // The last path segment is the file name, so put and openFile reach the same file for one
        // uri.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment());
    }

    /* a document with this name and content; null content makes one that cannot be opened */
    static Uri put(String name, String content) throws IOException {
        try (ContentProviderClient c = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("picked")) {
            // acquireContentProviderClient gives null while no provider holds the authority, so
            // registration happens once; try-with-resources skips closing a null resource.
            if (c == null) Robolectric.setupContentProvider(PickedDocs.class, "picked");
        }
        Uri uri = new Uri.Builder().scheme("content").authority("picked").appendPath(name).build();
        // With null content no file is written, so openFile throws FileNotFoundException for that
        // uri.
        if (content != null)
            try (FileOutputStream out = new FileOutputStream(file(uri))) {
                // ISO-8859-1 writes each character of these strings as one byte, so the file holds
                // exactly the given text.
                out.write(content.getBytes("ISO-8859-1"));
            }
        return uri;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only the display name column is returned, whatever projection is asked for.
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        c.addRow(new Object[]{uri.getLastPathSegment()});
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
