/*
 * Runs one long file operation at a time on a background thread and reports its progress and
 * outcome, for both plain file system paths and Storage Access Framework document URIs.
 * startAction checks the arguments, clears the previous state, stores sources, target and action
 * code in fields, and starts a worker that calls runAction, which dispatches on the code; a move
 * runs as a copy followed by a delete. Loops write into statusText and stop when the worker is
 * interrupted or the shared errors buffer is non-empty. The UI polls isRunning and getStatus, then
 * reads the outcome with getResultMessage, while writeLog appends records to a rotating log file.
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
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import saf.SafDocument;

/**
 * Holds the complete state of a single action in fields that the worker thread writes and the UI
 * thread reads. The StringBuffer fields have synchronized methods, so getStatus can read
 * statusText while the worker rewrites it. Because the fragment keeps its instance, a running
 * action and its results survive recreation of the activity.
 */
public class FileOperationFragment extends Fragment {

    // Constants -------------------------------------------------------------------------------------------------------------------------------

    public final static String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Indexed by action code when writeLog writes a header, so index 0 is a placeholder and index
     * 1 is "COPY FILE". The array has 19 entries (indexes 0 to 18), so code 19 (zip inspection)
     * falls outside it and writeLog writes its "Unknown action type" header for that code.
     */
    public static final String[] ACTION_NAMES = {"-", "COPY FILE", "DUPLICATE FILE", "DELETE FILE", "MOVE FILE", "COMPRESS FILE ZIP", "COMPRESS FILE GZ", "EXTRACT FILE", "CHECKSUM", "COPY FOLDER", "DELETE FOLDER", "COMPRESS FOLDER",
            "SEARCH", "CREATE TEST FILES", "DELETE EMPTY FOLDER", "CREATE FILE", "CREATE FOLDER", "RENAME FILE", "RENAME FOLDER"};

    /**
     * Used only by writeLog for record timestamps. The fixed US locale keeps digits and separators
     * the same on every device.
     */
    private final static SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Starts each header or test record on a new physical line of the log. The later segments of a
     * record are joined with a literal backslash and n (two characters), so each record stays on a
     * single line.
     */
    private final static String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Passed as the MIME type when SAF creates zip and gz archive documents in runAction.
     */
    private final static String DEFAULT_MIME_TYPE = null;

    // Search ----------------------------------------------------------------------------------------------------------------------------------
    public String[] excludedFolderNames;
    /**
     * When true, isIncludable skips its existence, type and access checks, and searchFolder does
     * not set skipExistenceChecks for the restricted filter.
     */
    public boolean skipValidation;
    // Settings --------------------------------------------------------------------------------------------------------------------------------
    public boolean includeHidden;
    /**
     * 0 removes the listed root folders from a root search, 1 keeps only the listed ones, and 2
     * turns root folder filtering off.
     */
    public int folderFilterMode;
    /**
     * A search stops as soon as the number of found entries reaches this value. With 500, the
     * 500th match is added, a limit message goes into errors and the worker is interrupted. A
     * value of 0 or less stops the search after the first match.
     */
    public int maxResults;
    // Callback --------------------------------------------------------------------------------------------------------------------------------
    private ActionHost host = null;

    // Private members -------------------------------------------------------------------------------------------------------------------------

    private Thread worker = null;

    /**
     * Rebuilt in full by updateProgress, updateExtractProgress and setStatus, so the UI always
     * reads one complete message.
     */
    private StringBuffer statusText = new StringBuffer();
    /**
     * Current action code. In move mode it is 1 while the copy runs and is switched to 3 for the
     * delete phase.
     */
    private int actionType = 0;
    /**
     * Copied from the caller's list by startAction. getResultMessage compares its length with
     * processedCount to decide success for per-item actions.
     */
    private String[] sourcePaths = null;
    /**
     * Destination folder as passed by the caller. The duplicate action overwrites it with the
     * source's parent folder so the copy lands beside the original.
     */
    private String targetPath = "";
    /**
     * Needed for every SAF call (content resolver, document lookups). startAction sets it and
     * resetState clears it to null.
     */
    public Context context = null;
    /**
     * Name of the item being processed, shown in status lines and used as the default copy name in
     * copyFile.
     */
    private String currentName = "";
    /**
     * Counts finished items. Copy, delete and archive actions count source files, while folder
     * copy, folder delete and folder compress count the files inside the folder. Extraction counts
     * 1 for the whole archive.
     */
    private int processedCount = 0;
    /**
     * Any text here means failure, and every loop also treats a non-empty buffer as a stop signal,
     * so appending a message aborts the rest of the operation. Messages end with a space so
     * consecutive ones stay readable.
     */
    private StringBuffer errors = new StringBuffer();
    /**
     * Set to true just before anything is created, written or deleted. A failed action then
     * returns -2 instead of -1 and warns that output may be incomplete.
     */
    private boolean dataWritten = false;
    /**
     * Set by finishAction and cleared by getResultMessage and resetState. In move mode it is
     * already true after the copy phase while the worker keeps running, which is why
     * getResultMessage checks isRunning first.
     */
    private boolean finished = false;
    /**
     * Set for action 4. The worker then runs a delete pass after a fully successful copy, and
     * messages speak of moving.
     */
    private boolean moveMode = false;
    /**
     * Files written by an extraction, or file entries counted by zip inspection. It is kept apart
     * from processedCount, which stays per archive.
     */
    private int extractedCount = 0;
    /**
     * File name chosen for a duplicate or for a new archive. Messages join it with targetPath.
     */
    private String newName = "";
    /**
     * Lowercase hex digests filled by the checksum action only after the whole file has been read.
     */
    private StringBuffer md5Hex = new StringBuffer();
    private StringBuffer sha1Hex = new StringBuffer();
    private StringBuffer sha256Hex = new StringBuffer();
    /**
     * Zip inspection listing. The summary line is inserted at its front after all entries are
     * read.
     */
    private StringBuffer inspectionReport = new StringBuffer();
    /**
     * Search criteria and results. The caller must set its context before a search; the SAF branch
     * reads it, and getResultMessage nulls it again.
     */
    public FolderView searchOptions = new FolderView();
    // Logging.
    public String logFilePath = "";
    /**
     * Receives the previous log contents when rotateLog renames the current log.
     */
    public String oldLogFilePath = "";
    /**
     * Scratch flag written by the restricted-item filter while one item is tested.
     */
    private boolean invalidFile = false;

    // Search ----------------------------------------------------------------------------------------------------------------------------------

    private boolean matchesDocument(final SafDocument df, final Cursor cursor, final String name) {
        // searchTargets 0 accepts only files and 1 only folders; any other value accepts both.
        if ((searchOptions.searchTargets == 0 && df.isDirectory()) || (searchOptions.searchTargets == 1 && !df.isDirectory())) {
            return false;
        }
        // Modes 10 to 13 require the name to equal, contain, start with or end with nameValue;
        // modes 14 to 17 reject those same cases. All comparisons ignore case, so nameValue "Rep"
        // with mode 12 accepts "report.txt".
        if (searchOptions.nameEnabled) {
            if (searchOptions.nameMatchMode == 10 && !name.equalsIgnoreCase(searchOptions.nameValue)) {
                return false;
            }
            if (searchOptions.nameMatchMode == 11 && !name.toLowerCase().contains(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 12 && !name.toLowerCase().startsWith(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 13 && !name.toLowerCase().endsWith(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 14 && name.equalsIgnoreCase(searchOptions.nameValue)) {
                return false;
            }
            if (searchOptions.nameMatchMode == 15 && name.toLowerCase().contains(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 16 && name.toLowerCase().startsWith(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 17 && name.toLowerCase().endsWith(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
        }
        // A second name condition with the same mode codes, so two can combine. For example, mode
        // 11 with "log" on the first and mode 17 with ".gz" here accepts "app.log" but rejects
        // "app.log.gz".
        if (searchOptions.nameNotEnabled) {
            if (searchOptions.nameNotMatchMode == 10 && !name.equalsIgnoreCase(searchOptions.nameNotValue)) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 11 && !name.toLowerCase().contains(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 12 && !name.toLowerCase().startsWith(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 13 && !name.toLowerCase().endsWith(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 14 && name.equalsIgnoreCase(searchOptions.nameNotValue)) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 15 && name.toLowerCase().contains(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 16 && name.toLowerCase().startsWith(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 17 && name.toLowerCase().endsWith(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
        }
        // timeFrame is the item's age in milliseconds, and runAction has already converted
        // timestamp to milliseconds. With a one hour limit (3,600,000), an item changed ten
        // minutes ago (600,000) passes "newer than" and fails "older than".
        if (searchOptions.timeEnabled) {
            final int comp = searchOptions.timeComparison;
            final long timeFrame = (System.currentTimeMillis() - cursor.getLong(2));
            if (comp == 0) { // Newer than.
                if (timeFrame > searchOptions.timestamp) {
                    return false;
                }
            } else { // Older than.
                if (timeFrame < searchOptions.timestamp) {
                    return false;
                }
            }
        }
        // Folders skip the size filter. An item whose size equals sizeValue passes both
        // comparisons, since neither strict test rejects it.
        if (searchOptions.sizeEnabled && !df.isDirectory()) {
            if (searchOptions.sizeComparison == 0) { // Smaller than.
                if (cursor.getLong(3) > searchOptions.sizeValue) {
                    return false;
                }
            } else { // Larger than.
                if (cursor.getLong(3) < searchOptions.sizeValue) {
                    return false;
                }
            }
        }
        // Only read and write can be tested on a SafDocument. For kind 2, a document passes when
        // the filter is not negated and is rejected when it is negated.
        if (searchOptions.attributeEnabled) {
            if (searchOptions.attributeNegated == 0) {
                if (searchOptions.attributeKind == 0 && !df.canRead()) {
                    return false;
                }
                if (searchOptions.attributeKind == 1 && !df.canWrite()) {
                    return false;
                }
            } else {
                if (searchOptions.attributeKind == 0 && df.canRead()) {
                    return false;
                }
                if (searchOptions.attributeKind == 1 && df.canWrite()) {
                    return false;
                }
                if (searchOptions.attributeKind == 2) { // can execute
                    return false;
                }
            }
        }
        if (searchOptions.hiddenEnabled) {
            if (searchOptions.hiddenState == 0) {
                return false;
            }
        }
        if (searchOptions.restrictedEnabled) {
            invalidFile = false;
            if (searchOptions.restrictedState == 0 && !invalidFile) {
                return false;
            }
        }
        return true;
    }

    // Public methods --------------------------------------------------------------------------------------------------------------------------

    public static String actionName(final int actionType) {
        if (actionType == 1) {
            return "Copy";
        } else if (actionType == 2) {
            return "Duplicate";
        } else if (actionType == 3) {
            return "Delete";
        } else if (actionType == 4) {
            return "Move";
        } else if (actionType == 5) {
            return "Compress - zip";
        } else if (actionType == 6) {
            return "Compress - gz";
        } else if (actionType == 7) {
            return "Extract";
        } else if (actionType == 8) {
            return "Checksum";
        } else if (actionType == 9) {
            return "Copy folder";
        } else if (actionType == 10) {
            return "Delete folder";
        } else if (actionType == 11) {
            return "Compress folder";
        } else if (actionType == 12) {
            return "Search";
        } else if (actionType == 13) {
            return "Create test files";
        } else if (actionType == 19) {
            return "Inspect zip file";
        } else {
            return String.format(Locale.US, "<%d>", actionType);
        }
    }

    /**
     * Looks for fileName_copy, fileName_copy2, fileName_copy3 etc in the target folder until a free name is found.
     */
    private String findCopyName(final File targetFolder, final SafDocument documentTargetFolder, final String fileName) {
        int i = 0;
        final String[] fileNameAndExt = splitExtension(fileName);
        String candidateName = "";
        Cursor c = null;

        try {
            // Child listing through a tree URI needs Lollipop or later. If no cursor is opened,
            // every candidate counts as free.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && documentTargetFolder != null) {
                final ContentResolver resolver = context.getContentResolver();
                final Uri uri = documentTargetFolder.getUri();
                final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
                c = resolver.query(childrenUri, MainActivity.NAME_PROJECTION, null, null, null);
            }
            while (++i <= 100) {
                if (i == 1) {
                    candidateName = String.format("%s_copy%s", fileNameAndExt[0], fileNameAndExt[1]);
                } else {
                    candidateName = String.format(Locale.US, "%s_copy%d%s", fileNameAndExt[0], i, fileNameAndExt[1]);
                }
                // If file exists in target folder, check next.
                boolean exists;
                // For a plain folder each candidate is tested on disk. documentTargetFolder is
                // only used when this is null.
                if (targetFolder != null) {
                    exists = new File(targetFolder.getAbsolutePath() + FILE_SEPARATOR + candidateName).exists();
                } else {
                    // If cursor is null, filename can't exist.
                    exists = false;
                    // moveToFirst rewinds the cursor so each candidate is compared against every
                    // child again. The match is exact and case-sensitive.
                    if (c != null && c.moveToFirst()) {
                        do {
                            if (c.getString(0).equals(candidateName)) {
                                exists = true;
                                break;
                            }
                        } while (c.moveToNext());
                    }
                }
                // If new name is valid, break, otherwise continue to get next new name.
                if (!exists) {
                    break;
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed on every path, including when the query or a row read throws.
            if (c != null) {
                c.close();
            }
        }
        // i is the index of the free candidate when the loop breaks, and 101 when all 100 tries
        // were taken.
        return i < 100 ? candidateName : "";
    }

    /**
     * Looks for target file named like archive and then look for archive_2, archive_3 etc until a free name is found.
     */
    private String findFreeArchiveName(final String ext) {
        String baseName;
        String archiveName = "";
        String freeName = "";
        int i = 0;

        if (sourcePaths.length == 1) {
            baseName = MainActivity.getFileName(sourcePaths[0]);
            i = 0;
            while (++i <= 100) {
                if (i == 1) {
                    freeName = String.format("%s%s", baseName, ext);
                } else {
                    freeName = String.format(Locale.US, "%s_%d%s", baseName, i, ext);
                }
                // If file exists in target folder, check next.
                boolean exists = true; // Assume it exists.
                // SAF targets are checked with safChildExists, given a null error buffer, and
                // plain folders with File.exists; the name is free only if the check says it is
                // absent.
                if (MainActivity.isSafPath(targetPath)) {
                    if (!MainActivity.safChildExists(context, targetPath, freeName, null)) {
                        exists = false;
                    }
                } else if (!(new File(targetPath + FILE_SEPARATOR + freeName).exists())) {
                    exists = false;
                }
                // If name is free, break, otherwise continue to get next free name.
                if (!exists) {
                    break;
                }
            }
        } else if (sourcePaths.length > 1) {
            // For several sources the same search runs with the fixed base "archive".
            baseName = "archive";
            i = 0;
            while (++i <= 100) {
                if (i == 1) {
                    freeName = String.format("%s%s", baseName, ext);
                } else {
                    freeName = String.format(Locale.US, "%s_%d%s", baseName, i, ext);
                }
                // If file exists in target folder, check next.
                boolean exists = true; // Assume it exists.
                if (MainActivity.isSafPath(targetPath)) {
                    if (!MainActivity.safChildExists(context, targetPath, freeName, null)) {
                        exists = false;
                    }
                } else if (!(new File(targetPath + FILE_SEPARATOR + freeName).exists())) {
                    exists = false;
                }
                // If name is free, break, otherwise continue to get next free name.
                if (!exists) {
                    break;
                }
            }
        }

        // i stays 0 when sourcePaths is empty, so freeName is still "" and "" is returned.
        if (i < 100 && freeName != null) {
            archiveName = freeName;
        }
        return archiveName;
    }

    /**
     * Decides whether searchFolder looks at an item at all. Null is always rejected. Unless checks
     * are skipped, the item must exist, be a file or a folder, and if a folder be listable or
     * otherwise accessible. The hidden test comes last.
     */
    private boolean isIncludable(final File f, final boolean hiddenFilterSearchOnly, final boolean skipExistenceChecks, final boolean canList, final boolean canAccess) {
        if (f == null) {
            return false;
        }
        if (!skipExistenceChecks && !skipValidation) {
            if (!f.exists()) {
                return false;
            }
            if (!f.isDirectory() && !f.isFile()) {
                return false;
            }
            if (f.isDirectory() && !canList && !canAccess) {
                return false;
            }
        }
        // Not hidden item, or hidden items are included.
        return hiddenFilterSearchOnly || includeHidden || !f.isHidden();
    }

    // Private methods -------------------------------------------------------------------------------------------------------------------------

    private void rotateLog() {
        if (logFilePath.isEmpty()) {
            return;
        }
        // Check size.
        final File logFile = new File(logFilePath);
        if (!logFile.exists() || logFile.length() <= 5000) {
            return;
        }
        final File oldLogFile = new File(oldLogFilePath);
        if (oldLogFile.exists()) {
            oldLogFile.delete();
        }
        logFile.renameTo(oldLogFile);
    }

    /**
     * params f and df should not both be non-null.
     */
    private void searchFolder(final File f, final SafDocument df, final int level) {
        if (f == null && df == null) {
            return;
        }

        if (f != null) { // Normal file system object.

            // listFiles returns null for folders it cannot read, so two MainActivity fallbacks are
            // tried in turn before the folder is given up.
            File[] fsList = f.listFiles();
            if (fsList == null) {
                fsList = MainActivity.listFilesAlternate(f.getAbsolutePath());
            }
            if (fsList == null) {
                fsList = MainActivity.listFilesFallback(f.getAbsolutePath());
            }

            if (fsList != null) {

                // Only the top level of a search started at "/" is filtered. Excluded entries are
                // set to null in place and skipped by the loop below.
                if (level == 0 && f.getAbsolutePath().equals("/")) {
                    // About to process root level. Replace filtered root folders in fsList with nulls if the option is set.
                    if (folderFilterMode != 2) {
                        filterFolders(fsList);
                    }
                }

                int t = 0;
                final int fsListSize = fsList.length;
                while (t < fsListSize) {
                    // On root level, excluded files wil be null.
                    if (fsList[t] == null) {
                        ++t;
                        continue;
                    }
                    // Limit processed items.
                    if (processedCount >= 1000000) {
                        errors.append("Max number of search items reached. ");
                        if (!worker.isInterrupted()) {
                            worker.interrupt(); // Stop search thread, but only if it's not already signaled.
                        }
                        break;
                    }
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }

                    {
                        final File current = fsList[t];

                        // Check access.
                        final boolean directoryAccess = !current.isDirectory() || current.listFiles() != null;
                        final boolean fileAccess = directoryAccess || MainActivity.canAccessFile(current.getAbsolutePath());
                        // With the hidden filter on and hidden items excluded by settings, hidden
                        // items must still reach matchesSearchFilter so the filter can select
                        // them.
                        final boolean hiddenFilterSearchOnly = searchOptions.hiddenEnabled && !includeHidden;
                        // With the restricted filter on, missing or unreadable items must reach
                        // matchesSearchFilter, so the existence checks of isIncludable are
                        // skipped.
                        final boolean skipExistenceChecks = searchOptions.restrictedEnabled && !skipValidation;
                        if (!isIncludable(current, hiddenFilterSearchOnly, skipExistenceChecks, directoryAccess, fileAccess)) {
                            ++t;
                            continue;
                        }
                        // Only items that pass isIncludable are counted, so skipped hidden items
                        // do not count towards the 1,000,000 cap.
                        ++processedCount; // Total number of items investigated.

                        boolean match = false;
                        if (matchesSearchFilter(current)) {
                            searchOptions.entries.add(new FileEntry(current, true, directoryAccess, fileAccess));
                            match = true;
                            // Limit found items.
                            if (searchOptions.entries.size() >= maxResults) {
                                errors.append("Max number of found search items reached. ");
                                if (!worker.isInterrupted()) {
                                    worker.interrupt(); // Stop search thread.
                                }
                                break;
                            }
                        }

                        // The status is refreshed once per 100 items; for action 12 updateProgress
                        // shows the looked-at and found counts.
                        if (processedCount % 100 == 0) {
                            // Update status every 100th item.
                            updateProgress(0L);
                        }

                        // Recursive call of sub folder.
                        if (current.isDirectory() && searchOptions.includeSubfolders && (!match || searchOptions.searchTargets == 0 || searchOptions.searchInFoundFolders)) {
                            searchFolder(current, null, level + 1); // Recursive.
                        }
                    }
                    ++t;
                } // End for loop

                // Stops before the data partition pass as well when the walk was cut short.
                if (worker.isInterrupted() || errors.length() > 0) {
                    return;
                }

                // The plain listing of "/" does not reach the data partitions, so after the root
                // loop each partition is searched as a SAF document one level down.
                if (level == 0 && f.getAbsolutePath().equals("/")) {
                    // Special case: Need to process data partitions separately.
                    final List<SafDocument> dataPartitions = new ArrayList<>();
                    MainActivity.addDataPartitions(searchOptions.context, dataPartitions);
                    for (final SafDocument dp : dataPartitions) {
                        searchFolder(null, dp, level + 1); // Recursive.
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // SAF.
            final ContentResolver resolver = searchOptions.context.getContentResolver();
            final Uri uri = df.getUri();
            final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            Cursor cursor = null;
            try {
                // Columns used from DOCUMENT_PROJECTION are 0 as document id, 1 as display name
                // and 4 as MIME type, plus 2 and 3 inside matchesDocument.
                cursor = resolver.query(childrenUri, MainActivity.DOCUMENT_PROJECTION, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Limit processed items.
                        if (processedCount >= 1000000) {
                            errors.append("Max number of search items reached. ");
                            if (!worker.isInterrupted()) {
                                worker.interrupt(); // Stop search thread, but only if it's not already signaled.
                            }
                            break;
                        }
                        if (worker.isInterrupted() || errors.length() > 0) {
                            break;
                        }
                        // Building the child URI from the tree URI and the child's document id
                        // lets the child be opened and queried within the same tree.
                        final Uri item = DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0));
                        final SafDocument dfCurrent = SafDocument.fromUri(searchOptions.context, item);
                        // SAF rows carry no directory flag, so folders are recognised by the
                        // directory MIME type.
                        final boolean isFolder = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(4));
                        ++processedCount; // Total number of items investigated.

                        boolean match = false;
                        // Folders get their name through getFolderName from the URI and display
                        // name; files use the display name directly.
                        if (matchesDocument(dfCurrent, cursor, isFolder ? MainActivity.getFolderName(dfCurrent.getUri().toString(), cursor.getString(1)) : cursor.getString(1))) {
                            searchOptions.entries.add(new FileEntry(cursor, dfCurrent, searchOptions.context, item.toString(), true));
                            match = true;
                            // Limit found items.
                            if (searchOptions.entries.size() >= maxResults) {
                                errors.append("Max number of found search items reached. ");
                                if (!worker.isInterrupted()) {
                                    worker.interrupt(); // Stop search thread.
                                }
                                break;
                            }
                        }

                        if (processedCount % 100 == 0) {
                            // Update status every 100th item.
                            updateProgress(0L);
                        }

                        // Recursive call of sub folder.
                        if (isFolder && searchOptions.includeSubfolders && (!match || searchOptions.searchTargets == 0 || searchOptions.searchInFoundFolders)) {
                            searchFolder(null, dfCurrent, level + 1); // Recursive.
                        }
                    }
                } else {
                    // A null cursor or an exception becomes an error entry in the results rather
                    // than text in errors, so the rest of the search goes on.
                    searchOptions.entries.add(new FileEntry("Error: Null cursor!"));
                }
            } catch (Exception e) {
                searchOptions.entries.add(new FileEntry(String.format("Error: %s", e.toString())));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * FileEntry.sortMode is static and read by its comparison, so it must be set before sorting. A
     * failed sort leaves the list unsorted and adds a note entry.
     */
    private void sortResults() {
        try {
            FileEntry.sortMode = searchOptions.displayMode;
            Collections.sort(searchOptions.entries);
        } catch (Exception e) {
            searchOptions.entries.add(new FileEntry("Sorting failed?"));
        }
    }

    /**
     * Split extension for filename with extension.
     *
     * @return An array containing file name without extension and file extension including separator (dot) for filename.
     */
    private static String[] splitExtension(final String fileName) {
        final String[] result = new String[]{"", ""};
        if (fileName == null) {
            return result;
        }
        final int separatorPos = fileName.lastIndexOf('.');
        if (separatorPos >= 0) {
            result[0] = fileName.substring(0, separatorPos); // Name without extension.
            result[1] = fileName.substring(separatorPos); // Extension + separator.
        } else {
            result[0] = fileName;
        }
        return result;
    }

    /**
     * Rebuilds the status text for the current action code. Per-item actions show a 1-based
     * position that stops at the total: with 3 files and 1 done it reads "file 2 of 3", and after
     * all 3 it stays at "3 of 3". Codes without a case leave the text empty.
     */
    private void updateProgress(final long progressPercent) {
        statusText.setLength(0);

        if (actionType == 1) {
            statusText.append(String.format(Locale.US, "Copying file %d of %d.\n%s\n%d %% done", processedCount < sourcePaths.length ? processedCount + 1 : processedCount,
                    sourcePaths.length, currentName, progressPercent));

        } else if (actionType == 9) {
            statusText.append(String.format(Locale.US, "Copying file %s\n%d %% done\nFiles copied: %d", currentName, progressPercent, processedCount));

        } else if (actionType == 11) {
            statusText.append(String.format(Locale.US, "Compressing file %s\n%d %% done\nFiles done: %d", currentName, progressPercent, processedCount));

        } else if (actionType == 10) {
            statusText.append(String.format(Locale.US, "Deleting file %s\nFiles deleted: %d", currentName, processedCount));

        } else if (actionType == 2) {
            statusText.append(String.format(Locale.US, "Duplicating %s\n%d %% done", currentName, progressPercent));

        } else if (actionType == 3) {
            statusText.append(String.format(Locale.US, "Deleting file %d of %d.\n%s", processedCount < sourcePaths.length ? processedCount + 1 : processedCount,
                    sourcePaths.length, currentName));

        } else if (actionType == 5 || actionType == 6) {
            statusText.append(String.format(Locale.US, "Compressing file %d of %d.\n%s\n%d %% done", processedCount < sourcePaths.length ? processedCount + 1 : processedCount,
                    sourcePaths.length, currentName, progressPercent));

        } else if (actionType == 7) {
            statusText.append(String.format(Locale.US, "Extracting.\n%s\n%d %% done", currentName, progressPercent));

        } else if (actionType == 8) {
            statusText.append(String.format(Locale.US, "Calculating checksum.\n%s\n%d %% read", currentName, progressPercent));

        } else if (actionType == 19) {
            statusText.append(String.format(Locale.US, "Inspecting zip file.\n%s\n%d %% done", currentName, progressPercent));

        } else if (actionType == 12) {
            statusText.append(String.format(Locale.US, "%d items investigated. %d found.", processedCount, searchOptions.entries.size()));
        }
    }

    /**
     * Extraction and inspection report bytes written instead of a percentage, since a zip stream
     * gives no total size in advance.
     */
    private void updateExtractProgress(final long bytes, final boolean usePowerDecimals) {
        statusText.setLength(0);

        if (actionType == 7) {
            statusText.append(String.format(Locale.US, "Extracting.\n%s\n%s done", currentName, FileUtils.formatSizeBinary(bytes, false)));
        } else if (actionType == 19) {
            statusText.append(String.format(Locale.US, "Inspecting.\n%s\n%s done", currentName, FileUtils.formatSizeBinary(bytes, false)));
        }
    }

    /**
     * Used where a fixed message replaces the progress text, such as the "Preparing" message or a
     * test object's name.
     */
    private void setStatus(final String text) {
        statusText.setLength(0);
        statusText.append(text);
    }

    /**
     * Writes a file of exactly fileSize bytes by repeating a buffer of the file name and nine
     * 36-byte lines. For "test0001.txt" the buffer is 13 + 324 = 337 bytes, so 1,024 bytes take
     * three full writes (1,011) and a final 13-byte write. processedCount grows only when the file
     * is complete.
     */
    private void createTestFile(final String targetFolder, final SafDocument dfTargetFolder, final String newFileName, final long fileSize) {
        OutputStream outputStream = null;
        ParcelFileDescriptor pfdTarget = null;

        try {
            if (dfTargetFolder != null) {
                // An existing document of the same name is reused; the "rwt" open below truncates
                // it, so its content is replaced.
                SafDocument targetFile = MainActivity.findChildDocument(context, dfTargetFolder, newFileName, true);
                if (targetFile == null) {
                    dataWritten = true;
                    targetFile = dfTargetFolder.createFile(null, newFileName);
                }
                if (targetFile == null) {
                    errors.append(String.format("Failed creating target file.\n%s\n%s ", targetFolder, newFileName));
                    return;
                }
                // "rwt" opens for reading and writing and truncates, so stale bytes from a longer
                // earlier file cannot remain.
                pfdTarget = context.getContentResolver().openFileDescriptor(targetFile.getUri(), "rwt");
                if (pfdTarget == null) {
                    errors.append(String.format("Failed creating pfd for.\n%s\n%s ", targetFolder, newFileName));
                    return;
                } else {
                    dataWritten = true;
                    outputStream = new FileOutputStream(pfdTarget.getFileDescriptor());
                }
            } else {
                final File targetFile = new File(targetFolder + FILE_SEPARATOR + newFileName);
                dataWritten = true;
                outputStream = new FileOutputStream(targetFile);
            }
            final byte[] buffer = (newFileName + "\n" + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n" + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n" + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n"
                    + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n" + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n" + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n"
                    + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n" + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n" + "ABCDEFGHIJKLMNOPQRSTUVXYZ0123456789\n").getBytes("UTF-8");
            long bytesSum = 0L;
            // Stops early on cancel or when any error has been recorded, leaving a shorter file
            // behind.
            while (bytesSum < fileSize && !worker.isInterrupted() && errors.length() <= 0) {
                dataWritten = true;
                if (bytesSum + buffer.length > fileSize) {
                    final int limitedLength = (int) (fileSize - bytesSum);
                    outputStream.write(buffer, 0, limitedLength);
                    bytesSum += limitedLength;
                } else {
                    outputStream.write(buffer, 0, buffer.length);
                    bytesSum += buffer.length;
                }
            }
            if (!worker.isInterrupted() && errors.length() == 0) {
                ++processedCount;
            }
        } catch (Exception e) {
            errors.append(String.format("%s\n%s ", e.toString(), newFileName));
            if (!worker.isInterrupted()) {
                worker.interrupt(); // Stop copy thread.
            }
        }
        // Closing happens after the try so it runs after success and after failure alike; a failed
        // close is recorded as an error too.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (pfdTarget != null) {
                pfdTarget.close();
            }
        } catch (Exception e) {
            errors.append(String.format("%s\n%s ", e.toString(), newFileName));
            if (!worker.isInterrupted()) {
                worker.interrupt(); // Stop copy thread.
            }
        }
    }

    /**
     * Adds one file as the entry path + "/" + name, or walks into a folder. Compressing
     * "/sdcard/Docs" holding "a.txt" and "Sub/b.txt" gives the entries "Docs/a.txt" and
     * "Docs/Sub/b.txt". Only files produce entries, so empty folders do not appear. I/O exceptions
     * reach runAction's catch.
     */
    private void addFileToZip(final String path, final String srcFile, final SafDocument df, final ZipOutputStream zip) throws IOException {
        final File f = df == null ? new File(srcFile) : null;
        currentName = f != null ? f.getName() : df.getName();

        // Valid source.
        if (!validatePath(f, df, srcFile, "file", true, true, false, false, false)) {
            return;
        }
        // Files are added directly, folders recursively.
        if ((f == null || !f.isDirectory()) && (df == null || !df.isDirectory())) {
            final byte[] buffer = new byte[4096];
            InputStream inputStream;
            if (f != null) {
                inputStream = new FileInputStream(srcFile);
            } else {
                inputStream = context.getContentResolver().openInputStream(df.getUri());
            }
            if (inputStream == null) {
                errors.append(String.format("No InputStream for %s", MainActivity.toReadablePath(srcFile)));
                return;
            }
            try {
                zip.putNextEntry(new ZipEntry(path + "/" + currentName));
                long bytesSum = 0L;
                long writeCount = 0L;
                int read = 0;
                while ((read = inputStream.read(buffer)) > 0) {
                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    bytesSum += read;
                    ++writeCount;
                    zip.write(buffer, 0, read);
                    // Progress is refreshed every 50 reads, about 200 KB with the 4,096-byte
                    // buffer. At 204,800 of 1,000,000 bytes it shows 20 %.
                    if (writeCount % 50 == 0) {
                        updateProgress((int) (100 * bytesSum / (f != null ? f.length() : df.getSize())));
                    }
                }
                // Counts files, not folders, so the folder compress result reports the number of
                // files zipped.
                if (!worker.isInterrupted() && errors.length() == 0) {
                    ++processedCount;
                }
            } finally {
                inputStream.close();
            }
        } else {
            addFolderToZip(path, srcFile, zip);
        }
    }

    /**
     * Resolves the folder string to a SAF document or a File and checks that it exists, is
     * readable and is a folder. Each child is passed to addFileToZip with the entry path extended
     * by this folder's name, so recursion mirrors the folder tree.
     */
    private void addFolderToZip(final String path, final String srcFolder, final ZipOutputStream zip) throws IOException {
        SafDocument df = null;
        File f = null;
        if (MainActivity.isSafPath(srcFolder)) {
            df = MainActivity.getSafDocument(context, srcFolder);
        } else {
            f = new File(srcFolder);
        }
        if (!validatePath(f, df, srcFolder, "folder", true, true, false, false, true)) {
            return;
        }
        if (f != null) {
            final String[] fileList = f.list();
            if (fileList != null) {
                for (final String fileName : fileList) {
                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    // The first level passes path "" and so uses the folder's own name as the
                    // path; deeper levels append it with "/".
                    addFileToZip(path.equals("") ? f.getName() : path + "/" + f.getName(), srcFolder + "/" + fileName, null, zip); // Recursive.
                }
            }
        } else {
            final SafDocument[] fileList = df.listChildren();
            if (fileList != null) {
                for (final SafDocument dfChild : fileList) {
                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    addFileToZip(path.equals("") ? df.getName() : path + "/" + df.getName(), dfChild.getUri().toString(), dfChild, zip); // Recursive.
                }
            }
        }
    }

    /**
     * Runs the enabled checks in a fixed order: exists, readable, writable, not a folder, is a
     * folder. The first failure appends one message and returns false. A SAF document takes
     * precedence over f. A read-only folder checked with writable set fails with "No write access
     * to folder".
     */
    private boolean validatePath(final File f, final SafDocument df, final String path, final String name, final boolean exists, final boolean readable, final boolean writable,
            final boolean isNotDir, final boolean isDir) {
        if (df != null) {
            if (exists && !df.exists()) {
                errors.append(String.format("Failed finding (%s) %s:\n%s ", "SAF", name, MainActivity.toReadablePath(path)));
                return false;
            }
            if (readable && !df.canRead()) {
                errors.append(String.format("No read access to (%s) %s:\n%s ", "SAF", name, MainActivity.toReadablePath(path)));
                return false;
            }
            if (writable && !df.canWrite()) {
                errors.append(String.format("No write access to (%s) %s:\n%s ", "SAF", name, MainActivity.toReadablePath(path)));
                return false;
            }
            if (isNotDir && df.isDirectory()) {
                errors.append(String.format("File expected, but (%s) object is a folder:\n%s ", "SAF", MainActivity.toReadablePath(path)));
                return false;
            }
            if (isDir && !df.isDirectory()) {
                errors.append(String.format("Folder expected, but (%s) object is a file:\n%s ", "SAF", MainActivity.toReadablePath(path)));
                return false;
            }
        } else {
            // Both objects are null when, for example, getSafDocument found no document for the
            // path.
            if (f == null) {
                errors.append(String.format("No File/DF %s:\n%s ", name, MainActivity.toReadablePath(path)));
                return false;
            }
            if (exists && !f.exists()) {
                errors.append(String.format("Failed finding %s:\n%s ", name, MainActivity.toReadablePath(path)));
                return false;
            }
            if (readable && !f.canRead()) {
                errors.append(String.format("No read access to %s:\n%s ", name, MainActivity.toReadablePath(path)));
                return false;
            }
            if (writable && !f.canWrite()) {
                errors.append(String.format("No write access to %s:\n%s ", name, MainActivity.toReadablePath(path)));
                return false;
            }
            if (isNotDir && f.isDirectory()) {
                errors.append(String.format("File expected, but object is a folder:\n%s ", MainActivity.toReadablePath(path)));
                return false;
            }
            if (isDir && !f.isDirectory()) {
                errors.append(String.format("Folder expected, but object is a file:\n%s ", MainActivity.toReadablePath(path)));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks for single file/folder conflict in root of zip archive.
     */
    private boolean checkZipConflicts(final File fileArchive, final SafDocument dfArchive, final File fileTarget, final SafDocument dfTarget) {
        boolean nameAndDataValid = true;
        InputStream fileInputStream = null;
        ZipInputStream zipInputStream = null;
        SafDocument[] listOfFiles = null;

        try {
            if (fileArchive != null) {
                fileInputStream = new FileInputStream(fileArchive);
                zipInputStream = new ZipInputStream(fileInputStream);
            } else {
                fileInputStream = context.getContentResolver().openInputStream(dfArchive.getUri());
                zipInputStream = new ZipInputStream(fileInputStream);
            }
            ZipEntry ze = null;
            while ((ze = zipInputStream.getNextEntry()) != null) { // For each file/folder in archive.
                // Entry in a sub folder, only the top folder is checked.
                if (dfTarget != null && ze.getName().contains("/")) {
                    // For "Docs/a.txt" the top folder is "Docs". Only the first nested entry is
                    // examined, because of the break after it.
                    final String topFolder = ze.getName().substring(0, ze.getName().indexOf('/'));
                    // Check if top folder exists in destination.
                    SafDocument documentFolder = MainActivity.findChildDocument(context, dfTarget, topFolder, false);
                    if (documentFolder != null && documentFolder.isDirectory()) {
                        // If it exists and is not empty, report conflict.
                        final SafDocument[] children = documentFolder.listChildren();
                        if (children != null && children.length > 0) {
                            errors.append(String.format("Non empty folder %s already exists in target location.", topFolder));
                            nameAndDataValid = false;
                        }
                    }
                    zipInputStream.closeEntry();
                    break;
                }
                if (fileTarget != null) {
                    // Entry names are resolved under targetPath, so an existing "Docs/" folder in
                    // the target is itself reported as a conflict.
                    final File f = new File(targetPath, ze.getName());
                    if (f.exists()) {
                        // There is a file file/folder of the same name.
                        errors.append(String.format("Destination file already exists:\n%s", f.getAbsolutePath()));
                        zipInputStream.closeEntry();
                        nameAndDataValid = false;
                        break;
                    }
                } else {
                    // The target's children are listed once and reused for every root-level entry.
                    if (listOfFiles == null) {
                        listOfFiles = dfTarget.listChildren();
                    }
                    if (listOfFiles != null) {
                        // If an item of the same name exists, report conflict.
                        for (final SafDocument item : listOfFiles) {
                            if (item.getName().equals(ze.getName())) {
                                errors.append(String.format("Destination file %s already exists in\n%s", ze.getName(), MainActivity.toReadablePath(targetPath)));
                                zipInputStream.closeEntry();
                                nameAndDataValid = false;
                                // This break leaves only the for loop, so the scan goes on with
                                // the next entry while the result stays false.
                                break;
                            }
                        }
                    }
                }
                zipInputStream.closeEntry();
            } // For each file/folder in archive.
        } catch (Exception e) {
            // A damaged archive or unreadable stream counts as a conflict, so extraction does not
            // begin.
            errors.append(e.toString()).append(" ");
            nameAndDataValid = false;
        } finally {
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (Exception e) {
                errors.append("Failed closing zip archive. ").append(e.toString()).append(" ");
                nameAndDataValid = false;
            }
        }
        return nameAndDataValid;
    }

    /**
     * Edits the root listing in place. With excludedFolderNames {"proc", "sys"}, mode 0 nulls
     * those two folders and mode 1 nulls every other folder. Plain files are never removed.
     */
    private void filterFolders(final File[] filesList) {
        for (int t = 0; t < filesList.length; ++t) {
            if (filesList[t].isDirectory()) {
                if (Arrays.asList(excludedFolderNames).contains(filesList[t].getName())) {
                    if (folderFilterMode == 0) { // Exclude listed folders.
                        filesList[t] = null;
                    }
                } else {
                    if (folderFilterMode == 1) { // Include only listed folders.
                        filesList[t] = null;
                    }
                }
            }
        }
    }

    /**
     * True once runAction has reached finishAction; getResultMessage clears it again.
     */
    public boolean isFinished() {
        return finished;
    }

    public String getStatus() {
        return statusText.toString();
    }

    /**
     * Writes the result of the last action to notification. Returns 0 if no result is available, 1 on success, -1 on failure and -2 on failure after data was written.
     */
    public int getResultMessage(final StringBuilder notification, final List<String> paths, final StringBuilder dialogBody) {
        notification.setLength(0);
        paths.clear();

        if (isRunning()) {
            notification.append("File operation ongoing...");
            return 0;
        }

        // Drops the search's context reference once results are being collected, so the retained
        // fragment no longer holds it.
        searchOptions.context = null;

        if (actionType == 0) {
            notification.append("No file operation done.");
            return 0;
        }

        // Cleared so the next poll does not report the same result as new.
        finished = false;

        dialogBody.append(actionType);

        // Paths to be updated.
        if (actionType == 1 || actionType == 2 || actionType == 5 || actionType == 6 || actionType == 7 || actionType == 9 || actionType == 11 || actionType == 13) {
            paths.add(targetPath);
        } else if (actionType == 3) {
            for (final String path : sourcePaths) {
                String currentPath = "";
                if (MainActivity.isSafPath(path)) {
                    currentPath = MainActivity.getParentPath(path);
                    if (paths.contains(currentPath)) {
                        continue;
                    }
                } else {
                    final File file = new File(path);
                    // Root folder.
                    if (file.getParentFile() == null) {
                        continue;
                    }
                    if (paths.contains(file.getParentFile().getAbsolutePath())) {
                        continue;
                    }
                    currentPath = file.getParentFile().getAbsolutePath();
                }
                paths.add(currentPath);
            }
            if (moveMode) {
                paths.add(targetPath);
            }
        } else if (actionType == 10) {
            // A deleted folder refreshes both its parent and its own path.
            if (sourcePaths.length > 0) {
                paths.add(MainActivity.getParentPath(sourcePaths[0])); // Parent folder.
                paths.add(sourcePaths[0]); // Deleted folder.
            }
        }

        if (actionType == 12) {
            // Search results are in searchOptions.entries, so no message is built.
            return 1;
        }

        if (sourcePaths == null || sourcePaths.length <= 0) {
            notification.append("Information is missing.");
            return -1;
        }
        // For folder copy, folder delete, folder compress and test file creation, processedCount
        // counts inner files, so a count mismatch alone is not failure there. Copying a folder of
        // 25 files gives 1 source against 25 processed and still reaches the success branch when
        // errors is empty.
        if (sourcePaths.length != processedCount || errors.length() != 0) {
            if (actionType != 9 || errors.length() != 0) {
                if (actionType != 11 || errors.length() != 0) {
                    if (actionType != 10 || errors.length() != 0) {
                        if (actionType != 13 || errors.length() != 0) {
                            if (actionType == 1) {
                                notification.append(String.format(Locale.US, "%d of %d file(s) copied.\n%s\n%s\n%s", processedCount, sourcePaths.length, errors,
                                        dataWritten ? "Check destination folder - files might exist but be incomplete:" : "Destination folder:", MainActivity.toReadablePath(targetPath)));

                            } else if (actionType == 9) {
                                final String rootFolderName = MainActivity.getFileName(sourcePaths[0]);
                                notification.append(String.format(Locale.US, "%d file(s) copied.\n%s\n%s\n%s", processedCount, errors,
                                        dataWritten ? "Check destination folder - it might exist but its contents could be incomplete:" : "Destination folder:",
                                        MainActivity.toReadablePath(targetPath) + FILE_SEPARATOR + rootFolderName));

                            } else if (actionType == 10) {
                                notification.append(String.format(Locale.US, "%d file(s) deleted.\nDeletion aborted.\n%s\nFolder: %s", processedCount, errors,
                                        MainActivity.toReadablePath(sourcePaths[0])));

                            } else if (actionType == 3) {
                                if (moveMode) {
                                    notification.append("Moving file(s). There was an error while deleting the source file(s).\n");
                                }
                                notification.append(String.format(Locale.US, "%d of %d file(s) deleted.\n%s", processedCount, sourcePaths.length, errors));

                            } else if (actionType == 2) {
                                notification.append(String.format(Locale.US, "%d of %d file(s) duplicated.\n%s\n%s\n%s", processedCount, sourcePaths.length, errors,
                                        dataWritten ? "Check destination file - it might exist but be incomplete:" : "Destination filename:", newName));

                            } else if (actionType == 5 || actionType == 6 || actionType == 11) {
                                notification.append(String.format("Failed compressing into file: %s\n%s%s", MainActivity.toReadablePath(targetPath) + FILE_SEPARATOR + newName, errors,
                                        dataWritten ? "\nCheck destination file - it might exist but be incomplete." : ""));

                            } else if (actionType == 7) {
                                notification.append(String.format("Failed extracting file(s).\n%s\n%s\n%s", errors,
                                        dataWritten ? "Check target folder - files might exist but be incomplete:" : "Target folder:", MainActivity.toReadablePath(targetPath)));

                            } else if (actionType == 8) {
                                notification.append(String.format("%s\nFailed calculating checksum.\n%s", MainActivity.toReadablePath(sourcePaths[0]), errors));

                            } else if (actionType == 19) {
                                notification.append(String.format("%s\nFailed inspecting zip file.\n%s", MainActivity.toReadablePath(sourcePaths[0]), errors));

                            } else if (actionType == 13) {
                                notification.append(String.format(Locale.US, "%d files/folders was created.\n%s", processedCount, errors));

                            } else {
                                notification.append(String.format(Locale.US, "%d of %d file(s) ???\n%s", processedCount, sourcePaths.length, errors));
                            }
                            // dataWritten decides between plain failure and failure that may have
                            // left partial output.
                            return dataWritten ? -2 : -1; // Failed action.
                        }
                    }
                }
            }
        }

        if (actionType == 1) {
            notification.append(String.format(Locale.US, "%d files(s) successfully copied.", processedCount));

        } else if (actionType == 9) {
            notification.append(String.format(Locale.US, "Folder including %d file(s) successfully copied.", processedCount));

        } else if (actionType == 3) {
            if (moveMode) {
                notification.append(String.format(Locale.US, "%d file(s) successfully moved.", processedCount));
            } else {
                notification.append(String.format(Locale.US, "%d file(s) successfully deleted.", processedCount));
            }
        } else if (actionType == 2) {
            notification.append(String.format("File successfully duplicated.\n%s", newName));

        } else if (actionType == 5 || actionType == 6 || actionType == 11) {
            notification.append(String.format(Locale.US, "%d file(s) successfully compressed into file:\n%s", processedCount, MainActivity.toReadablePath(targetPath) + FILE_SEPARATOR + newName));

        } else if (actionType == 7) {
            // A single gz source yields one file, so its success message has no count.
            if (sourcePaths.length == 1 && sourcePaths[0].endsWith(".gz")) {
                notification.append("File successfully extracted.");
            } else {
                notification.append(String.format(Locale.US, "%d file(s) successfully extracted.", extractedCount));
            }
        } else if (actionType == 8) {
            notification.append(String.format("%s\n\nMD5:\n%s\n\nSHA-1:\n%s\n\nSHA-256:\n%s", MainActivity.toReadablePath(sourcePaths[0]), md5Hex.toString(), sha1Hex.toString(), sha256Hex.toString()));

        } else if (actionType == 10) {
            notification.append(String.format(Locale.US, "Folder including %d files successfully deleted.", processedCount));

        } else if (actionType == 19) {
            notification.append(inspectionReport);
            // The inspection report is the whole message.
            return 1;

        } else if (actionType == 13) {
            notification.append(String.format(Locale.US, "%d files/folders successfully created.", processedCount));

        } else {
            notification.append(String.format(Locale.US, "%d file(s) successfully ???", processedCount));
        }
        return 1; // Completed action.
    }

    /**
     * True only while the worker thread is alive; a finished or never-started worker gives false.
     */
    public boolean isRunning() {
        return worker != null && worker.isAlive();
    }

    /**
     * Checks the arguments, clears the previous action's state, stores the new one and starts the
     * worker. It returns false with a reason in argError when busy, for an unknown code or for
     * invalid paths. The reset comes after the busy and code checks but before the path checks, so
     * a rejected call after those two still clears earlier results.
     */
    public boolean startAction(final int actionType, final List<String> sourcePaths, final String targetPath, final Context context, final StringBuilder argError) {
        argError.setLength(0);

        if (isRunning()) {
            argError.append("Busy with other action.");
            return false;
        }
        // Accepted codes are 1 to 13 and 19.
        if (actionType != 1 && actionType != 2 && actionType != 3 && actionType != 4 && actionType != 5 && actionType != 6 && actionType != 7 && actionType != 8 && actionType != 9
                && actionType != 10 && actionType != 11 && actionType != 12 && actionType != 13 && actionType != 19) {
            argError.append(String.format(Locale.US, "Invalid action type: %d", actionType));
            return false;
        }
        resetState();
        // These actions need a destination. Duplicate uses the source's own folder, the delete
        // actions, checksum and inspection use no target, and search reads its start folder from
        // searchOptions.
        if ((actionType == 1 || actionType == 4 || actionType == 5 || actionType == 6 || actionType == 7 || actionType == 9 || actionType == 11) && targetPath.isEmpty()) {
            argError.append("Empty target path string.");
            return false;
        }
        if (sourcePaths.size() < 1) {
            argError.append("No source item is specified.");
            return false;
        }
        // These actions work on exactly one source item.
        if ((actionType == 2 || actionType == 7 || actionType == 6 || actionType == 8 || actionType == 9 || actionType == 11 || actionType == 10 || actionType == 19) && sourcePaths.size() != 1) {
            argError.append("There must be exactly one source item for this action.");
            return false;
        }
        for (final String p : sourcePaths) {
            if (p.isEmpty()) {
                argError.append("Empty source path string.");
                return false;
            }
        }
        // Any SAF path among the target and sources requires a context, since every SAF call goes
        // through it.
        boolean usesSaf = MainActivity.isSafPath(targetPath);
        if (!usesSaf) { // Target is not SAF.
            for (final String sp : sourcePaths) {
                if (MainActivity.isSafPath(sp)) {
                    usesSaf = true;
                    break;
                }
            }
        }
        if (usesSaf && context == null) {
            argError.append(String.format(Locale.US, "%s path (%s) but null context.", "SAF", targetPath));
            return false;
        }
        // Can not copy or compress folder B into C if C is contained in B.
        if (actionType == 9 || actionType == 11) {
            // The trailing "/" keeps sibling names apart: "/a/bc/" does not start with "/a/b/", so
            // "/a/bc" is not treated as inside "/a/b". Comparing readable forms as well catches a
            // SAF URI and a plain path that name the same place.
            if ((targetPath + "/").startsWith(sourcePaths.get(0) + "/") || (MainActivity.toReadablePath(targetPath) + "/").startsWith(MainActivity.toReadablePath(sourcePaths.get(0)) + "/")) {
                argError.append("Target folder is sub folder of source folder!");
                return false;
            }
        }
        if (actionType == 4) {
            moveMode = true;
            // A move is a copy with moveMode set; the delete phase is started by the worker.
            this.actionType = 1; // Copy files first, then delete them.
        } else {
            this.actionType = actionType;
        }
        this.sourcePaths = sourcePaths.toArray(new String[0]);
        this.targetPath = targetPath;
        this.context = context; // For SAF.
        setStatus(String.format("Preparing \"%s\" action...", actionName(this.actionType)));
        // The worker runs runAction once, and for a move runs it again as a delete when the copy
        // fully succeeded. finishAction already ran at the end of the copy, so finished is true
        // during the delete phase.
        worker = new Thread() {
            @Override
            public void run() {
                runAction();
                // When moving, delete the sources after a successful copy.
                if (moveMode && FileOperationFragment.this.sourcePaths.length == processedCount && errors.length() == 0) {
                    processedCount = 0;
                    FileOperationFragment.this.actionType = 3; // Delete.
                    currentName = "";
                    updateProgress(0L);
                    runAction();
                }
            }
        };
        worker.start();
        return true;
    }

    /**
     * Appends one record to the log: type 0 test and type 1 header start a new line with a
     * timestamp, type 2 adds an error segment, type 3 adds a plain segment. Segments are joined
     * with a literal backslash and n. A header for copy looks like "1:<timestamp> COPY FILE"
     * followed by the info on the same line.
     */
    public void writeLog(final int actionType, final int messageType, final String info, final String message2) {
        if (logFilePath.isEmpty()) {
            return;
        }
        // Rotate for message type HEADER only.
        if (messageType == 1) { // HEADER for ongoing operations.
            // Rotating only before a header keeps an operation's header, footer and errors in the
            // same file.
            rotateLog();
        }
        String message = null;
        Writer write = null;
        try {
            // Opened in append mode so earlier records are kept.
            write = new FileWriter(logFilePath, true);
            // Format and write message depending on message type.
            if (messageType == 0) { // TEST.
                write.write(LINE_SEPARATOR);
                message = String.format("%s\\n%s", LOG_DATE_FORMAT.format(new Date()), info);
                write.write(message);
                if (message2 != null && !message2.isEmpty()) {
                    message = String.format("\\n%s", message2);
                    write.write(message);
                }
            } else if (messageType == 1) { // HEADER for ongoing operations.
                write.write(LINE_SEPARATOR);
                // Codes outside ACTION_NAMES, including 19, get an error header instead of a name.
                if (actionType < 0 || actionType >= ACTION_NAMES.length) {
                    message = String.format("%s Error: Unknown action type! %s", LOG_DATE_FORMAT.format(new Date()), info);
                } else {
                    message = String.format("1:%s %s\\n%s", LOG_DATE_FORMAT.format(new Date()), ACTION_NAMES[actionType], info);
                }
                write.write(message);
                if (message2 != null && !message2.isEmpty()) {
                    message = String.format("\\n%s", message2);
                    write.write(message);
                }
            } else if (messageType == 2) { // ERROR
                if (info == null || info.isEmpty()) {
                    if (message2 != null && !message2.isEmpty()) {
                        // Real newlines in messages become spaces so a record never spans lines.
                        message = String.format("\\nError: %s", message2.replace("\n", " "));
                        write.write(message);
                    }
                } else {
                    message = String.format("\\nError: %s", info.replace("\n", " "));
                    write.write(message);
                    if (message2 != null && !message2.isEmpty()) {
                        message = String.format("\\n%s", message2.replace("\n", " "));
                        write.write(message);
                    }
                }
            } else if (messageType == 3) { // CUSTOM (no prefix).
                if (info == null || info.isEmpty()) {
                    if (message2 != null && !message2.isEmpty()) {
                        message = String.format("\\n%s", message2.replace("\n", " "));
                        write.write(message);
                    }
                } else {
                    message = String.format("\\n%s", info.replace("\n", " "));
                    write.write(message);
                    if (message2 != null && !message2.isEmpty()) {
                        message = String.format("\\n%s", message2.replace("\n", " "));
                        write.write(message);
                    }
                }
            } else { // Unknown log type.
                write.write(LINE_SEPARATOR);
                message = String.format("%sError: Unknown log type! %s", LOG_DATE_FORMAT.format(new Date()), info);
                write.write(message);
            }
        } catch (Exception e) {
        }
        // Closing outside the try also releases the writer when a write threw.
        if (write != null) {
            try {
                write.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The message is recorded before the interrupt, so it is the error reported and logged; both
     * signals stop the running loops.
     */
    public void cancel() {
        if (worker != null && worker.isAlive()) {
            errors.append("Interrupted by user. ");
            worker.interrupt();
        }
    }

    /**
     * Deletes a SAF folder depth-first: files are deleted and counted, sub folders recurse, and
     * the folder itself is deleted last. The first error stops every level, leaving the remaining
     * items and their parent folders in place.
     */
    void deleteDocumentTree(final SafDocument df) {
        if (worker.isInterrupted() || errors.length() > 0) {
            return;
        }
        final SafDocument[] children = df.listChildren();
        if (children == null) {
            errors.append(String.format("Failed list contents of folder %s ", MainActivity.toReadablePath(df.getUri().toString())));
            return;
        }
        for (final SafDocument item : children) {
            // Abort if user has canceled operation.
            if (worker.isInterrupted() || errors.length() > 0) {
                return;
            }
            if (item.isDirectory()) {
                deleteDocumentTree(item);
            } else {
                currentName = item.getName();
                updateProgress(0L);
                dataWritten = true;
                if (item.delete()) {
                    ++processedCount;
                } else {
                    errors.append(String.format("Failed deleting %s ", MainActivity.toReadablePath(item.getUri().toString())));
                }
            }
        }
        // The folder can only be deleted after its contents, which is why this comes after the
        // loop.
        dataWritten = true;
        if (!df.delete()) {
            errors.append(String.format("Failed deleting %s ", MainActivity.toReadablePath(df.getUri().toString())));
        }
    }

    /**
     * Same depth-first delete for plain folders. File.delete fails on a non-empty folder, so
     * children are removed first and the folder last. Only files add to processedCount.
     */
    void deleteFileTree(final File f) {
        if (worker.isInterrupted() || errors.length() > 0) {
            return;
        }
        final File[] children = f.listFiles();
        if (children == null) {
            errors.append(String.format("Failed list contents of folder %s ", f.getAbsolutePath()));
            return;
        }
        for (final File item : children) {
            // Abort if user has canceled operation.
            if (worker.isInterrupted() || errors.length() > 0) {
                return;
            }
            dataWritten = true;
            if (item.isDirectory()) {
                deleteFileTree(item);
            } else {
                currentName = item.getName();
                updateProgress(0L);
                if (item.delete()) {
                    ++processedCount;
                } else {
                    errors.append(String.format("Failed deleting %s ", item.getAbsolutePath()));
                }
            }
        }
        dataWritten = true;
        if (!f.delete()) {
            errors.append(String.format("Failed deleting %s ", f.getAbsolutePath()));
        }
    }

    /**
     * Clears everything describing the previous action. Search settings, searchOptions, log paths
     * and the worker reference are left as they are.
     */
    private void resetState() {
        statusText.setLength(0);
        actionType = 0;
        sourcePaths = null;
        targetPath = "";
        context = null;
        currentName = "";
        processedCount = 0;
        errors.setLength(0);
        finished = false;
        dataWritten = false;
        moveMode = false;
        extractedCount = 0;
        newName = "";
        md5Hex.setLength(0);
        sha1Hex.setLength(0);
        sha256Hex.setLength(0);
        inspectionReport.setLength(0);
    }

    /**
     * Copies one file, from a File or SafDocument, into a plain or SAF folder in 4,096-byte
     * blocks. An empty or null newFileName keeps the source's name. A plain target file is created
     * or overwritten; a SAF target reuses a document of the same name or creates one typed by the
     * source's MIME type. processedCount grows only when the copy finished without cancel or
     * error.
     */
    private void copyFile(final File fileSource, final SafDocument dfSource, final String targetFolder, final SafDocument dfTargetFolder, final String newFileName) {
        currentName = fileSource != null ? fileSource.getName() : dfSource.getName();
        final String name = newFileName == null || newFileName.isEmpty() ? currentName : newFileName;
        InputStream fileInputStream = null;
        OutputStream outputStream = null;
        ParcelFileDescriptor documentOutputPfd = null;

        try {
            if (dfTargetFolder != null) {
                SafDocument targetFile = MainActivity.findChildDocument(context, dfTargetFolder, name, true);
                if (targetFile == null) {
                    dataWritten = true;
                    targetFile = dfTargetFolder.createFile(fileSource != null ? MainActivity.getFileMimeType(fileSource) : MainActivity.getUriMimeType(context, dfSource.getUri()), name);
                }
                if (targetFile == null) {
                    errors.append(String.format("Failed creating target file.\n%s\n%s ", targetFolder, name));
                    return;
                }
                // "rwt" truncates a reused document so no tail of older, longer content remains.
                documentOutputPfd = context.getContentResolver().openFileDescriptor(targetFile.getUri(), "rwt");
                if (documentOutputPfd == null) {
                    errors.append(String.format("Failed creating pfd for.\n%s\n%s ", targetFolder, name));
                    return;
                } else {
                    dataWritten = true;
                    outputStream = new FileOutputStream(documentOutputPfd.getFileDescriptor());
                }
            } else {
                final File targetFile = new File(targetFolder + FILE_SEPARATOR + name);
                dataWritten = true;
                outputStream = new FileOutputStream(targetFile);
            }
            if (fileSource != null) {
                fileInputStream = new FileInputStream(fileSource);
            } else {
                fileInputStream = context.getContentResolver().openInputStream(dfSource.getUri());
            }
            if (fileInputStream == null) {
                errors.append(String.format("Failed retrieving input stream from %s", MainActivity.toReadablePath(fileSource != null ? fileSource.getAbsolutePath() : dfSource.getUri().toString())));
                return;
            }
            final byte[] buffer = new byte[4096];
            long bytesSum = 0L;
            long writeCount = 0L;
            int read = 0;
            // Reads until the stream reports no more bytes; every block is written before progress
            // is computed.
            while ((read = fileInputStream.read(buffer)) > 0) {
                // Abort if user has canceled operation.
                if (worker.isInterrupted() || errors.length() > 0) {
                    break;
                }
                bytesSum += read;
                ++writeCount;
                dataWritten = true;
                outputStream.write(buffer, 0, read);
                if (writeCount % 50 == 0) {
                    // Percentage of the source's size. With 50 reads of 4,096 bytes (204,800) from
                    // a 1,000,000 byte file it shows 20.
                    updateProgress((int) (100 * bytesSum / (fileSource != null ? fileSource.length() : dfSource.getSize())));
                }
            }
            if (!worker.isInterrupted() && errors.length() == 0) {
                ++processedCount;
            }
        } catch (Exception e) {
            // The interrupt stops the loop over further sources in runAction.
            errors.append(String.format("%s\n%s ", e.toString(), name));
            if (!worker.isInterrupted()) {
                worker.interrupt(); // Stop copy thread.
            }
        }
        // Streams and the descriptor are closed after success and failure alike; a close failure
        // also counts as an error.
        try {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (documentOutputPfd != null) {
                documentOutputPfd.close();
            }
        } catch (Exception e) {
            errors.append(String.format("%s\n%s ", e.toString(), name));
            if (!worker.isInterrupted()) {
                worker.interrupt(); // Stop copy thread.
            }
        }
    }

    /**
     * Creates a folder of the source's name inside targetFolder and copies the source's contents
     * into it, recursing for sub folders. The new folder's path or URI is passed down as the next
     * target. For a SAF target dfTargetFolder becomes the new document; for a plain target it
     * stays null, so copyFile writes by path.
     */
    private void copyFolder(final String sourceFolder, final String targetFolder) {
        File fileSource = null;
        SafDocument dfSource = null;
        File fileTargetFolder = null;
        SafDocument dfTargetFolder = null;
        String name = "";
        String targetFolderPath = "";

        boolean isSAF = MainActivity.isSafPath(sourceFolder);
        if (isSAF) {
            dfSource = MainActivity.getSafDocument(context, sourceFolder);
            if (dfSource == null) {
                errors.append(String.format("Failed creating source object %s", sourceFolder)).append(" ");
                return;
            }
        } else {
            fileSource = new File(sourceFolder);
        }
        // Set before the target folder is created, since a failure after this point may leave a
        // partial copy.
        dataWritten = true;
        name = MainActivity.getFileName(sourceFolder);
        setStatus("Copying folder " + name + "...");

        // Create corresponding folder in target folder.
        isSAF = MainActivity.isSafPath(targetFolder);
        if (isSAF) {
            dfTargetFolder = MainActivity.getSafDocument(context, targetFolder);
            if (dfTargetFolder == null) {
                errors.append(String.format("Failed creating target parent object %s", targetFolder)).append(" ");
                return;
            }
            dfTargetFolder = dfTargetFolder.createFolder(name);
            if (dfTargetFolder == null) {
                errors.append(String.format("Failed creating target folder %s %s", targetFolder, name)).append(" ");
                return;
            }
            // Always use URI.
            targetFolderPath = dfTargetFolder.getUri().toString();
        } else {
            fileTargetFolder = new File(targetFolder, name);
            // mkdirs also fails when the folder already exists; runAction checks for that at the
            // top level beforehand.
            if (!fileTargetFolder.mkdirs()) {
                errors.append(String.format("Failed creating target folder %s %s", targetFolder, name)).append(" ");
                return;
            }
            targetFolderPath = fileTargetFolder.getAbsolutePath(); // Always use long path.
        }

        // Copy folder contents (files plus potential sub folders) recursively.
        if (fileSource != null) {
            final File[] fileSourceList = fileSource.listFiles();
            final StringBuilder strUri = new StringBuilder(); // Re-use buffer.
            if (fileSourceList != null) {
                for (final File fileSourceItem : fileSourceList) {
                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    if (fileSourceItem.isDirectory()) {
                        strUri.setLength(0);
                        // A plain sub folder path may be converted to a document URI string, in
                        // which case the recursion takes the SAF branch for it.
                        copyFolder(MainActivity.toDocumentUri(fileSourceItem.getAbsolutePath(), strUri) ? strUri.toString() : fileSourceItem.getAbsolutePath(), targetFolderPath);
                    } else {
                        copyFile(fileSourceItem, null, targetFolderPath, dfTargetFolder, null);
                    }
                }
            } else {
                errors.append(String.format("Failed listing contents of %s ", sourceFolder));
            }
        } else {
            // SAF source.
            final SafDocument[] listOfFiles = MainActivity.listSafDocuments(context, sourceFolder, null);
            if (listOfFiles != null) {
                for (final SafDocument dfSourceItem : listOfFiles) {
                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    if (dfSourceItem.isDirectory()) {
                        copyFolder(dfSourceItem.getUri().toString(), targetFolderPath);
                    } else {
                        copyFile(null, dfSourceItem, targetFolderPath, dfTargetFolder, null);
                    }
                }
            } else {
                errors.append(String.format("Failed listing contents of %s ", sourceFolder));
            }
        }
    }

    /**
     * Carries out the stored action on the worker thread. Each branch validates its inputs, logs a
     * header, does the work and either returns early through finishAction or falls through to the
     * shared finishAction call at the end. Failures are recorded in errors, so getResultMessage
     * reads the outcome afterwards.
     */
    private void runAction() {
        File fileSource = null;
        SafDocument dfSource = null;
        File fileTargetFolder = null;
        SafDocument dfTargetFolder = null;

        if (actionType == 12) {
            // Convert period from selected unit to milliseconds.
            if (searchOptions.timeUnit == 1) { // Minutes.
                // Converts the search period to seconds first and then to milliseconds. timeUnit 2
                // with timeValue 3 gives 10,800 seconds and 10,800,000 milliseconds.
                searchOptions.timestamp = searchOptions.timeValue * 60L;
            } else if (searchOptions.timeUnit == 2) { // Hours.
                searchOptions.timestamp = searchOptions.timeValue * 60L * 60L;
            } else if (searchOptions.timeUnit == 3) { // Days.
                searchOptions.timestamp = searchOptions.timeValue * 60L * 60L * 24L;
            } else { // 0: seconds. Default.
                searchOptions.timestamp = searchOptions.timeValue;
            }
            searchOptions.timestamp *= 1000L;
            if (MainActivity.isSafPath(searchOptions.path)) { // SAF.
                SafDocument startFolder = MainActivity.getSafDocument(searchOptions.context, searchOptions.path);
                if (startFolder == null) {
                    errors.append(String.format("Start folder %s does not exist! ", MainActivity.toReadablePath(searchOptions.path)));
                    finishAction(false);
                    return;
                }
                // A SAF start folder is searched through its document, a plain one through File.
                searchFolder(null, startFolder, 0);
            } else {
                final File startFolder = new File(searchOptions.path);
                if (!startFolder.exists()) {
                    errors.append(String.format("Start folder %s does not exist! ", searchOptions.path));
                    finishAction(false);
                    return;
                }
                searchFolder(startFolder, null, 0);
            }
            // Results are sorted even after an abort, so partial results keep the chosen order.
            sortResults();
            if (errors.length() != 0) {
                searchOptions.entries.add(new FileEntry(getResources().getString(R.string.processing_aborted_long)));
            }
            // Mark search as completed.
            searchOptions.initialized = false;
            searchOptions.note = FolderView.TIME_FORMAT.format(new Date());

        } else if (actionType == 11) {
            //////////////////////////////////////
            // Create zip from source directory contents.
            //////////////////////////////////////
            File fileTarget = null;
            SafDocument dfTarget = null;

            // Validate target folder.
            boolean isSAF = MainActivity.isSafPath(targetPath);
            if (isSAF) {
                dfTarget = MainActivity.getSafDocument(context, targetPath);
            } else {
                fileTarget = new File(targetPath);
            }
            // The target must exist and be a readable, writable folder before a name is chosen.
            if (!validatePath(fileTarget, dfTarget, targetPath, "folder", true, true, true, false, true)) {
                finishAction(false);
                return;
            }

            // The assignment keeps the chosen name in newName for the messages and log.
            if ((newName = findFreeArchiveName(".zip")).isEmpty()) {
                errors.append("Failed retrieving new filename for compress. ");
                finishAction(false);
                return;
            }
            writeLog(actionType, 1, MainActivity.toReadablePath(sourcePaths[0]), MainActivity.toReadablePath(targetPath) + FILE_SEPARATOR + newName);
            try {
                OutputStream fosZipTarget = null;
                ParcelFileDescriptor documentOutputPfd = null;
                if (isSAF) {
                    // Check for conflict again.
                    if (MainActivity.findChildDocument(context, dfTarget, newName, true) != null) {
                        errors.append(String.format("Zip file %s already exists in %s. ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(false);
                        return;
                    }
                    dataWritten = true;
                    SafDocument zipFile = dfTarget.createFile(DEFAULT_MIME_TYPE, newName);
                    if (zipFile == null) {
                        errors.append(String.format("Failed creating target file.\n%s\n%s ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(false);
                        return;
                    }
                    documentOutputPfd = context.getContentResolver().openFileDescriptor(zipFile.getUri(), "rwt");
                    if (documentOutputPfd == null) {
                        errors.append(String.format("Failed creating pfd for.\n%s\n%s ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(false);
                        return;
                    } else {
                        fosZipTarget = new FileOutputStream(documentOutputPfd.getFileDescriptor());
                    }
                } else {
                    dataWritten = true;
                    fosZipTarget = new FileOutputStream(targetPath + FILE_SEPARATOR + newName);
                }
                // Zip.
                final ZipOutputStream zip = new ZipOutputStream(fosZipTarget);
                // Zip file contents (files plus potential sub folders) recursively.
                addFolderToZip("", sourcePaths[0], zip);
                zip.flush();
                // Closing the zip writes its central directory and closes the underlying stream;
                // the descriptor is closed after that.
                zip.close();
                if (documentOutputPfd != null) {
                    documentOutputPfd.close();
                }
            } catch (Exception e) {
                // The interrupt makes any further checks in this run see a cancelled state.
                errors.append(String.format("%s ", e.toString()));
                if (!worker.isInterrupted()) {
                    worker.interrupt(); // Stop copy thread.
                }
            }
            writeLog(actionType, 3, String.format(Locale.US, "%d files compressed.", processedCount), "");

        } else if (actionType == 2) {
            //////////////////////////////////////
            // Duplicate single file.
            //////////////////////////////////////

            writeLog(actionType, 1, MainActivity.toReadablePath(sourcePaths[0]), ""); // Header.

            // Check that source path represents a file.
            boolean isSAF = MainActivity.isSafPath(sourcePaths[0]);
            if (isSAF) {
                dfSource = MainActivity.getSafDocument(context, sourcePaths[0]);
            } else {
                fileSource = new File(sourcePaths[0]);
            }
            // The source must be an existing readable file, not a folder.
            if (!validatePath(fileSource, dfSource, sourcePaths[0], "file", true, true, false, true, false)) {
                finishAction(true);
                return;
            }

            // Get target folder object using source file path.
            targetPath = MainActivity.getParentPath(sourcePaths[0]);
            isSAF = MainActivity.isSafPath(targetPath);
            if (isSAF) {
                dfTargetFolder = MainActivity.getSafDocument(context, targetPath);
            } else {
                fileTargetFolder = new File(targetPath);
            }
            // Check that target object is a folder.
            if (!validatePath(fileTargetFolder, dfTargetFolder, targetPath, "folder", true, false, true, false, true)) {
                finishAction(true);
                return;
            }

            // Get non-conflicting new filename.
            final String oldFileName = fileSource != null ? fileSource.getName() : dfSource.getName();
            currentName = oldFileName;
            // Use current target path, the copy is placed in the same folder.
            newName = findCopyName(fileTargetFolder, dfTargetFolder, oldFileName);
            if (newName.isEmpty()) {
                errors.append("Failed retrieving new filename for duplication. ");
                finishAction(true);
                return;
            }
            // Copy file with new filename, in target folder.
            copyFile(fileSource, dfSource, targetPath, dfTargetFolder, newName);
            if (worker.isInterrupted() || errors.length() > 0) {
                finishAction(true);
                return;
            }

        } else if (actionType == 1) { // Copy file(s).
            //////////////////////////////////////
            // Copy file(s) to target folder.
            //////////////////////////////////////

            // Check that target path represents a folder.
            boolean isSAF = MainActivity.isSafPath(targetPath);
            if (isSAF) {
                dfTargetFolder = MainActivity.getSafDocument(context, targetPath);
            } else {
                fileTargetFolder = new File(targetPath);
            }
            if (!validatePath(fileTargetFolder, dfTargetFolder, targetPath, "folder", true, true, true, false, true)) {
                finishAction(false);
                return;
            }
            // Check that source is not already in target folder.
            for (String currentSource : sourcePaths) {
                String currentSourceParent = MainActivity.getParentPath(currentSource);
                if (currentSourceParent == null) {
                    errors.append(String.format("Failed retrieving parent folder for source file:\n%s", currentSource));
                    finishAction(false);
                    return;
                }
                if (MainActivity.isSamePath(currentSourceParent, targetPath)) {
                    errors.append(String.format("Location of source file\n%s\nis the same as the target folder.", MainActivity.toReadablePath(currentSource)));
                    finishAction(false);
                    return;
                }
            }

            for (String currentSource : sourcePaths) {
                if (worker.isInterrupted() || errors.length() > 0) {
                    break;
                }
                // One log header per source file, written before that file is copied.
                writeLog(actionType, 1, MainActivity.toReadablePath(currentSource), MainActivity.toReadablePath(targetPath)); // Header.

                fileSource = null;
                dfSource = null;
                // Get source object.
                isSAF = MainActivity.isSafPath(currentSource);
                if (isSAF) {
                    // The SAF source document is built straight from the URI here.
                    dfSource = SafDocument.fromUri(context, Uri.parse(currentSource));
                    if (dfSource == null) {
                        errors.append(String.format("Failed creating source file.\n%s ", currentSource));
                        break;
                    }
                } else {
                    fileSource = new File(currentSource);
                }
                currentName = fileSource != null ? fileSource.getName() : dfSource.getName();
                copyFile(fileSource, dfSource, targetPath, dfTargetFolder, null);
            }

        } else if (actionType == 9) {
            //////////////////////////////////////
            // Copy folder to target folder. Only the last source folder name is included in target path.
            //////////////////////////////////////

            // Check that target path represents a folder.
            boolean isSAF = MainActivity.isSafPath(targetPath);
            if (isSAF) {
                dfTargetFolder = MainActivity.getSafDocument(context, targetPath);
            } else {
                fileTargetFolder = new File(targetPath);
            }
            if (!validatePath(fileTargetFolder, dfTargetFolder, targetPath, "folder", true, true, true, false, true)) {
                finishAction(false);
                return;
            }

            // Check that source is not already in target folder.
            final String parentFolder = MainActivity.getParentPath(sourcePaths[0]);
            if (parentFolder == null) {
                errors.append(String.format("Failed retrieving parent folder for source folder:\n%s", sourcePaths[0]));
                finishAction(false);
                return;
            }
            if (MainActivity.isSamePath(parentFolder, targetPath)) {
                errors.append(String.format("Location of source folder\n%s\nis the same as the target folder.", MainActivity.toReadablePath(sourcePaths[0])));
                finishAction(false);
                return;
            }

            // Check that target object does not already exist. Abort if that's the case.
            final String rootFolderName = MainActivity.getFileName(sourcePaths[0]);
            boolean exists = false;
            if (fileTargetFolder != null) {
                exists = new File(targetPath + FILE_SEPARATOR + rootFolderName).exists();
            } else {
                StringBuilder lookupErrors = new StringBuilder();
                exists = MainActivity.safChildExists(context, targetPath, rootFolderName, lookupErrors);
                // A non-empty lookupErrors buffer means the SAF lookup itself failed, which is
                // treated as an error rather than as "not found".
                if (lookupErrors.length() > 0) {
                    errors.append(String.format("Failed checking if target folder %s already exists in %s\n%s", rootFolderName, targetPath, lookupErrors.toString()));
                    finishAction(false);
                    return;
                }
            }
            if (exists) {
                errors.append(String.format("Folder %s already exists in %s", rootFolderName, MainActivity.toReadablePath(targetPath)));
                finishAction(false);
                return;
            }
            // A cancel during the checks stops the action before anything is written.
            if (worker.isInterrupted() || errors.length() > 0) {
                finishAction(false);
                return;
            }

            writeLog(actionType, 1, MainActivity.toReadablePath(sourcePaths[0]), MainActivity.toReadablePath(targetPath)); // Header.

            // Copy folder.
            try {
                // copyFolder records its own errors; this catch also records an unexpected
                // exception.
                copyFolder(sourcePaths[0], targetPath);
            } catch (Exception e) {
                errors.append(String.format("%s ", e.toString()));
            }
            writeLog(actionType, 3, String.format(Locale.US, "%d files copied.", processedCount), ""); // Footer.

        } else if (actionType == 10) { // Delete folder and contents (files plus potential sub folders) recursively.

            // Check that source path represents a folder.
            boolean isSAF = MainActivity.isSafPath(sourcePaths[0]);
            if (isSAF) {
                dfSource = MainActivity.getSafDocument(context, sourcePaths[0]);
            } else {
                fileSource = new File(sourcePaths[0]);
            }
            // The folder must exist and be readable and writable before anything is deleted.
            if (!validatePath(fileSource, dfSource, sourcePaths[0], "folder", true, true, true, false, true)) {
                finishAction(false);
                return;
            }

            writeLog(actionType, 1, MainActivity.toReadablePath(sourcePaths[0]), ""); // Header.

            // Delete folder.
            if (MainActivity.isSafPath(sourcePaths[0])) {
                // The document is looked up again for the delete.
                dfSource = MainActivity.getSafDocument(context, sourcePaths[0]);
                if (dfSource == null) {
                    errors.append(String.format("Failed creating folder object %s", sourcePaths[0]));
                    finishAction(true);
                    return;
                }
                deleteDocumentTree(dfSource);
            } else {
                deleteFileTree(new File(sourcePaths[0]));
            }

            writeLog(actionType, 3, String.format(Locale.US, "%d files deleted.", processedCount), ""); // Footer.

        } else if (actionType == 3) { // Delete file(s).
            //////////////////////////////////////
            // Delete files (File or SAF).
            //////////////////////////////////////

            for (String currentSource : sourcePaths) {
                // The header is written for each source before the cancel check, so the log also
                // lists the file at which a cancel took effect.
                writeLog(actionType, 1, MainActivity.toReadablePath(currentSource), ""); // Header.

                if (worker.isInterrupted() || errors.length() > 0) {
                    break;
                }
                currentName = MainActivity.getFileName(currentSource);
                updateProgress(0L);
                if (worker.isInterrupted() || errors.length() > 0) {
                    break;
                }
                boolean deleted = false;

                // A SAF path with no document found is not deleted and so counts as a failure.
                if (MainActivity.isSafPath(currentSource)) {
                    SafDocument document = MainActivity.getSafDocument(context, currentSource);
                    if (document != null) {
                        dataWritten = true;
                        deleted = document.delete();
                    }
                } else {
                    File currentFile = new File(currentSource);
                    dataWritten = true;
                    deleted = currentFile.delete();
                }
                if (deleted) {
                    ++processedCount;
                } else {
                    errors.append(String.format("Failed deleting\n%s ", currentSource));
                    // The first failed delete stops the rest, so processedCount tells how many
                    // were deleted before it.
                    break;
                }
            }

        } else if (actionType == 5) { // Compress - zip
            //////////////////////////////////////
            // Create zip from one or more source files files.
            //////////////////////////////////////
            File fileTarget = null;
            SafDocument dfTarget = null;

            // Validate target folder.
            boolean isSAF = MainActivity.isSafPath(targetPath);
            if (isSAF) {
                dfTarget = MainActivity.getSafDocument(context, targetPath);
            } else {
                fileTarget = new File(targetPath);
            }
            if (!validatePath(fileTarget, dfTarget, targetPath, "folder", true, true, true, false, true)) {
                finishAction(false);
                return;
            }

            if ((newName = findFreeArchiveName(".zip")).isEmpty()) {
                errors.append("Failed retrieving new filename for compress. ");
                finishAction(false);
                return;
            }
            try {
                OutputStream fosZipTarget = null;
                ParcelFileDescriptor documentOutputPfd = null;
                if (isSAF) {
                    // Check for conflict again.
                    if (MainActivity.findChildDocument(context, dfTarget, newName, true) != null) {
                        errors.append(String.format("Zip file %s already exists in %s. ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(false);
                        return;
                    }
                    dataWritten = true;
                    SafDocument zipFile = dfTarget.createFile(DEFAULT_MIME_TYPE, newName);
                    if (zipFile == null) {
                        errors.append(String.format("Failed creating target file.\n%s\n%s ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(false);
                        return;
                    }
                    documentOutputPfd = context.getContentResolver().openFileDescriptor(zipFile.getUri(), "rwt");
                    if (documentOutputPfd == null) {
                        errors.append(String.format("Failed creating pfd for.\n%s\n%s ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(false);
                        return;
                    } else {
                        fosZipTarget = new FileOutputStream(documentOutputPfd.getFileDescriptor());
                    }
                } else {
                    dataWritten = true;
                    fosZipTarget = new FileOutputStream(targetPath + FILE_SEPARATOR + newName);
                }
                // Zip.
                final ZipOutputStream zip = new ZipOutputStream(fosZipTarget);
                final byte[] buffer = new byte[4096];
                for (String currentSource : sourcePaths) {
                    writeLog(actionType, 1, MainActivity.toReadablePath(currentSource), MainActivity.toReadablePath(targetPath) + FILE_SEPARATOR + newName); // Header. Note that message2 is zip target filename.

                    fileSource = null;
                    dfSource = null;
                    // Get source object.
                    isSAF = MainActivity.isSafPath(currentSource);
                    if (isSAF) {
                        dfSource = MainActivity.getSafDocument(context, currentSource);
                        if (dfSource == null) {
                            errors.append(String.format("Failed instantiating source file\n%s", MainActivity.toReadablePath(currentSource)));
                            break;
                        }
                    } else {
                        fileSource = new File(currentSource);
                    }
                    // Check that source path represents a file. Like the other failures in this
                    // loop, it stops here, so the archive is still closed below.
                    if (!validatePath(fileSource, dfSource, currentSource, "file", true, true, false, true, false)) {
                        break;
                    }

                    currentName = MainActivity.getFileName(currentSource);
                    updateProgress(0L);

                    // Entry names carry no folder part, so the archive is flat.
                    zip.putNextEntry(new ZipEntry(currentName));

                    // Get input stream for source file object.
                    InputStream fileInputStream = null;
                    if (fileSource != null) {
                        fileInputStream = new FileInputStream(fileSource);
                    } else {
                        fileInputStream = context.getContentResolver().openInputStream(dfSource.getUri());
                    }
                    if (fileInputStream != null) {
                        long bytesSum = 0L;
                        long writeCount = 0L;
                        int read = 0;
                        while ((read = fileInputStream.read(buffer)) > 0) {
                            bytesSum += read;
                            ++writeCount;
                            zip.write(buffer, 0, read);
                            if (writeCount % 50 == 0) {
                                updateProgress((int) (100 * bytesSum / (fileSource != null ? fileSource.length() : dfSource.getSize())));
                            }
                            // Checked after each write, so a cancel still leaves the current block
                            // in the entry.
                            if (worker.isInterrupted() || errors.length() > 0) {
                                break;
                            }
                        }
                        // Each entry is closed before the next one starts, including after a
                        // cancel.
                        zip.closeEntry();
                        fileInputStream.close();
                    } else {
                        errors.append(String.format("No InputStream for %s", MainActivity.toReadablePath(currentSource)));
                        break;
                    }
                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    // Reached only for files written without cancel or error.
                    ++processedCount;
                }
                zip.close();
                fosZipTarget.close();
                if (documentOutputPfd != null) {
                    documentOutputPfd.close();
                }
            } catch (Exception e) {
                errors.append(e.toString()).append(" ");
            }
            writeLog(actionType, 3, String.format(Locale.US, "%d files zipped.", processedCount), ""); // Footer.

        } else if (actionType == 6) { // Compress - gz
            //////////////////////////////////////
            // Create gz from single source file.
            //////////////////////////////////////
            writeLog(actionType, 1, MainActivity.toReadablePath(sourcePaths[0]), MainActivity.toReadablePath(targetPath)); // Header.

            File fileTarget = null;
            SafDocument dfTarget = null;
            // Validate target folder.
            boolean isSAF = MainActivity.isSafPath(targetPath);
            if (isSAF) {
                dfTarget = MainActivity.getSafDocument(context, targetPath);
            } else {
                fileTarget = new File(targetPath);
            }
            if (!validatePath(fileTarget, dfTarget, targetPath, "folder", true, true, true, false, true)) {
                finishAction(true);
                return;
            }

            if ((newName = findFreeArchiveName(".gz")).isEmpty()) {
                errors.append("Failed retrieving new filename for compress. ");
                finishAction(true);
                return;
            }
            try {
                OutputStream fosGzTarget = null;
                ParcelFileDescriptor documentOutputPfd = null;
                if (isSAF) {
                    // Check for conflict again.
                    if (MainActivity.findChildDocument(context, dfTarget, newName, true) != null) {
                        errors.append(String.format("GZip file %s already exists in %s. ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(true);
                        return;
                    }
                    dataWritten = true;
                    SafDocument gzFile = dfTarget.createFile(DEFAULT_MIME_TYPE, newName);
                    if (gzFile == null) {
                        errors.append(String.format("Failed creating target file.\n%s\n%s ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(true);
                        return;
                    }
                    documentOutputPfd = context.getContentResolver().openFileDescriptor(gzFile.getUri(), "rwt");
                    if (documentOutputPfd == null) {
                        errors.append(String.format("Failed creating pfd for.\n%s\n%s ", MainActivity.toReadablePath(targetPath), newName));
                        finishAction(true);
                        return;
                    } else {
                        fosGzTarget = new FileOutputStream(documentOutputPfd.getFileDescriptor());
                    }
                } else {
                    dataWritten = true;
                    fosGzTarget = new FileOutputStream(targetPath + FILE_SEPARATOR + newName);
                }
                // Compress.
                final GZIPOutputStream gzip = new GZIPOutputStream(fosGzTarget);
                final byte[] buffer = new byte[4096];
                // Get source object.
                isSAF = MainActivity.isSafPath(sourcePaths[0]);
                if (isSAF) {
                    dfSource = MainActivity.getSafDocument(context, sourcePaths[0]);
                    if (dfSource == null) {
                        errors.append(String.format("Failed instantiating source file\n%s", MainActivity.toReadablePath(sourcePaths[0])));
                        finishAction(true);
                        return;
                    }
                } else {
                    fileSource = new File(sourcePaths[0]);
                }
                currentName = MainActivity.getFileName(sourcePaths[0]);
                updateProgress(0L);
                // Get input stream for source file object.
                InputStream fileInputStream = null;
                if (fileSource != null) {
                    fileInputStream = new FileInputStream(fileSource);
                } else {
                    fileInputStream = context.getContentResolver().openInputStream(dfSource.getUri());
                }
                if (fileInputStream != null) {
                    long bytesSum = 0L;
                    long writeCount = 0L;
                    int read = 0;
                    while ((read = fileInputStream.read(buffer)) > 0) {
                        bytesSum += read;
                        ++writeCount;
                        gzip.write(buffer, 0, read);
                        if (writeCount % 50 == 0) {
                            updateProgress((int) (100 * bytesSum / (fileSource != null ? fileSource.length() : dfSource.getSize())));
                        }
                        // Abort if user has canceled operation.
                        if (worker.isInterrupted() || errors.length() > 0) {
                            break;
                        }
                    }
                    fileInputStream.close();
                } else {
                    errors.append(String.format("No InputStream for %s", MainActivity.toReadablePath(sourcePaths[0])));
                    finishAction(true);
                    return;
                }
                // finish writes the gzip trailer before the streams are closed.
                gzip.finish();
                gzip.close();
                fosGzTarget.close();
                if (documentOutputPfd != null) {
                    documentOutputPfd.close();
                }
            } catch (Exception e) {
                errors.append(e.toString()).append(" ");
                finishAction(true);
                return;
            }
            if (worker.isInterrupted() || errors.length() > 0) {
                finishAction(true);
                return;
            }
            // One gz file made from one source gives 1 of 1 in the result.
            ++processedCount;

        } else if (actionType == 7) { // Un-compress / extract.
            //////////////////////////////////////
            // Extract zip or gz file to target folder.
            //////////////////////////////////////

            writeLog(actionType, 1, MainActivity.toReadablePath(sourcePaths[0]), MainActivity.toReadablePath(targetPath)); // Header.

            // Check target folder.
            File fileTarget = null;
            SafDocument dfTarget = null;
            boolean isSAF = MainActivity.isSafPath(targetPath);
            if (isSAF) {
                dfTarget = MainActivity.getSafDocument(context, targetPath);
            } else {
                fileTarget = new File(targetPath);
            }
            if (!validatePath(fileTarget, dfTarget, targetPath, "folder", true, true, true, false, true)) {
                finishAction(true);
                return;
            }
            // Check source file and get source object.
            isSAF = MainActivity.isSafPath(sourcePaths[0]);
            if (isSAF) {
                dfSource = MainActivity.getSafDocument(context, sourcePaths[0]);
            } else {
                fileSource = new File(sourcePaths[0]);
            }
            if (!validatePath(fileSource, dfSource, sourcePaths[0], "file", true, true, false, true, false)) {
                finishAction(true);
                return;
            }

            // Extract zip.
            if (sourcePaths[0].toLowerCase().endsWith(".zip")) {
                InputStream fileInputStream = null;
                ZipInputStream zipInputStream = null;
                // Check target folder for conflicts.
                if (!checkZipConflicts(fileSource, dfSource, fileTarget, dfTarget)) {
                    finishAction(true);
                    return;
                }
                // Abort if user has canceled operation.
                if (worker.isInterrupted() || errors.length() > 0) {
                    finishAction(true);
                    return;
                }
                if (dfTarget != null) {
                    final StringBuffer err = new StringBuffer();
                    // SAF targets use a separate routine with its own error buffer, whose text is
                    // merged into errors.
                    extractZipDocument(context, sourcePaths[0], dfTarget, err); // SAF.
                    if (err.length() > 0) {
                        errors.append(err).append(" ");
                    }
                } else {
                    // Place zip contents directly in target folder. The folder structure in the zip will be recreated.
                    try {
                        if (fileSource != null) {
                            fileInputStream = new FileInputStream(fileSource);
                            zipInputStream = new ZipInputStream(fileInputStream);
                        } else {
                            fileInputStream = context.getContentResolver().openInputStream(dfSource.getUri());
                            zipInputStream = new ZipInputStream(fileInputStream);
                        }
                        final byte[] buffer = new byte[4096];
                        ZipEntry ze = null;
                        currentName = fileSource != null ? fileSource.getName() : dfSource.getName();
                        updateProgress(0L);
                        // An entry is written only if its canonical path lies under the canonical
                        // target plus a separator. With target "/sdcard/out", "../x" resolves to
                        // "/sdcard/x" and is refused, and the separator also refuses
                        // "/sdcard/outer/x".
                        final String canonicalTarget = new File(targetPath).getCanonicalPath();
                        final String targetPrefix = canonicalTarget.endsWith(FILE_SEPARATOR) ? canonicalTarget : canonicalTarget + FILE_SEPARATOR;
                        while ((ze = zipInputStream.getNextEntry()) != null) { // For each file/folder in archive.
                            final File f = new File(targetPath, ze.getName()); // targetPath is parent folder, and ze.GetName() is file name.
                            // Reject entries that would end up outside the target folder.
                            if (!f.getCanonicalPath().startsWith(targetPrefix)) {
                                errors.append(String.format("Unsafe path: %s", ze.getName()));
                                break;
                            }

                            // Create the folder itself, or the parent folder of a file.
                            File dirToCreate = ze.isDirectory() ? f : f.getParentFile();
                            dataWritten = true;
                            if (!dirToCreate.isDirectory()) {
                                if (!dirToCreate.mkdirs()) {
                                    errors.append(String.format("Failed asserting folder structure: %s", dirToCreate.getAbsolutePath()));
                                    break;
                                }
                            }
                            if (ze.isDirectory()) {
                                zipInputStream.closeEntry();
                                continue;
                            }
                            // Copy zip entry contents to target file.
                            currentName = f.getName();
                            // The conflict check ran beforehand; this stream creates or overwrites
                            // the entry's file.
                            final FileOutputStream fos = new FileOutputStream(f);
                            long bytesSum = 0L;
                            int writeCount = 0;
                            int len;
                            try {
                                while ((len = zipInputStream.read(buffer)) != -1) {
                                    bytesSum += len;
                                    ++writeCount;
                                    fos.write(buffer, 0, len);
                                    if (writeCount % 50 == 0) {
                                        updateExtractProgress(bytesSum, true);
                                    }
                                    // Abort if user has canceled operation.
                                    if (worker.isInterrupted() || errors.length() > 0) {
                                        break;
                                    }
                                }
                            } finally {
                                fos.close();
                            }
                            zipInputStream.closeEntry();
                            // Abort if user has canceled operation.
                            if (worker.isInterrupted() || errors.length() > 0) {
                                break;
                            }
                            // Counted only for files written completely.
                            ++extractedCount;
                        } // For each file/folder in archive.
                    } catch (Exception e) {
                        errors.append(e.toString()).append(" ");
                    } finally {
                        try {
                            if (zipInputStream != null) {
                                zipInputStream.close();
                            }
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                        } catch (Exception e2) {
                            errors.append("Failed closing zip archive. ").append(e2.toString());
                        }
                    }
                }
                writeLog(actionType, 3, String.format(Locale.US, "%d files extracted", extractedCount), ""); // Footer.
                if (worker.isInterrupted() || errors.length() != 0) {
                    finishAction(true);
                    return;
                }

                // Extract gz file.
            } else if (sourcePaths[0].toLowerCase().endsWith(".gz")) {
                InputStream fileInputStream = null;
                GZIPInputStream gzip = null;
                OutputStream outputStream = null;
                try {
                    if (fileSource != null) {
                        fileInputStream = new FileInputStream(fileSource);
                        gzip = new GZIPInputStream(fileInputStream);
                    } else {
                        fileInputStream = context.getContentResolver().openInputStream(dfSource.getUri());
                        gzip = new GZIPInputStream(fileInputStream);
                    }
                    final String gzFileName = MainActivity.getFileName(sourcePaths[0]);
                    final String targetFileName = gzFileName.substring(0, gzFileName.length() - 3); // Removing extension ".gz".
                    ParcelFileDescriptor documentOutputPfd = null;
                    if (dfTarget != null) {
                        // An existing output file stops the extraction instead of being
                        // overwritten.
                        SafDocument targetFile = MainActivity.findChildDocument(context, dfTarget, targetFileName, true);
                        if (targetFile != null) {
                            errors.append(String.format("Destination file already exists:\n%s ", MainActivity.getDisplayPath(context, targetFile.getUri().toString())));
                            finishAction(true);
                            return;
                        }
                        dataWritten = true;
                        targetFile = dfTarget.createFile(null, targetFileName);
                        if (targetFile == null) {
                            errors.append(String.format("Failed creating target file.\n%s\n%s ", targetPath, targetFileName));
                            finishAction(true);
                            return;
                        }
                        documentOutputPfd = context.getContentResolver().openFileDescriptor(targetFile.getUri(), "rwt");
                        if (documentOutputPfd == null) {
                            errors.append(String.format("Failed creating pfd for.\n%s\n%s ", targetPath, targetFileName));
                            finishAction(true);
                            return;
                        } else {
                            dataWritten = true;
                            outputStream = new FileOutputStream(documentOutputPfd.getFileDescriptor());
                        }
                    } else {
                        final File targetFile = new File(targetPath + FILE_SEPARATOR + targetFileName);
                        if (targetFile.exists()) {
                            errors.append(String.format("Destination file already exists:\n%s ", targetFile.getAbsolutePath()));
                            finishAction(true);
                            return;
                        }
                        dataWritten = true;
                        outputStream = new FileOutputStream(targetFile);
                    }
                    final byte[] buffer = new byte[4096];
                    long bytesSum = 0L;
                    int writeCount = 0;
                    int len;
                    while ((len = gzip.read(buffer)) != -1) {
                        bytesSum += len;
                        ++writeCount;
                        outputStream.write(buffer, 0, len);
                        if (writeCount % 50 == 0) {
                            updateExtractProgress(bytesSum, true);
                        }

                        // Abort if user has canceled operation.
                        if (worker.isInterrupted() || errors.length() > 0) {
                            break;
                        }
                    }
                    outputStream.close();
                    if (documentOutputPfd != null) {
                        documentOutputPfd.close();
                    }
                    // The file counts as extracted only when decompression finished without cancel
                    // or error.
                    if (!worker.isInterrupted() && errors.length() == 0) {
                        ++extractedCount;
                    }
                } catch (Exception e) {
                    errors.append(e.toString()).append(" ");
                }
                // The gzip and input streams are closed after success and after failure; a close
                // failure is also recorded.
                try {
                    if (gzip != null) {
                        gzip.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception e) {
                    errors.append("Failed closing gzip file. ").append(e.toString());
                }
                if (worker.isInterrupted() || errors.length() != 0) {
                    finishAction(true);
                    return;
                }
            } else {
                errors.append("Unexpected archive file type.");
                finishAction(true);
                return;
            }
            // Counted once per archive, so getResultMessage compares 1 with 1 source.
            ++processedCount;

        } else if (actionType == 8) { // Checksum.
            //////////////////////////////////////
            // MD5, SHA-1 and SHA-256 checksums.
            //////////////////////////////////////

            // Check source file and get source object.
            boolean isSAF = MainActivity.isSafPath(sourcePaths[0]);
            if (isSAF) {
                dfSource = MainActivity.getSafDocument(context, sourcePaths[0]);
            } else {
                fileSource = new File(sourcePaths[0]);
            }
            // Check that source path represents a file.
            if (!validatePath(fileSource, dfSource, sourcePaths[0], "file", true, true, false, true, false)) {
                finishAction(false);
                return;
            }
            currentName = fileSource != null ? fileSource.getName() : dfSource.getName();

            // Calculate checksums.
            InputStream fileInputStream = null;
            try {
                final MessageDigest md5Digest = MessageDigest.getInstance("MD5");
                final MessageDigest sha1Digest = MessageDigest.getInstance("SHA1");
                final MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
                // Get input stream for source file object.
                if (fileSource != null) {
                    fileInputStream = new FileInputStream(fileSource);
                } else {
                    fileInputStream = context.getContentResolver().openInputStream(dfSource.getUri());
                }
                if (fileInputStream == null) {
                    errors.append(String.format("Failed retrieving input stream from %s ", MainActivity.toReadablePath(sourcePaths[0])));
                    finishAction(false);
                    return;
                }
                final byte[] buffer = new byte[4096];
                int readCount = 0;
                long bytesSum = 0L;
                int len;
                while ((len = fileInputStream.read(buffer)) != -1) {
                    bytesSum += len;
                    ++readCount;
                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    // Percentage of the file read, refreshed every 50 blocks.
                    if (readCount % 50 == 0) {
                        updateProgress((int) (100 * bytesSum / (fileSource != null ? fileSource.length() : dfSource.getSize())));
                    }
                    md5Digest.update(buffer, 0, len);
                    sha1Digest.update(buffer, 0, len);
                    sha256Digest.update(buffer, 0, len);
                }
                if (!worker.isInterrupted() && errors.length() == 0) {
                    for (final byte B : md5Digest.digest()) {
                        // Adding 0x100 and dropping the first character gives two digits with a
                        // leading zero: byte 0x0A becomes 266, "10a", then "0a".
                        md5Hex.append(Integer.toString((B & 0xff) + 0x100, 16).substring(1));
                    }
                    for (final byte B : sha1Digest.digest()) {
                        sha1Hex.append(Integer.toString((B & 0xff) + 0x100, 16).substring(1));
                    }
                    for (final byte B : sha256Digest.digest()) {
                        sha256Hex.append(Integer.toString((B & 0xff) + 0x100, 16).substring(1));
                    }
                    ++processedCount;
                }
                fileInputStream.close();
            } catch (Exception e) {
                errors.append(e.toString()).append(" ");
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception closeError) {
                }
            }

        } else if (actionType == 19) { // Inspect single zip.
            //////////////////////////////////////
            // Inspect single zip.
            //////////////////////////////////////

            // Check source file and get source object.
            boolean isSAF = MainActivity.isSafPath(sourcePaths[0]);
            if (isSAF) {
                dfSource = MainActivity.getSafDocument(context, sourcePaths[0]);
            } else {
                fileSource = new File(sourcePaths[0]);
            }
            if (worker.isInterrupted() || errors.length() > 0) {
                finishAction(false);
                return;
            }

            InputStream fileInputStream = null;
            ZipInputStream inputStream = null;
            try {
                if (fileSource != null) {
                    fileInputStream = new FileInputStream(fileSource);
                    inputStream = new ZipInputStream(fileInputStream);
                } else {
                    fileInputStream = context.getContentResolver().openInputStream(dfSource.getUri());
                    inputStream = new ZipInputStream(fileInputStream);
                }
                final byte[] buffer = new byte[4096];
                ZipEntry ze = null;
                currentName = fileSource != null ? fileSource.getName() : dfSource.getName();
                updateProgress(0L);
                long bytesTotal = 0L;
                final String canonicalTarget = new File(targetPath).getCanonicalPath();
                final String targetPrefix = canonicalTarget.endsWith(FILE_SEPARATOR) ? canonicalTarget : canonicalTarget + FILE_SEPARATOR;
                while ((ze = inputStream.getNextEntry()) != null) { // For each file/folder in archive.
                    final File f = new File(targetPath, ze.getName()); // targetPath is parent folder, and ze.GetName() is file name.
                    // Name ok?
                    if (!f.getCanonicalPath().startsWith(targetPrefix)) {
                        errors.append(String.format("Unsafe path: %s", ze.getName()));
                        break;
                    }
                    if (ze.isDirectory()) {
                        inputStream.closeEntry();
                        continue;
                    }
                    currentName = f.getName();
                    // Read zip entry contents to measure its size.
                    long bytesSum = 0L;
                    int readCount = 0;
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        bytesSum += len;
                        // readCount is tested before it grows, so the first block of each entry
                        // refreshes the status.
                        if (readCount % 50 == 0) {
                            updateExtractProgress(bytesSum, true);
                        }
                        ++readCount;
                        // Abort if user has canceled operation.
                        if (worker.isInterrupted() || errors.length() > 0) {
                            break;
                        }
                    }
                    inputStream.closeEntry();
                    bytesTotal += bytesSum;
                    // Lists the first 100 file entries; the 101st adds "and more..." and later
                    // ones only add to the totals.
                    if (extractedCount < 100) {
                        inspectionReport.append("\n").append(f.getPath()).append("   ").append(FileUtils.formatSizeBinary(bytesSum, false));
                    } else if (extractedCount == 100) {
                        inspectionReport.append("\nand more...");
                    }
                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    ++extractedCount;
                } // For each file/folder in archive.
                // The summary goes in front of the listing once the counts are final.
                inspectionReport.insert(0, String.format(Locale.US, "Included files: %d\nTotal size of included files: %s\n", extractedCount,
                        FileUtils.formatSizeBinary(bytesTotal, true)));
                ++processedCount;

            } catch (Exception e) {
                errors.append("Failed inspecting zip file. ").append(e.toString()).append(" ");
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (Exception e) {
                    errors.append("Failed closure inspecting zip file. ").append(e.toString());
                }
            }

        } else if (actionType == 13) { // Create test files.
            //////////////////////////////////////
            // Create mock files or folders.
            //////////////////////////////////////
            if (sourcePaths.length != 1) {
                finishWithError(false, "No options. ");
                return;
            }
            final String[] splitArguments = sourcePaths[0].split(" ");
            if (splitArguments.length < 3 || splitArguments.length > 4) {
                finishWithError(false, "Invalid options. ");
                return;
            }

            if (!splitArguments[0].equals("1") && !splitArguments[0].equals("2")) {
                finishWithError(false, "Invalid options 1/2. ");
                return;
            }
            // If file creation (option 1).
            final boolean createTestFiles = splitArguments[0].equals("1");

            // Validate split arguments array size for create file/folder.
            if ((createTestFiles && splitArguments.length != 4) || (!createTestFiles && splitArguments.length != 3)) {
                finishWithError(false, "Invalid options length. ");
                return;
            }

            if (!FileUtils.isNumber(splitArguments[1], true)) {
                finishWithError(false, "Invalid options 1a. Object numbers must be >= 0 and <= 9999. ");
                return;
            }
            // A single number such as "7" makes the range 7 to 7.
            final String[] splitRange = splitArguments[1].split("-");
            final int objectNumberFrom = Integer.parseInt(splitRange[0]); // >= 0 and <= 9999.
            int objectNumberTo = objectNumberFrom;
            if (splitRange.length == 2) {
                objectNumberTo = Integer.parseInt(splitRange[1]);
            }

            // Validate object numbers.
            if (objectNumberFrom < 0 || objectNumberFrom > 9999 || objectNumberTo < 0 || objectNumberTo > 9999 || objectNumberFrom > objectNumberTo) {
                finishWithError(false, "Invalid options 1b. Object numbers must be >= 0 and <= 9999. ");
                return;
            }

            final String namePrefix = splitArguments[2]; // Min 1, max 5.
            if (namePrefix.length() < 1 || namePrefix.length() > 5) {
                finishWithError(false, "Invalid options 2. Name start length must be >= 1 and <= 5. ");
                return;
            }
            // Only validate file size, if creating files (option 1).
            long fileSizeInBytes = 0L;
            if (createTestFiles) {
                // Validate file size.
                if (!FileUtils.isNumber(splitArguments[3], false)) {
                    finishWithError(false, "Invalid options file size. Must be >= 1 and <= 100000 kb. ");
                    return;
                }
                final long fileSizeKB = Integer.parseInt(splitArguments[3]); // 1 to 100 000 kB.
                if (fileSizeKB < 1 || fileSizeKB > 100000) {
                    finishWithError(false, "Invalid options 3. Size must be >= 1 and <= 100000 kb. ");
                    return;
                }
                // 4 kB gives 4 × 1,024 = 4,096 bytes.
                fileSizeInBytes = fileSizeKB * 1024L;
            }

            // Command ok.

            // Validate target folder.
            boolean isSAF = MainActivity.isSafPath(targetPath);
            if (isSAF) {
                dfTargetFolder = MainActivity.getSafDocument(context, targetPath);
            } else {
                fileTargetFolder = new File(targetPath);
            }
            if (!validatePath(fileTargetFolder, dfTargetFolder, targetPath, "folder", true, true, true, false, true)) {
                finishAction(false);
                return;
            }
            writeLog(actionType, 1, sourcePaths[0], MainActivity.toReadablePath(targetPath)); // Header.

            try {
                for (int i = objectNumberFrom; i <= objectNumberTo; ++i) {
                    // Abort if user has canceled operation, or if error reported.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        finishAction(true);
                        return;
                    }
                    // Numbers are zero-padded to four digits, so 7 with prefix "tst" gives
                    // "tst0007.txt".
                    String testObjectName = String.format(Locale.US, "%s%04d%s", namePrefix, i, createTestFiles ? ".txt" : "");
                    currentName = testObjectName;
                    setStatus(testObjectName);
                    if (!createTestFiles) {
                        if (dfTargetFolder != null) {
                            // Check if name is taken.
                            if (MainActivity.safChildExists(context, targetPath, testObjectName, null)) { // SAF.
                                finishWithError(false, String.format("Failed creating folder %s. Name already used. ", testObjectName));
                                return;
                            }
                            if (dfTargetFolder.createFolder(testObjectName) == null) { // SAF.
                                finishWithError(false, String.format("Failed creating folder %s. ", testObjectName));
                                return;
                            }
                        } else {
                            final File newFolder = new File(fileTargetFolder, testObjectName);
                            if (!newFolder.mkdirs()) {
                                finishWithError(false, String.format("Failed creating folder %s. ", testObjectName));
                                return;
                            }
                        }
                        ++processedCount;
                    } else { // createTestFiles
                        // createTestFile records its own errors, and the check at the top of the
                        // loop then stops the run.
                        createTestFile(targetPath, dfTargetFolder, testObjectName, fileSizeInBytes);
                    }
                }
            } catch (Exception e) {
                finishWithError(true, e.toString());
                return;
            }
        }

        // Errors of search, checksum and zip inspection are not written to the log.
        finishAction(actionType != 12 && actionType != 8 && actionType != 19);
    }

    /**
     * Marks the action as finished, and logs collected errors if requested.
     */
    private void finishAction(final boolean showErrors) {
        // If thread was cancelled, but no error was logged.
        if (worker.isInterrupted() && errors.length() == 0) {
            errors.append("Canceled. ");
        }
        if (showErrors) {
            if (errors.length() > 0) {
                writeLog(actionType, 2, errors.toString(), "");
            }
        }
        finished = true;
    }

    /**
     * Keeps messages separated by a space: "No options." is stored as "No options. ".
     */
    private void finishWithError(final boolean showErrors, final String message) {
        if (message.endsWith(" ")) {
            errors.append(message);
        } else {
            errors.append(message).append(" ");
        }
        finishAction(showErrors);
    }

    /**
     * Extracts a zip into a SAF folder, creating the folder chain of each entry with findChild or
     * createFolder. "a/b/c.txt" reuses or creates "a", then "b" inside it, then creates the
     * document "c.txt". Errors go into sb, while the abort checks read the shared errors buffer.
     */
    private void extractZipDocument(final Context context, final String zipFile, final SafDocument dfTarget, final StringBuffer sb) {
        SafDocument zipDocument = null;
        File zipFileFile = null;
        boolean isSAF = MainActivity.isSafPath(zipFile);
        if (isSAF) {
            zipDocument = MainActivity.getSafDocument(context, zipFile);
        } else {
            zipFileFile = new File(zipFile);
        }
        InputStream fileInputStream = null;
        ZipInputStream zip = null;
        int BUFFER_SIZE = 4096;
        try {
            if (zipFileFile != null) {
                fileInputStream = new FileInputStream(zipFileFile);
                zip = new ZipInputStream(fileInputStream);
            } else {
                fileInputStream = context.getContentResolver().openInputStream(zipDocument.getUri());
                // SAF streams are buffered so the zip reader does not read the provider in tiny
                // pieces.
                zip = new ZipInputStream(new BufferedInputStream(fileInputStream, BUFFER_SIZE));
            }
            currentName = zipFileFile != null ? zipFileFile.getName() : zipDocument.getName();
            updateProgress(0L);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                dataWritten = true;
                // Validate the path.
                if (entry.getName().contains("..")) {
                    sb.append(String.format("Unsafe path: %s", entry.getName()));
                    zip.closeEntry();
                    return;
                }

                if (entry.isDirectory()) {
                    // Splitting drops the trailing empty part, so "a/b/" gives "a" and "b".
                    String[] dirs = entry.getName().split("/");
                    // Directory to be created.
                    SafDocument documentFolder = null;
                    for (String subDir : dirs) {
                        if (documentFolder == null) {
                            // Use existing folder, or create it.
                            documentFolder = dfTarget.findChild(subDir);
                            if (documentFolder == null) {
                                documentFolder = dfTarget.createFolder(subDir);
                            }
                        } else {
                            // Use existing folder, or create it.
                            SafDocument existingDocumentSubfolder = documentFolder.findChild(subDir);
                            if (existingDocumentSubfolder == null) {
                                documentFolder = documentFolder.createFolder(subDir);
                            } else {
                                documentFolder = existingDocumentSubfolder;
                            }
                        }
                    }
                    if (documentFolder == null || !documentFolder.exists()) {
                        sb.append("documentFile null!");
                        zip.closeEntry();
                        return;
                    }
                } else { // Is file.
                    SafDocument documentFileTarget = null;
                    final String[] dirs = entry.getName().split("/");
                    // Parent folders to be created.
                    for (int t = 0; t < dirs.length - 1; ++t) { // Iterator ends at second last index, since the last entry is for filename.
                        if (documentFileTarget == null) {
                            // Use existing folder, or create it.
                            documentFileTarget = dfTarget.findChild(dirs[t]);
                            if (documentFileTarget == null) {
                                documentFileTarget = dfTarget.createFolder(dirs[t]);
                            }
                        } else {
                            // Use existing folder, or create it.
                            SafDocument existingSubfolder = documentFileTarget.findChild(dirs[t]);
                            if (existingSubfolder == null) {
                                documentFileTarget = documentFileTarget.createFolder(dirs[t]);
                            } else {
                                documentFileTarget = existingSubfolder;
                            }
                        }
                    }

                    if (documentFileTarget == null) {
                        // guessContentTypeFromName returns null for unknown extensions, and that
                        // null is passed on to createFile.
                        documentFileTarget = dfTarget.createFile(URLConnection.guessContentTypeFromName(entry.getName()), dirs[dirs.length - 1]);
                    } else {
                        documentFileTarget = documentFileTarget.createFile(URLConnection.guessContentTypeFromName(entry.getName()), dirs[dirs.length - 1]);
                    }

                    currentName = documentFileTarget.getName();

                    final OutputStream outputStream = context.getContentResolver().openOutputStream(documentFileTarget.getUri());
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    long bytesSum = 0L;
                    int writeCount = 0;
                    while ((read = zip.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        bytesSum += read;
                        ++writeCount;
                        outputStream.write(buffer, 0, read);
                        if (writeCount % 50 == 0) {
                            updateExtractProgress(bytesSum, true);
                        }
                        // Abort if user has canceled operation.
                        if (worker.isInterrupted() || errors.length() > 0) {
                            break;
                        }
                    }
                    outputStream.close();
                    zip.closeEntry();

                    // Abort if user has canceled operation.
                    if (worker.isInterrupted() || errors.length() > 0) {
                        break;
                    }
                    // Counted only for entries written completely.
                    ++extractedCount;
                }
            }
            zip.close();
            fileInputStream.close();
        } catch (Exception e) {
            // Any exception ends the extraction, and its text becomes the error message.
            sb.append(e.toString());
        }
    }

    /**
     * File version of the search filter, applied by searchFolder to every included item. Every
     * enabled filter must pass, as in matchesDocument, with read, write and execute tests, a
     * two-way hidden filter and a restricted-item test added.
     */
    private boolean matchesSearchFilter(final File file) {
        if ((searchOptions.searchTargets == 0 && file.isDirectory()) || (searchOptions.searchTargets == 1 && !file.isDirectory())) {
            return false;
        }
        if (searchOptions.nameEnabled) {
            if (searchOptions.nameMatchMode == 10 && !file.getName().equalsIgnoreCase(searchOptions.nameValue)) {
                return false;
            }
            if (searchOptions.nameMatchMode == 11 && !file.getName().toLowerCase().contains(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 12 && !file.getName().toLowerCase().startsWith(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 13 && !file.getName().toLowerCase().endsWith(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 14 && file.getName().equalsIgnoreCase(searchOptions.nameValue)) {
                return false;
            }
            if (searchOptions.nameMatchMode == 15 && file.getName().toLowerCase().contains(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 16 && file.getName().toLowerCase().startsWith(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameMatchMode == 17 && file.getName().toLowerCase().endsWith(searchOptions.nameValue.toLowerCase())) {
                return false;
            }
        }
        if (searchOptions.nameNotEnabled) {
            if (searchOptions.nameNotMatchMode == 10 && !file.getName().equalsIgnoreCase(searchOptions.nameNotValue)) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 11 && !file.getName().toLowerCase().contains(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 12 && !file.getName().toLowerCase().startsWith(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 13 && !file.getName().toLowerCase().endsWith(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 14 && file.getName().equalsIgnoreCase(searchOptions.nameNotValue)) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 15 && file.getName().toLowerCase().contains(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 16 && file.getName().toLowerCase().startsWith(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
            if (searchOptions.nameNotMatchMode == 17 && file.getName().toLowerCase().endsWith(searchOptions.nameNotValue.toLowerCase())) {
                return false;
            }
        }
        if (searchOptions.timeEnabled) {
            final int comp = searchOptions.timeComparison;
            // File.lastModified gives 0 for a missing file, so its age is the whole time since the
            // epoch and it passes "older than".
            final long timeFrame = (System.currentTimeMillis() - file.lastModified());
            if (comp == 0) { // Newer than.
                if (timeFrame > searchOptions.timestamp) {
                    return false;
                }
            } else { // Older than.
                if (timeFrame < searchOptions.timestamp) {
                    return false;
                }
            }
        }
        if (searchOptions.sizeEnabled && !file.isDirectory()) {
            final int comp = searchOptions.sizeComparison;
            final long targetSize = file.length();
            if (comp == 0) { // Smaller than.
                if (targetSize > searchOptions.sizeValue) {
                    return false;
                }
            } else { // Larger than.
                if (targetSize < searchOptions.sizeValue) {
                    return false;
                }
            }
        }
        if (searchOptions.attributeEnabled) {
            // 0: read, 1: write, 2: execute.
            if (searchOptions.attributeNegated == 0) {
                if (searchOptions.attributeKind == 0 && !file.canRead()) {
                    return false;
                }
                if (searchOptions.attributeKind == 1 && !file.canWrite()) {
                    return false;
                }
                if (searchOptions.attributeKind == 2 && !file.canExecute()) {
                    return false;
                }
            } else {
                if (searchOptions.attributeKind == 0 && file.canRead()) {
                    return false;
                }
                if (searchOptions.attributeKind == 1 && file.canWrite()) {
                    return false;
                }
                if (searchOptions.attributeKind == 2 && file.canExecute()) {
                    return false;
                }
            }
        }
        // hiddenState 0 keeps only hidden items and 1 only visible ones.
        if (searchOptions.hiddenEnabled) {
            if (searchOptions.hiddenState == 0 && !file.isHidden()) {
                return false;
            } else if (searchOptions.hiddenState == 1 && file.isHidden()) {
                return false;
            }
        }
        // An item is restricted when it is missing, is neither a file nor a folder, or is a folder
        // that cannot be listed. restrictedState 0 keeps only such items and 1 only normal ones.
        if (searchOptions.restrictedEnabled) {
            invalidFile = false;
            if (!file.exists()) {
                invalidFile = true;
            }
            if (!invalidFile && !file.isDirectory() && !file.isFile()) {
                invalidFile = true;
            }
            if (!invalidFile && file.isDirectory() && file.listFiles() == null) {
                invalidFile = true;
            }
            if (searchOptions.restrictedState == 0 && !invalidFile) {
                return false;
            } else if (searchOptions.restrictedState == 1 && invalidFile) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts both log files in the app's private files folder. The cast throws ClassCastException if
     * the activity does not implement ActionHost.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity != null) {
            final File filesDir = activity.getFilesDir();
            if (filesDir != null) {
                logFilePath = filesDir.getAbsolutePath() + FILE_SEPARATOR + "lightfe_log.txt";
                oldLogFilePath = filesDir.getAbsolutePath() + FILE_SEPARATOR + "lightfe_log_old.txt";
            }
        }
        host = (ActionHost) activity;
    }

    /**
     * Keeping the instance across configuration changes keeps the worker, its state and its
     * results alive while the activity is recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Drops the activity reference so a retained instance does not hold a destroyed activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    /**
     * Marker the host activity must implement, enforced by the cast in onAttach.
     */
    interface ActionHost {

    }
}
