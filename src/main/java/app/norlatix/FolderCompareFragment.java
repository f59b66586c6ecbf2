/*
 * Compares two folder trees on a background thread, each given as a plain file path or as a
 * Storage Access Framework path, and collects differences, a progress text and error text.
 * startComparison validates the paths, resets shared state and starts a worker that runs
 * runComparison, which checks both roots and recurses through compareFolders. Entries are matched
 * by name and kind with findChild, and matched files are compared by size and, unless quick mode
 * is on, by content in filesDiffer. The caller's thread polls isRunning and getProgressText, then
 * collects everything with getResult from the fields the worker filled.
 */
package app.norlatix;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;

import saf.SafDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FolderCompareFragment extends Fragment
{
    /**
     * Holds what findChild found on the other side for one name: a File when that folder is read
     * through File, a SafDocument when it is read through SAF. size gives 0 when nothing was
     * found.
     */
    private class FilePair
    {
        File file = null;
        SafDocument document = null;

        void clear()
        {
            file = null;
            document = null;
        }

        long size()
        {
            if (file != null) return file.length();
            if (document != null) return document.length();
            return 0;
        }

        boolean hasMatch()
        {
            return file != null || document != null;
        }
    }

    private Host listener = null;

    interface Host {
    }

    /**
     * Thread running runComparison; isRunning and cancel inspect it, and startComparison only
     * replaces it once the previous one is no longer alive.
     */
    private Thread worker = null;

    /**
     * Progress text rebuilt by updateProgress on the worker thread and read by getProgressText on
     * the caller's thread; StringBuffer methods are synchronized, so each rebuild step and each
     * read is atomic.
     */
    private StringBuffer summary = new StringBuffer();
    private String folder1Path = "";
    private String folder2Path = "";
    private boolean quickCompare = false;
    public Context context = null; // Required when working with SAF URIs

    /**
     * Message strings for the caller; compareFolders stops walking at its checks once this holds
     * more than 10 entries.
     */
    private List differences = new ArrayList<>();
    private String currentPath = "";
    /**
     * Any text here means failure: compareFolders returns at its next check once it is non-empty,
     * and getResult then returns -1.
     */
    private StringBuffer errors = new StringBuffer();
    /**
     * Set to true by runComparison as the worker begins and cleared by getResult when results are
     * handed over.
     */
    private boolean finished = false;
    /**
     * Counted only while walking folder 1, so entries that exist only in folder 2 are not
     * included.
     */
    private int fileCount = 0;
    private int folderCount = 0;

    /**
     * Runs the selected checks in a fixed order (exists, readable, writable, not a folder, is a
     * folder) and records only the first one that fails, marking document messages with "(SAF)".
     * When both objects are given the SafDocument is checked; with neither, an error is recorded.
     * Returns true only when no selected check failed.
     */
    private boolean checkAccess(File fdF, SafDocument fdD, String fullPath, String nameType,
                                boolean all, boolean read, boolean write, boolean mustBeFile, boolean mustBeFolder)
    {
        boolean inaccessible = false;
        String typeLegend;

        if (fdD != null)
        {
            typeLegend = "SAF"; // Document or folder shown by SAF

            if (all && !fdD.exists())
            {
                inaccessible = true;
                errors.append(String.format("Failed finding (%s) %s:\n%s ", typeLegend, nameType, MainActivity.toReadablePath(fullPath)));
            }
            else if (read && !fdD.canRead())
            {
                inaccessible = true;
                errors.append(String.format("No read access to (%s) %s:\n%s ", typeLegend, nameType, MainActivity.toReadablePath(fullPath)));
            }
            else if (write && !fdD.canWrite())
            {
                inaccessible = true;
                errors.append(String.format("No write access to (%s) %s:\n%s ", typeLegend, nameType, MainActivity.toReadablePath(fullPath)));
            }
            else if (mustBeFile && fdD.isDirectory())
            {
                inaccessible = true;
                errors.append(String.format("File expected, but (%s) object is a folder:\n%s ", typeLegend, MainActivity.toReadablePath(fullPath)));
            }
            else if (mustBeFolder && !fdD.isDirectory())
            {
                inaccessible = true;
                errors.append(String.format("Folder expected, but (%s) object is a file:\n%s ", typeLegend, MainActivity.toReadablePath(fullPath)));
            }
        }
        else if (fdF != null)
        {
            if ((all) && (!fdF.exists()))
            {
                inaccessible = true;
                errors.append(String.format("Failed finding %s:\n%s ", nameType, MainActivity.toReadablePath(fullPath)));
            }
            else if (read && !fdF.canRead())
            {
                inaccessible = true;
                errors.append(String.format("No read access to %s:\n%s ", nameType, MainActivity.toReadablePath(fullPath)));
            }
            else if (write && !fdF.canWrite())
            {
                inaccessible = true;
                errors.append(String.format("No write access to %s:\n%s ", nameType, MainActivity.toReadablePath(fullPath)));
            }
            else if (mustBeFile && fdF.isDirectory())
            {
                inaccessible = true;
                errors.append(String.format("File expected, but object is a folder:\n%s ", MainActivity.toReadablePath(fullPath)));
            }
            else if (mustBeFolder && !fdF.isDirectory())
            {
                inaccessible = true;
                errors.append(String.format("Folder expected, but object is a file:\n%s ", MainActivity.toReadablePath(fullPath)));
            }
        } else
        {
            inaccessible = true;
            errors.append(String.format("No File/DF) %s:\n%s ", nameType, MainActivity.toReadablePath(fullPath)));
        }

        if (inaccessible) return false;
        return true;
    }

    /**
     * Called by startComparison before it stores the new paths, flag and context; since this also
     * nulls context, storing has to come after.
     */
    private void reset()
    {
        // Clear all state
        summary.setLength(0);
        folder1Path = "";
        folder2Path = "";
        quickCompare = false;
        context = null;

        differences.clear();
        currentPath = "";
        errors.setLength(0);
        finished = false;

        fileCount = 0;
        folderCount = 0;
    }

    /**
     * Either cursor may be null, because each side of a comparison uses a cursor only when it is a
     * SAF folder.
     */
    private void closeCursors(Cursor c1, Cursor c2)
    {
        if (c1 != null) { c1.close(); }
        if (c2 != null) { c2.close(); }
    }

    /**
     * Compares one folder from each tree and recurses into sub folders present on both sides. Each
     * side is a File or a SafDocument with the other null. Level 0 means the roots, where messages
     * use the paths given to startComparison; deeper levels use the absolute path or document URI.
     * The first pass walks folder 1 and looks each entry up in folder 2; the second pass walks
     * folder 2 only to report entries missing from folder 1, so matched pairs are compared once.
     */
    private void compareFolders(File f1F, SafDocument f1D, File f2F, SafDocument f2D, int level)
    {
        // Recursive calls return here once an error or the difference limit has been reached
        // elsewhere in the tree.
        if (errors.length() > 0) return; // Stop after first error
        if (differences.size() > 10) return; // Stop collecting after more than 10 differences

        // The root checks are repeated at every level, since a sub folder may be missing or
        // unreadable even when its parent is not.
        if (!checkAccess(f1F, f1D, ((level > 0) && (f1F != null)) ? (f1F.getAbsolutePath()) : ((level > 0) && (f1D != null)) ? f1D.getUri().toString() : folder1Path, "folder",
                true, true, false, false, true))
        { return; }
        if (!checkAccess(f2F, f2D, ((level > 0) && (f2F != null)) ? (f2F.getAbsolutePath()) : ((level > 0) && (f2D != null)) ? f2D.getUri().toString() : folder2Path, "folder",
                true, true, false, false, true))
        { return; }

        updateProgress();

        File children1[] = null; // contents of folder 1
        File children2[] = null; // contents of folder 2

        Cursor cursor1 = null;
        Cursor cursor2 = null;

        // Past this point, exactly one of children1/cursor1 and one of children2/cursor2 is
        // non-null. Every early return closes whichever cursors are open.
        if (f1F != null)
        {
            // File.listFiles returns null when the folder can't be listed, which is recorded as an
            // error.
            children1 = f1F.listFiles();
            if (children1 == null)
            {
                errors.append(String.format("Failed listing contents of folder %s ", f1F.getAbsolutePath()));
                closeCursors(cursor1, cursor2);
                return;
            }
        }
        else
        {
            // queryChildren gives null below Lollipop or when the provider query throws.
            cursor1 = queryChildren(f1D);
            if (cursor1 == null)
            {
                errors.append(String.format("Failed listing contents of folder %s ", MainActivity.toReadablePath(f1D.getUri().toString())));
                closeCursors(cursor1, cursor2);
                return;
            }
        }

        if (f2F != null)
        {
            children2 = f2F.listFiles();
            if (children2 == null)
            {
                errors.append(String.format("Failed listing contents of folder %s! ", f2F.getAbsolutePath()));
                closeCursors(cursor1, cursor2);
                return;
            }
        }
        else
        {
            cursor2 = queryChildren(f2D);
            if (cursor2 == null)
            {
                errors.append(String.format("Failed listing contents of folder %s ", MainActivity.toReadablePath(f2D.getUri().toString())));
                closeCursors(cursor1, cursor2);
                return;
            }
        }

        // Now compare

        long f1Size;
        boolean childEmpty = false;

        // One holder is reused for every entry; findChild clears it before each lookup, so no
        // earlier match leaks into the next entry.
        FilePair match = new FilePair();

        if (children1 != null)
        {
            for (File child1: children1)
            {
                match.clear();

                if (child1.isDirectory())
                {
                    folderCount++;
                    if (!findChild(child1.getName(), true, children2, cursor2, match, f2D))
                    { closeCursors(cursor1, cursor2); return; }
                }
                else
                {
                    fileCount++;
                    if (!findChild(child1.getName(), false, children2, cursor2, match, f2D))
                    { closeCursors(cursor1, cursor2); return; }
                }

                updateProgress();

                // An entry missing from folder 2 is reported, prefixed with "Empty" when
                // isObjectEmpty finds a zero-length file or a folder with no children; the format
                // pieces join as "Empty f" + "older", giving for example "Empty folder sub/x only
                // in folder 1."
                if (!match.hasMatch()) // not found in folder 2
                {
                    childEmpty = isObjectEmpty(child1, null);
                    differences.add(String.format(Locale.US, "%s%s %s only in folder 1.", childEmpty ? "Empty f" : "F", child1.isDirectory() ? "older" : "ile", relativePath(folder1Path, child1.getAbsolutePath())));
                }
                else
                {
                    f1Size = child1.length();

                    if (child1.isDirectory())
                    {
                        compareFolders(child1, null, match.file, match.document, level + 1);
                    }
                    else
                    {
                        // The size test runs first and short-circuits, so file contents are read
                        // only when sizes match and quickCompare is off; with quickCompare on,
                        // equal sizes count as equal files.
                        if ((f1Size != match.size()) || (!quickCompare && (filesDiffer(child1, null, match.file, match.document))))
                        {
                            differences.add(String.format(Locale.US, "File %s differs.", relativePath(folder1Path, child1.getAbsolutePath())));
                        }
                    }

                    // Checked after each recursion too, so a limit reached deep in the tree
                    // unwinds every level, closing each level's cursors.
                    if (errors.length() > 0) { closeCursors(cursor1, cursor2); return; }
                    if (differences.size() > 10) { closeCursors(cursor1, cursor2); return; }
                }
            }
        }

        // Runs when folder 1 is a SAF folder, since cursor1 is only set when children1 is null.
        // The code uses column 0 as the document id, 1 as the name, 3 as the size and 4 as the
        // MIME type, whose folder value marks sub folders.
        if ((children1 == null) && (cursor1.moveToFirst()))
        {
            do
            {
                match.clear();
                boolean folderObject = cursor1.getString(4).equals(DocumentsContract.Document.MIME_TYPE_DIR);

                Uri uri = null;

                // Building the child URI from the tree URI needs Lollipop; below it queryChildren
                // already returned null, so this loop is only reached on Lollipop and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { uri = DocumentsContract.buildDocumentUriUsingTree(f1D.getUri(), cursor1.getString(0)); }
                SafDocument child1Document = SafDocument.fromUri(context, uri);

                if (folderObject)
                {
                    folderCount++;
                    if (!findChild(cursor1.getString(1), true, children2, cursor2, match, f2D))
                    { closeCursors(cursor1, cursor2); return; }
                }
                else
                {
                    fileCount++;
                    if (!findChild(cursor1.getString(1), false, children2, cursor2, match, f2D))
                    { closeCursors(cursor1, cursor2); return; }
                }

                updateProgress();

                if (!match.hasMatch()) // not found in folder 2
                {
                    childEmpty = isObjectEmpty(null, child1Document);
                    differences.add(String.format(Locale.US, "%s%s %s only in folder 1.", childEmpty ? "Empty f" : "F", folderObject ? "older" : "ile", relativePath(folder1Path, uri.toString())));
                }
                else
                {
                    // The size comes from the cursor row, so the document is not opened just to
                    // measure it.
                    f1Size = cursor1.getLong(3);

                    if (folderObject)
                    {
                        compareFolders(null, child1Document, match.file, match.document, level + 1);
                    }
                    else
                    {
                        if (((f1Size != match.size())) || (!quickCompare && (filesDiffer(null, child1Document, match.file, match.document))))
                        {
                            differences.add(String.format(Locale.US, "File %s differs.", relativePath(folder1Path, uri.toString())));
                        }
                    }

                    if (errors.length() > 0) { closeCursors(cursor1, cursor2); return; }
                    if (differences.size() > 10) { closeCursors(cursor1, cursor2); return; }
                }
            }
            while (cursor1.moveToNext());
        }

        // Second pass: folder 2 entries are looked up in folder 1 only to find those that exist on
        // that side alone; matched pairs were handled in the first pass.
        if (children2 != null)
        {
            for (File child2: children2)
            {
                match.clear();

                if (!findChild(child2.getName(), child2.isDirectory(), children1, cursor1, match, f1D))
                { closeCursors(cursor1, cursor2); return; }

                // not found in folder 1
                if (!match.hasMatch())
                {
                    childEmpty = isObjectEmpty(child2, null);
                    differences.add(String.format(Locale.US, "%s%s %s only in folder 2.", childEmpty ? "Empty f" : "F", (child2.isDirectory()) ? "older" : "ile", relativePath(folder2Path, child2.getAbsolutePath())));
                }

                if (errors.length() > 0) { closeCursors(cursor1, cursor2); return; }
                if (differences.size() > 10) { closeCursors(cursor1, cursor2); return; }
            }
        }
        else
        {
            // cursor2 is non-null here, because children2 is null only when folder 2 was listed
            // through SAF.
            if (cursor2.moveToFirst())
            {
                do
                {
                    match.clear();

                    boolean folderObject = cursor2.getString(4).equals(DocumentsContract.Document.MIME_TYPE_DIR);

                    if (!findChild(cursor2.getString(1), folderObject, children1, cursor1, match, f1D))
                    { closeCursors(cursor1, cursor2); return; }

                    // not found in folder 1
                    if (!match.hasMatch())
                    {
                        // A document is built only for entries reported as missing, because they
                        // are the only ones that need isObjectEmpty.
                        Uri uri = null;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { uri = DocumentsContract.buildDocumentUriUsingTree(f2D.getUri(), cursor2.getString(0)); }

                        SafDocument child2Document = SafDocument.fromUri(context, uri);
                        childEmpty = isObjectEmpty(null, child2Document);

                        differences.add(String.format(Locale.US, "%s%s %s only in folder 2.", childEmpty ? "Empty f" : "F", (folderObject) ? "older" : "ile", relativePath(folder2Path, uri.toString())));
                    }

                    if (errors.length() > 0) { closeCursors(cursor1, cursor2); return; }
                    if (differences.size() > 10) { closeCursors(cursor1, cursor2); return; }
                }
                while(cursor2.moveToNext());
            }
        }

        closeCursors(cursor1, cursor2);
    }

    /**
     * Runs on the worker thread: each stored path becomes a SafDocument when
     * MainActivity.isSafPath accepts it and a File otherwise, both roots are checked, and the walk
     * starts at level 0.
     */
    private void runComparison()
    {
        // Set before any check, so it is true even when a root check fails and the method returns
        // early.
        finished = true;

        File fF1 = null; // Direct file access
        File fF2 = null; // Direct file access
        SafDocument fD1 = null; // Document (SAF) access
        SafDocument fD2 = null; // Document (SAF) access

        if (MainActivity.isSafPath(this.folder1Path)) { fD1 = MainActivity.getSafDocument(this.context, this.folder1Path); }
        else { fF1 = new File(this.folder1Path); }
        if (MainActivity.isSafPath(this.folder2Path)) { fD2 = MainActivity.getSafDocument(this.context, this.folder2Path); }
        else { fF2 = new File(this.folder2Path); }

        if (!checkAccess(fF1, fD1, this.folder1Path, "folder", true, true, false, false, true)) { return; }
        if (!checkAccess(fF2, fD2, this.folder2Path, "folder", true, true, false, false, true)) { return; }

        this.compareFolders(fF1, fD1, fF2, fD2, 0);

        // Adds a generic message only when no error was recorded; cancel appends its own message
        // before it interrupts.
        if (worker.isInterrupted())
        {
            if (errors.length() == 0) { errors.append("Action interrupted! "); }
        }
    }

    /**
     * Reads both files in 4096-byte blocks and compares them block by block; unequal block lengths
     * or any unequal byte give true. An open or read failure records an error and returns the
     * value found so far. Example: two equal 5000-byte files give blocks of 4096 and 904 on both
     * sides, then 0 and 0, which ends the loop with false.
     */
    private boolean filesDiffer(File f1F, SafDocument f1D, File f2F, SafDocument f2D)
    {
        boolean differ = false;
        int bytesRead1 = 0;
        int bytesRead2 = 0;
        InputStream inputStream1 = null;
        InputStream inputStream2 = null;

        try
        {
            final int BUFFER_SIZE = 4096;
            byte[] buffer1 = new byte[BUFFER_SIZE];
            byte[] buffer2 = new byte[BUFFER_SIZE];

            if (f1F != null)
            {
                inputStream1 = new FileInputStream(f1F);
            }
            else
            {
                inputStream1 = context.getContentResolver().openInputStream(f1D.getUri());
            }

            // ContentResolver.openInputStream may return null; the recorded error ends the walk at
            // the caller's next check, and the finally block still runs for streams already
            // opened.
            if (inputStream1 == null)
            {
                errors.append(String.format("Failed retrieving input stream from %s ", (f1F != null) ? f1F.getAbsoluteFile() : MainActivity.toReadablePath(f1D.getUri().toString())));
                return false;
            }

            if (f2F != null)
            {
                inputStream2 = new FileInputStream(f2F);
            }
            else
            {
                inputStream2 = context.getContentResolver().openInputStream(f2D.getUri());
            }

            if (inputStream2 == null)
            {
                errors.append(String.format("Failed retrieving input stream from %s ", (f2F != null) ? f2F.getAbsoluteFile() : MainActivity.toReadablePath(f2D.getUri().toString())));
                return false;
            }

            do
            {
                bytesRead1 = readBlock(inputStream1, buffer1);

                bytesRead2 = readBlock(inputStream2, buffer2);

                // check if the byte counts are different
                if (bytesRead1 != bytesRead2)
                {
                    differ = true;
                }
                else
                {
                    // check if the byte content is different
                    for (int i = 0; i < bytesRead1; i++)
                    {
                        if ((buffer1[i]) != (buffer2[i]))
                        {
                            differ = true;
                            break;
                        }
                    }
                }
            }
            while ((!differ) && (bytesRead1 > 0) && (bytesRead2 > 0));
        }
        catch (Exception e)
        {
            // The error text stops the walk at the caller's next check, whatever value is
            // returned.
            errors.append(e.toString()).append(" ");
        }
        finally
        {
            try
            {
                if (inputStream1 != null) inputStream1.close();
                if (inputStream2 != null) inputStream2.close();
            }
            catch (IOException e) { }
        }

        // either the byte counts or content is different
        return differ;
    }

    /**
     * Fills buffer unless the stream ends first, since one read may return fewer bytes than are
     * left. Returns the count read, 0 at the end of the stream.
     */
    private static int readBlock(InputStream in, byte[] buffer) throws IOException
    {
        int count = 0;
        int n;
        // read returns -1 at end of stream; 0 can't occur because count stays below the buffer
        // length, so > 0 ends the loop only at the end.
        while (count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) > 0)
        {
            count += n;
        }
        return count;
    }

    /**
     * Looks up a name of the given kind (folder or not) in whichever listing of the other folder
     * exists, the File array or the SAF cursor, and stores the hit in retData. The array is
     * scanned to the end and a second hit with the same name and kind is recorded as an error. In
     * the cursor the first hit returns at once, with parent supplying the tree URI for the child
     * document. With neither listing an error is recorded.
     */
    private boolean findChild(String child, boolean folderObject, File[] files, Cursor cursor, FilePair retData, SafDocument parent)
    {
        // Returns false on error, otherwise true whether or not a match was found.

        retData.file = null;
        retData.document = null;

        if (files != null)
        {
            for (File entry: files)
            {
                if (entry.getName().equals(child) && (entry.isDirectory() == folderObject))
                {
                    if (retData.file != null)
                    {
                        errors.append(String.format("%s %s found twice! ", (!folderObject) ? "File" : "Folder", entry.getAbsolutePath()));
                        return false;
                    }
                    else
                    {
                        retData.file = entry;
                    }
                }
            }
        }
        else if (cursor != null)
        {
            // The cursor is rewound for every lookup, so each search scans all rows; callers
            // iterate the other folder's cursor, whose position this does not move.
            if (cursor.moveToFirst())
            {
                do
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        errors.append("Unexpected SDK version! ");
                        return false;
                    }

                    if ((cursor.getString(1).equals(child)) && (cursor.getString(4).equals(DocumentsContract.Document.MIME_TYPE_DIR) == folderObject))
                    {
                        Uri uri = DocumentsContract.buildDocumentUriUsingTree(parent.getUri(), cursor.getString(0));

                        if (retData.document == null)
                        {
                            retData.document = SafDocument.fromUri(context, uri);
                            return true;
                        }
                        else
                        {
                            errors.append(String.format("%s %s found twice! ", (!folderObject) ? "File" : "Folder", MainActivity.toReadablePath(uri.toString())));
                            return false;
                        }
                    }
                }
                while(cursor.moveToNext());
            }
        }
        else
        {
            errors.append("Searching for ").append(child).append(". Null cursor! ");
            return false;
        }

        return true;
    }

    /**
     * Lists a SAF folder's children with MainActivity.DOCUMENT_PROJECTION. Returns null below API 21 or
     * when the query throws. The caller closes the cursor.
     */
    private Cursor queryChildren(SafDocument fd)
    {
        Cursor cursor = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Uri uri = fd.getUri();
            ContentResolver contentResolver = context.getContentResolver();

            // getDocumentId takes the folder's id from its own document URI, and
            // buildChildDocumentsUriUsingTree turns it into the URI that lists its children.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));

            try
            {
                cursor = contentResolver.query(childrenUri, MainActivity.DOCUMENT_PROJECTION, null, null, null);
            } catch (Exception ee)
            {
                // A failed query leaves the cursor null.
            }
        }

        return cursor;
    }

    /**
     * Strips basePath from fullPath after both go through MainActivity.toReadablePath; for example
     * base "/x/a" and full "/x/a/b/c.txt" give "b/c.txt".
     */
    private String relativePath(String basePath, String fullPath)
    {
        basePath = MainActivity.toReadablePath(basePath);
        fullPath = MainActivity.toReadablePath(fullPath);

        // The added slash keeps a sibling such as "/x/ab/f" from being cut as if it were under
        // "/x/a"; paths outside basePath come back whole.
        if (fullPath.startsWith(basePath + "/"))
        {
            return fullPath.substring(basePath.length() + 1);
        }

        return fullPath;
    }

    /**
     * True for a zero-length file or a folder with no children. A File folder that can't be listed
     * counts as not empty; a SAF listing that throws records an error, which stops the walk, and
     * returns false.
     */
    private boolean isObjectEmpty(File file, SafDocument document)
    {
        if (file != null)
        {
            if (file.isDirectory())
            {
                File[] children = file.listFiles();
                if (children == null) { return false; }
                if (children.length == 0) { return true; }
                return false;
            }
            else
            {
                if (file.length() == 0) { return true; }
                return false;
            }
        }
        else
        {
            if (document.isDirectory())
            {
                try
                {
                    SafDocument[] children = MainActivity.listSafDocuments(context, document.getUri().toString(), null);
                    if ((children != null) && (children.length == 0)) { return true; }
                }
                catch (Exception e)
                {
                    errors.append(String.format("isObjectEmpty_inThread %s\n%s ", document.getUri().toString(), e.toString()));
                }

                return false;
            }
            else
            {
                if (document.length() == 0) { return true; } // Get document length
                return false;
            }
        }
    }

    /**
     * Rebuilt after every entry so getProgressText shows running counts while the worker is busy.
     */
    private void updateProgress()
    {
        summary.setLength(0);
        summary.append(String.format(Locale.US, "Compared\nfolders: %d\nfiles: %d", folderCount, fileCount));
    }

    /**
     * Acts only while the worker is alive. Appending to errors first means compareFolders stops at
     * its next check and getResult later returns -1.
     */
    public void cancel()
    {
        if (worker != null)
        {
            if (worker.isAlive())
            {
                errors.append("Interrupted by user. ");
                worker.interrupt();
            }
        }
    }

    public boolean isFinished() { return finished; }

    public String getProgressText() {return summary.toString(); }

    /**
     * Copies results into the caller's builders and list. Returns 0 while the worker is alive,
     * with a message in errors and paths and differences untouched; 1 when no error was recorded;
     * -1 when one was, with the error text appended. The caller's summary and errors are cleared
     * in every case.
     */
    public int getResult(StringBuilder path1out, StringBuilder path2out, StringBuilder summary, StringBuilder errors, List differences)
    {
        summary.setLength(0);
        errors.setLength(0);

        if (isRunning())
        {
            errors.append("Comparison ongoing...");
            return 0;
        }

        path1out.setLength(0);
        path2out.setLength(0);
        path1out.append(folder1Path);
        path2out.append(folder2Path);

        differences.clear();
        differences.addAll(this.differences);

        this.finished = false;

        // This final summary uses its own one-line format, unlike the multi-line progress text.
        summary.append(String.format(Locale.US, "Compared files: %d  Sub folders: %d", fileCount, folderCount));

        if (this.errors.length() == 0)
        {
            return 1;
        }

        errors.append(this.errors);
        return -1;
    }

    public boolean isRunning() { return ((worker != null) && worker.isAlive()); }

    /**
     * Validates the request on the caller's thread; checks run in order and the first that fails
     * puts its reason in errors and returns false. Only when all pass are state reset, parameters
     * stored and a new worker started.
     */
    public boolean startComparison(String folder1, String folder2, boolean quickCompare, Context context, StringBuilder errors)
    {
        errors.setLength(0);

        boolean ret = false;
        String s = "";

        if (isRunning())
        {
            s = "Busy.";
        }
        else if ((MainActivity.isSafPath(folder1) || MainActivity.isSafPath(folder2)) && (context == null))
        {
            s = "SAF path but null context.";
        }
        else if ((folder1.isEmpty()) || (folder2.isEmpty()))
        {
            s = "Invalid (empty) folder.";
        }
        else if ((folder1.equals("/")) || (folder2.equals("/")))
        {
            s = "Root folder is not allowed for comparison!";
        }
        else if (folder1.equals(folder2))
        {
            s = "Folder 1 and 2 are the same!";
        }
        else
        {
            // Trailing slashes make the nesting test compare whole path parts: "/x/a/" against
            // "/x/ab/" passes, while "/x/a/" against "/x/a/b/" is rejected.
            String check1 = MainActivity.toReadablePath(folder1) + "/";
            String check2 = MainActivity.toReadablePath(folder2) + "/";

            if ((check2.startsWith(check1)) || (check1.startsWith(check2)))
            {
                s = "One folder is sub folder of the other!";
            }
            else
            {
                reset();

                this.folder1Path = folder1;
                this.folder2Path = folder2;
                this.quickCompare = quickCompare;
                this.context = context;

                // Gives the progress text zero counts before the worker has listed anything.
                updateProgress();

                ret = true;

                worker = new Thread()
                {
                    @Override
                    public void run()
                    {
                        runComparison();
                    }
                };

                worker.start();
            }
        }

        if (!ret) errors.append(s);
        return ret;
    }

    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        // The attaching activity must implement Host, or this cast throws ClassCastException.
        listener = (FolderCompareFragment.Host) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A retained fragment survives activity recreation, so the worker thread and the results
        // held in fields outlive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }
}
