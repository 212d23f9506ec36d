/*
 * Checks SavesProvider in two ways: through the ContentResolver with DocumentsContract calls, as a
 * system file picker makes them, and directly on the provider instance. The first test writes a
 * mix of saves and other files into the files dir and follows one save through listing, reading,
 * replacing, renaming and deleting. The second test checks that names and ids the provider does
 * not accept are refused with FileNotFoundException.
 */
package com.talbebex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavesProviderTest {
    private static final String AUTHORITY = "com.talbebex.game.documents";
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri doc(String id) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, id);
    }

    private List<String> column(Uri uri, String name) {
        List<String> values = new ArrayList<>();
        // Collects each row's value of the named column, in the order the cursor gives.
        try (Cursor c = resolver.query(uri, null, (Bundle) null, null)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        return values;
    }

    private SavesProvider provider() {
        try (ContentProviderClient c = resolver.acquireContentProviderClient(AUTHORITY)) {
            // The local instance lets provider methods be called directly.
            return (SavesProvider) c.getLocalContentProvider();
        }
    }

    @Test
    public void filePickersSeeAndChangeTheSaves() throws Exception {
        Files.writeString(new File(files, "game.sav").toPath(), "old save");
        Files.writeString(new File(files, "notes.txt").toPath(), "not a save");
        // notes.txt and the empty mod dir are set up to be left out: the expected top listing
        // holds only game.sav and the states- directory.
        new File(files, "states-0a1b2c3d").mkdir();
        Files.writeString(new File(files, "states-0a1b2c3d/shot.png").toPath(), "png");
        new File(files, "mod").mkdir();

        // There is one root, and its document id is "top".
        assertEquals(List.of("top"), column(DocumentsContract.buildRootsUri(AUTHORITY),
                DocumentsContract.Root.COLUMN_DOCUMENT_ID));
        List<String> top = column(DocumentsContract.buildChildDocumentsUri(AUTHORITY, "top"),
                Document.COLUMN_DOCUMENT_ID);
        // The listing order is not fixed, so it is sorted before the comparison.
        top.sort(null);
        assertEquals(List.of("game.sav", "states-0a1b2c3d"), top);
        assertEquals(List.of("shot.png"), column(doc("states-0a1b2c3d/shot.png"),
                Document.COLUMN_DISPLAY_NAME));
        // The type follows the .png extension.
        assertEquals("image/png", resolver.getType(doc("states-0a1b2c3d/shot.png")));

        try (InputStream in = resolver.openInputStream(doc("game.sav"))) {
            assertEquals("old save", new String(in.readAllBytes()));
        }
        // Creating a document under a name that already exists returns that same id, not a new
        // name, after the old content is copied to game.sav.bak.
        Uri created = DocumentsContract.createDocument(resolver, doc("top"),
                "application/octet-stream", "game.sav");
        assertEquals(doc("game.sav"), created);
        assertEquals("old save", Files.readString(new File(files, "game.sav.bak").toPath()));
        // Writing through the returned uri replaces the file's content.
        try (OutputStream out = resolver.openOutputStream(created)) {
            out.write("new save".getBytes());
        }
        assertEquals("new save", Files.readString(new File(files, "game.sav").toPath()));

        // Renaming returns the new name as the new id, and deleting that id removes the file.
        Uri renamed = DocumentsContract.renameDocument(resolver, created, "other.sav");
        assertEquals(doc("other.sav"), renamed);
        assertTrue(DocumentsContract.deleteDocument(resolver, renamed));
        assertFalse(new File(files, "other.sav").exists());
    }

    @Test
    public void namesThatAreNotSavesAreRefused() {
        SavesProvider p = provider();
        // The provider refuses a .txt name on create, an id that climbs out with .. on query, and
        // the root on delete.
        assertThrows(FileNotFoundException.class, () -> p.createDocument("top", "text/plain", "notes.txt"));
        assertThrows(FileNotFoundException.class, () -> p.queryDocument("states/../game.sav", null));
        assertThrows(FileNotFoundException.class, () -> p.deleteDocument("top"));
    }
}
