/*
 * Serves the app's files directory to the Storage Access Framework as one root whose top document
 * id is "top"; every other id is a path relative to that directory. Each entry point maps an id to
 * a File through file(), which refuses any id shown() rejects, so listing, opening, creating,
 * renaming and deleting share one visibility rule. Changes notify the parent's children URI, which
 * queryChildDocuments registers on its cursors. Directories can be listed but never created,
 * renamed or deleted here.
 */
package com.talbebex.game;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Exposes the game's saves and save-state directories under files/ to the
// system file pickers. Only save files (and their ".bak" copies) sit at the
// top; anything inside a states directory is shown.
public class SavesProvider extends DocumentsProvider {
    /**
     * Default columns used when a caller passes a null projection; DOC_COLS does the same for
     * document queries.
     */
    private static final String[] ROOT_COLS = {
            DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_FLAGS,
            DocumentsContract.Root.COLUMN_ICON, DocumentsContract.Root.COLUMN_TITLE,
            DocumentsContract.Root.COLUMN_SUMMARY, DocumentsContract.Root.COLUMN_DOCUMENT_ID
    };
    private static final String[] DOC_COLS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
    };

    private File base() {
        return getContext().getFilesDir();
    }

    private String authority() {
        return getContext().getPackageName() + ".documents";
    }

    private static final String TOP = "top";

    private static final String ROOT_ID = "saves";

    private static final String BAK = ".bak";

    // A save or save-state file name, optionally with a ".bak" suffix.
    private static boolean saveName(String name) {
        // Matched against the whole name: "game.sav", "game.state", "game.state3" and
        // "game.sav.bak" pass, while "game.txt" and "game.sav.old" do not.
        return name.matches("[^/]+\\.(sav|state[0-9]*)(\\.bak)?");
    }

    private static boolean statesDir(String name) {
        // Only "states", or "states-" followed by exactly eight lowercase hex digits such as
        // "states-0123abcd".
        return name.matches("states(-[0-9a-f]{8})?");
    }

    // Whether a document id is visible: "top", anything under a states
    // directory, or a save file directly under the top. An empty segment,
    // "." or ".." is refused outright, so later checks can trust the id.
    private static boolean shown(String id) {
        if (id.equals(TOP)) return true;
        // The -1 limit keeps trailing empty segments, so "states/" splits to {"states", ""} and is
        // refused instead of passing as "states".
        String[] parts = id.split("/", -1);
        for (String part: parts) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        // Any depth below a states directory is visible: "states/a/b.png" passes, while
        // "other/game.sav" fails because a save must sit directly at the top.
        if (statesDir(parts[0])) return true;
        return parts.length == 1 && saveName(id);
    }

    // Whether `name` may be created or renamed to under parentId: a bare name
    // whose id is shown; at the top it must also be a save name.
    private static boolean nameAllowed(String parentId, String name) {
        // Checked first so the name can't add path segments; shown() alone would accept "x/y"
        // under a states directory.
        if (name.contains("/")) return false;
        if (!shown(childId(parentId, name))) return false;
        // shown() also accepts a states directory name at the top, so this keeps a file from
        // taking a name the top listing would hide.
        if (parentId.equals(TOP) && !saveName(name)) return false;
        return true;
    }

    private File file(String id) throws FileNotFoundException {
        if (!shown(id)) {
            throw new FileNotFoundException(id);
        }
        // Ids are relative paths, so "states/a.png" resolves to states/a.png under getFilesDir().
        return id.equals(TOP) ? base() : new File(base(), id);
    }

    private static String childId(String parentId, String name) {
        return parentId.equals(TOP) ? name : parentId + "/" + name;
    }

    /**
     * "states/a.png" gives "states" and "game.sav" gives "top"; callers use it to find which
     * listing to notify.
     */
    private static String parentId(String id) {
        int slash = id.lastIndexOf('/');
        return slash < 0 ? TOP : id.substring(0, slash);
    }

    private static String mime(File file) {
        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private void addRow(MatrixCursor cursor, String id, File file) {
        // Directories advertise only child creation; files can be written, deleted and renamed,
        // matching what the methods below accept.
        int flags = file.isDirectory()
                ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE
                : (DocumentsContract.Document.FLAG_SUPPORTS_WRITE
                        | DocumentsContract.Document.FLAG_SUPPORTS_DELETE
                        | DocumentsContract.Document.FLAG_SUPPORTS_RENAME);
        cursor.newRow()
                .add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, id)
                .add(DocumentsContract.Document.COLUMN_MIME_TYPE, mime(file))
                .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, id.equals(TOP) ? "Knight of Lodis" : file.getName())
                .add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(DocumentsContract.Document.COLUMN_FLAGS, flags)
                .add(DocumentsContract.Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
    }

    private void changed(String parentId) {
        getContext().getContentResolver().notifyChange(
                DocumentsContract.buildChildDocumentsUri(authority(), parentId), null);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLS);
        // A single root whose document id is "top"; FLAG_SUPPORTS_IS_CHILD declares that
        // isChildDocument below answers descendant checks.
        cursor.newRow()
                .add(DocumentsContract.Root.COLUMN_ROOT_ID, ROOT_ID)
                .add(DocumentsContract.Root.COLUMN_FLAGS, DocumentsContract.Root.FLAG_SUPPORTS_CREATE
                        | DocumentsContract.Root.FLAG_LOCAL_ONLY
                        | DocumentsContract.Root.FLAG_SUPPORTS_IS_CHILD)
                .add(DocumentsContract.Root.COLUMN_ICON, R.mipmap.ic_launcher)
                .add(DocumentsContract.Root.COLUMN_TITLE, "Knight of Lodis")
                .add(DocumentsContract.Root.COLUMN_SUMMARY, "Saves and save states")
                .add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, TOP);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOC_COLS);
        File file = file(id);
        // file() checks only the id, not the disk, so a visible name with no file behind it is
        // reported as missing here.
        if (!file.exists()) throw new FileNotFoundException(id);
        addRow(cursor, id, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOC_COLS);
        File dir = file(parentId);
        // listFiles returns null when the path is not a directory or can't be read; the cursor
        // then comes back empty.
        File[] children = dir.listFiles();
        if (children != null) for (File child: children) {
            // At the top, directories are listed only if they are states
            // directories, and files only if they are not.
            String id = childId(parentId, child.getName());
            if (!shown(id)) continue;
            // Names alone don't tell files from directories: a directory called "game.sav" or a
            // file called "states" passes shown() but is skipped here.
            if (parentId.equals(TOP) && (child.isDirectory() != statesDir(child.getName()))) continue;
            addRow(cursor, id, child);
        }
        // Registered on the same URI changed() notifies, so create, rename and delete refresh an
        // open listing.
        cursor.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(authority(), parentId));
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        if (!shown(id)) return false;
        // The trailing slash keeps "states" from claiming "states-0123abcd/x"; any visible id
        // counts as a child of the top.
        return parentId.equals(TOP) || id.startsWith(parentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        File file = file(id);
        // Only files can be opened; a mode string such as "r" or "rw" is turned into
        // ParcelFileDescriptor flags.
        if (file.isDirectory()) {
            throw new FileNotFoundException(id);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        File parent = file(parentId);
        String id = childId(parentId, displayName);
        // Refusing the directory MIME type means pickers can't make folders here.
        if (!parent.isDirectory() || !nameAllowed(parentId, displayName)
                || DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
            throw new FileNotFoundException("not a save or a state: " + displayName);
        }
        File target = new File(parent, displayName);
        if (target.isDirectory()) {
            throw new FileNotFoundException(id);
        }
        // Creating over an existing save replaces it: the old file is moved
        // to its ".bak" copy first and a new empty file takes its name.
        boolean keepExisting = target.exists() && !displayName.endsWith(BAK);
        if (keepExisting) {
            File replacement = new File(parent, displayName + BAK);
            replacement.delete();
            if (!target.renameTo(replacement)) {
                throw new FileNotFoundException("cannot keep " + displayName);
            }
        }
        try {
            // When the name is free createNewFile makes the empty file; a false return, meaning
            // something took the name meanwhile, is reported as missing.
            if (!target.exists() && !target.createNewFile()) {
                throw new FileNotFoundException(id);
            }
        } catch (IOException e) {
            // Converted because this method may only throw FileNotFoundException.
            throw new FileNotFoundException(id + ": " + e.getMessage());
        }
        changed(parentId);
        return id;
    }

    @Override
    public String renameDocument(String id, String displayName) throws FileNotFoundException {
        File file = file(id);
        // The new id keeps the old parent: renaming "states/a.png" to "b.png" returns
        // "states/b.png".
        String target = childId(parentId(id), displayName);
        if (id.equals(TOP) || file.isDirectory() || !nameAllowed(parentId(id), displayName)) {
            throw new FileNotFoundException("not a save or a state: " + displayName);
        }
        // Renames stay in the same directory, and an existing destination is refused rather than
        // overwritten.
        File dest = new File(file.getParentFile(), displayName);
        if (dest.exists()) {
            throw new FileNotFoundException(displayName + " exists");
        }
        if (!file.renameTo(dest)) {
            throw new FileNotFoundException(id);
        }
        changed(parentId(id));
        return target;
    }

    @Override
    public void deleteDocument(String id) throws FileNotFoundException {
        File file = file(id);
        // The top and directories can't be deleted; a failed delete also reports the id as
        // missing.
        if (id.equals(TOP) || file.isDirectory() || !file.delete()) {
            throw new FileNotFoundException(id);
        }
        changed(parentId(id));
    }

    @Override
    public String getDocumentType(String id) throws FileNotFoundException {
        // Goes through file() so hidden ids throw here just as they would when opening.
        return mime(file(id));
    }
}
