/*
 * Test/start-only stand-in for the device's documents provider: it serves one local folder
 * through DocumentsContract's tree URIs (document and children queries, create/delete calls
 * and openFile). Registered by the tests and the start example, never by the app's manifest.
 * A plain ContentProvider, because Robolectric refuses the 5-argument query on a DocumentsProvider.
 * Document ids look like the device's external storage: "primary:" plus the path below
 * Environment.getExternalStorageDirectory(), so serving storage/docs gives the tree "primary:docs"
 * and the document "primary:docs/a.txt" (a folder outside the storage is served as "primary:").
 */
package app.norlatix.stubs;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

import static org.robolectric.Shadows.shadowOf;

public class LocalDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "app.norlatix.stubs.localdocs";
    public static final String ROOT_ID = "primary:";

    private File root;
    private String rootId;

    /** Registers a provider serving rootFolder and returns the tree URI of that folder. */
    public static Uri register(File rootFolder) {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String path = rootFolder.getAbsolutePath();
        String rootId = ROOT_ID + (path.startsWith(storage) ? path.substring(storage.length()) : "");
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.packageName = context.getPackageName();
        info.name = LocalDocumentsProvider.class.getName();
        // DocumentsContract.isDocumentUri (used by DocumentFile.fromTreeUri) asks the package
        // manager which providers answer DocumentsContract.PROVIDER_INTERFACE.
        shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        ContentProviderController<LocalDocumentsProvider> controller =
                Robolectric.buildContentProvider(LocalDocumentsProvider.class);
        controller.get().root = rootFolder;
        controller.get().rootId = rootId;
        controller.create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, rootId);
    }

    private File fileOf(String docId) {
        return new File(root, docId.substring(rootId.length()));
    }

    private static String childId(String parentId, String name) {
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static String mimeOf(File file) {
        if (file.isDirectory())
            return Document.MIME_TYPE_DIR;
        String name = file.getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (type == null)
            type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static void addRow(MatrixCursor cursor, String[] projection, String docId, File file) {
        MatrixCursor.RowBuilder row = cursor.newRow();
        boolean dir = file.isDirectory();
        // Only create, delete and write flags are set. The device's storage provider also reports
        // rename, copy and move for writable documents, so those actions look unsupported here.
        int flags = !file.canWrite() ? 0 : dir
                ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;
        for (String column : projection) {
            switch (column) {
                case Document.COLUMN_DOCUMENT_ID: row.add(docId); break;
                case Document.COLUMN_DISPLAY_NAME: row.add(file.getName()); break;
                case Document.COLUMN_LAST_MODIFIED: row.add(file.lastModified()); break;
                case Document.COLUMN_SIZE: row.add(dir ? 0L : file.length()); break;
                case Document.COLUMN_MIME_TYPE: row.add(mimeOf(file)); break;
                case Document.COLUMN_FLAGS: row.add(flags); break;
                default: row.add(null);
            }
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String docId = DocumentsContract.getDocumentId(uri);
        File file = fileOf(docId);
        if ("children".equals(uri.getLastPathSegment())) {
            String[] names = file.list();
            if (names != null)
                for (String name : names)
                    addRow(cursor, projection, childId(docId, name), new File(file, name));
        } else if (file.exists()) {
            addRow(cursor, projection, docId, file);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = fileOf(DocumentsContract.getDocumentId(uri));
        return file.exists() ? mimeOf(file) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.parseMode(mode));
    }

    /** Answers DocumentsContract.createDocument and deleteDocument. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        String docId = DocumentsContract.getDocumentId(uri);
        File file = fileOf(docId);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        switch (method) {
            // An existing name makes mkdir or createNewFile return false, and the call throws. The
            // device's storage provider instead picks a unique name. The document is also not
            // checked to lie inside the tree, as a DocumentsProvider checks it.
            case "android:createDocument": {
                File target = new File(file, name);
                try {
                    if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? target.mkdir() : target.createNewFile()))
                        throw new IllegalStateException("Failed to create " + target);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                Bundle out = new Bundle();
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, childId(docId, name)));
                return out;
            }
            case "android:deleteDocument":
                if (!deleteAll(file))
                    throw new IllegalStateException("Failed to delete " + file);
                return null;
            default:
                return super.call(method, arg, extras);
        }
    }

    /** Deletes a file, or a folder with its contents, as the device's storage provider does. */
    private static boolean deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteAll(child);
        return file.delete();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
