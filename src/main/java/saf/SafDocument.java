/*
 * Wraps an androidx DocumentFile so callers use one SafDocument type for tree and single
 * documents. Every method that yields a new document goes through wrap, so a DocumentFile failure
 * comes back as null rather than a wrapper around null. The query and change calls pass straight
 * through to the wrapped DocumentFile. listChildren turns any exception into null, so callers
 * check for null only.
 */
package saf;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

/**
 * A document of the Storage Access Framework, read through androidx DocumentFile. getUri() of a
 * document reached from a tree is a tree-document URI, whose string is the SAF path.
 */
public class SafDocument {
    /**
     * Never null, since the constructor is private and only reached through wrap or listChildren.
     */
    private final DocumentFile file;

    private SafDocument(DocumentFile file) {
        this.file = file;
    }

    /**
     * Turns a null DocumentFile into a null SafDocument, so callers of fromUri, createFile,
     * createFolder and findChild only need to check for null.
     */
    private static SafDocument wrap(DocumentFile file) {
        return file == null ? null : new SafDocument(file);
    }

    /**
     * A tree URI gives a document of that tree, any other URI a single document. Returns null
     * when DocumentFile gives none.
     */
    public static SafDocument fromUri(Context context, Uri uri) {
        // Only a tree document can list its children or create files, so tree URIs take the tree
        // path.
        if (DocumentsContract.isTreeUri(uri))
            return wrap(DocumentFile.fromTreeUri(context, uri));
        return wrap(DocumentFile.fromSingleUri(context, uri));
    }

    public Uri getUri() {
        return file.getUri();
    }

    public String getName() {
        return file.getName();
    }

    /**
     * The size in bytes that DocumentFile reports; length() returns the same value.
     */
    public long getSize() {
        return file.length();
    }

    public long length() {
        return getSize();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean delete() {
        return file.delete();
    }

    /**
     * A null MIME type becomes "application/octet-stream". Returns null on failure.
     */
    public SafDocument createFile(String mimeType, String displayName) {
        return wrap(file.createFile(mimeType == null ? "application/octet-stream" : mimeType, displayName));
    }

    /**
     * Null when DocumentFile can't create the folder.
     */
    public SafDocument createFolder(String name) {
        return wrap(file.createDirectory(name));
    }

    /**
     * The child with this display name, or null.
     */
    public SafDocument findChild(String name) {
        return wrap(file.findFile(name));
    }

    /**
     * Returns null when the children cannot be listed.
     */
    public SafDocument[] listChildren() {
        // Any exception thrown while listing, not just an empty result, ends in null, so callers
        // can't tell the causes apart.
        try {
            DocumentFile[] files = file.listFiles();
            SafDocument[] children = new SafDocument[files.length];
            for (int i = 0; i < files.length; i++)
                children[i] = new SafDocument(files[i]);
            return children;
        } catch (Exception e) {
            return null;
        }
    }
}
