/*
 * Holds one row of the file list: a file or folder read from a java.io.File, a SafDocument or a
 * document-provider cursor row, or a plain text row. Each constructor copies the item's attributes
 * into fields and builds displayText. That text is a bold name line, then an optional parent-path
 * line, then a details line of date, permissions and size, each part switched by AppSettings. For
 * a folder outside list-folder mode it can walk the tree recursively, totalling bytes, files and
 * folders into folderStats, and it stops as soon as MainActivity.cancelCount is positive;
 * appendStats then renders those totals. compareItems orders entries by the shared static
 * sortMode, so all entries in one sort see the same mode.
 */
package app.norlatix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.io.File;
import java.util.Locale;

import saf.SafDocument;

/**
 * Compared through the raw Comparable interface, so compareTo casts its argument and throws
 * ClassCastException for anything that is not a FileEntry.
 */
class FileEntry implements Comparable {
    //row type: 0=folder/file, 1=text-only row
    int rowType = 0;
    boolean isDirectory;
    boolean hidden;

    //true if neither file nor folder
    boolean invalid = false;
    /**
     * Set by the File and SafDocument constructors when exists() is false; the Cursor constructor
     * never sets it.
     */
    boolean notExists = false;
    /**
     * noAccess marks a folder for which folder_in_root was false; limitedAccess is set only by the
     * File constructor, when roots_contains_folder was also true, and selects the 'Limited
     * access!' label over 'No access!'.
     */
    boolean noAccess = false;
    boolean limitedAccess = false;
    boolean canRead;
    boolean canWrite;
    boolean canExecute;
    long size;              //file size in bytes
    String extension = "";  //file extension
    long modified;          //last modified time in ms since epoch
    String name = "";       //file name
    String path = "";       //full file path

    /**
     * Filled by countFiles or countSafItems; index 2 stops growing at AppSettings.maxFoldersInList
     * + 1, which appendStats reads as a sign that the totals are only lower bounds.
     */
    long[] folderStats = {0, 0, 0}; //total size, number of files, number of folders

    /// Fields relating to multi-select ///
    boolean selected;       //true if user has selected file/folder (checked)

    SpannableStringBuilder displayText = new SpannableStringBuilder();
    /**
     * Offset in displayText where the current details line begins; a three-space separator goes
     * before an item only when text already follows this offset, so the first item on a line gets
     * none.
     */
    private int detailStart;    //start position of details text line (modified, size, permissions)

    //file sort mode
    public static int sortMode;


    //compare two FileEntry objects as dictated by current sort mode
    //sort modes: 0=name asc, 1=date old-new, 2=size small-large, 3=name desc,
    //4=date new-old, 6=file ext asc, 7=file ext desc, other=size large-small
    public int compareItems(FileEntry file2) {
        int val;
        // Text-only rows compare greater than any file or folder, so they sort after all of them,
        // and equal to each other.
        if (rowType == 1) //text-only row
        {
            if (file2.rowType == 1)
                return 0;
            else
                return 1;
        }
        if (file2.rowType == 1)
            return -1;

        // A folder and a file are ordered by kind before any key: in modes 0, 1, 2 and 6 folders
        // come first, in every other mode files come first; e.g. in mode 4 a file compares -1
        // against a folder.
        if (isDirectory != file2.isDirectory) {
            //mixed files and folders
            if (isDirectory) {
                //folder
                if (sortMode == 0 || sortMode == 1 || sortMode == 2 || sortMode == 6)
                    val = -1;
                else
                    val = 1;
            } else {
                //file
                if (sortMode == 0 || sortMode == 1 || sortMode == 2 || sortMode == 6)
                    val = 1;
                else
                    val = -1;
            }
        } else if (sortMode == 0) {
            //name ascending
            return name.compareToIgnoreCase(file2.name);
        } else if (sortMode == 3) {
            //name descending
            return file2.name.compareToIgnoreCase(name);
        } else if (sortMode == 6) {
            // Entries with the same extension, ignoring case, fall back to ascending name; folders
            // all have an empty extension, so they sort among themselves by name.
            if (extension.equalsIgnoreCase(file2.extension))
                return name.compareToIgnoreCase(file2.name);
            return extension.compareToIgnoreCase(file2.extension);
        } else if (sortMode == 7) {
            if (extension.equalsIgnoreCase(file2.extension))
                return name.compareToIgnoreCase(file2.name);
            // Only the extension order is reversed here; ties still use ascending name.
            return file2.extension.compareToIgnoreCase(extension);
        } else if (sortMode == 1) {
            // Equal modification times are broken by ascending name, so entries with identical
            // times still get a definite order.
            if (modified == file2.modified)
                return name.compareToIgnoreCase(file2.name);
            if (modified < file2.modified)
                return -1;
            return 1;
        } else if (sortMode == 4) {
            if (modified == file2.modified)
                return name.compareToIgnoreCase(file2.name);
            if (modified > file2.modified)
                return -1;
            return 1;
        } else if (sortMode == 2) {
            // Two files compare by size; two folders, whose size is not used here, compare by
            // name.
            if (!isDirectory && !file2.isDirectory) {
                if (size == file2.size)
                    return name.compareToIgnoreCase(file2.name);
                if (size < file2.size)
                    return -1;
                return 1;
            }
            if (!isDirectory && file2.isDirectory)
                val = 1;
            else if (isDirectory && !file2.isDirectory)
                val = -1;
            else
                return name.compareToIgnoreCase(file2.name);
        } else //size large to small
        {
            // Mode 2 with the size order reversed; this branch also serves mode 5 and any other
            // unlisted value.
            if (!isDirectory && !file2.isDirectory) {
                if (size == file2.size)
                    return name.compareToIgnoreCase(file2.name);
                if (size < file2.size)
                    return 1;
                return -1;
            }
            if (!isDirectory && file2.isDirectory)
                val = -1;
            else if (isDirectory && !file2.isDirectory)
                val = 1;
            else
                return name.compareToIgnoreCase(file2.name);
        }
        return val;
    } //compareItems()


    @Override
    public int compareTo(Object o) {
        return compareItems((FileEntry) o);
    }


    //copy constructor
    FileEntry(FileEntry other) {
        // Copies every attribute and the visible text, but not folderStats or detailStart, which
        // keep their defaults.
        name = other.name;
        path = other.path;
        isDirectory = other.isDirectory;
        hidden = other.hidden;
        rowType = other.rowType;
        invalid = other.invalid;
        notExists = other.notExists;
        noAccess = other.noAccess;
        limitedAccess = other.limitedAccess;
        canRead = other.canRead;
        canWrite = other.canWrite;
        canExecute = other.canExecute;
        size = other.size;
        modified = other.modified;
        extension = other.extension;
        selected = other.selected;

        // The text, with its spans, is appended into this entry's own builder rather than sharing
        // the other entry's instance.
        displayText.append(other.displayText);
    }


    //row constructor
    FileEntry(String row_name) {
        // A text-only row carries just a message; name, path and all flags keep their defaults.
        rowType = 1;
        displayText.append(row_name);
    }


    //regular file/folder constructor
    FileEntry(File file, boolean is_list_folder, boolean folder_in_root, boolean roots_contains_folder) {
        // A null file yields an entry whose only content is this message; every other field keeps
        // its default, so it sorts and shows as a nameless file.
        if (file == null) {
            displayText.append("\nFile is null!");
            return;
        }

        name = file.getName();
        path = file.getAbsolutePath();
        size = file.length();
        modified = file.lastModified();

        displayText.append(name);
        // Bold is applied to the name alone, which is all the text so far.
        displayText.setSpan(new StyleSpan(Typeface.BOLD), 0, displayText.length(), 0);


        // Both checks are false for a missing path too, so a missing item is marked invalid and
        // shows this label as well as 'Does not exist!'.
        if (!file.isDirectory() && !file.isFile()) {
            displayText.append("   Not file/folder!");
            invalid = true;
            isDirectory = false;
        } else
            isDirectory = file.isDirectory();


        if (file.isHidden()) {
            displayText.append("   Hidden!");
            hidden = true;
        }


        // noAccess depends only on the flags passed in, not on the file's permission bits, and is
        // never set for plain files.
        noAccess = isDirectory && !folder_in_root;
        limitedAccess = noAccess && roots_contains_folder;

        canRead = file.canRead();
        canWrite = file.canWrite();
        canExecute = file.canExecute();

        if (!isDirectory) {
            // Extension is the text after the last dot: 'a.tar.gz' gives 'gz', '.bashrc' gives
            // 'bashrc', a name without a dot gives ''; folders keep ''.
            int idx = name.lastIndexOf('.');
            if (idx >= 0)
                extension = name.substring(idx + 1);
        }


        // Missing takes priority over the access label, so a missing folder never shows 'No
        // access!' even when noAccess is true.
        if (!file.exists()) {
            notExists = true;
            displayText.append("   Does not exist!");
        } else if (noAccess) {
            if (roots_contains_folder)
                displayText.append("   Limited access!");
            else
                displayText.append("   No access!");
        }

        displayText.append("\n");
        detailStart = displayText.length();

        // In list-folder mode the parent directory gets a line of its own between the name line
        // and the details line.
        if (is_list_folder && file.getParentFile() != null) {
            //parent folder
            displayText.append(file.getParentFile().getAbsolutePath());
            displayText.append("\n");
        }

        // Resetting the offset here makes the details line start fresh whether or not a parent
        // line was written.
        detailStart = displayText.length();
        if (AppSettings.showModTime) {
            if (displayText.length() > detailStart)
                displayText.append("   ");
            // File.lastModified returns 0 when the time cannot be read, so zero is shown as
            // unknown instead of being formatted as the epoch.
            if (modified == 0)
                displayText.append("<Date unknown>");
            else
                displayText.append(AppSettings.dateFormat.format(modified));
        }

        if (AppSettings.showPermissions) {
            if (displayText.length() > detailStart)
                displayText.append("   ");
            // Permissions render as a three-character mask, e.g. readable and writable but not
            // executable gives 'rw-'.
            displayText.append(canRead ? "r" : "-");
            displayText.append(canWrite ? "w" : "-");
            displayText.append(canExecute ? "x" : "-");
        }

        // Folders get no size here; their totals come from appendStats.
        if (AppSettings.showFileSize && !isDirectory) {
            if (displayText.length() > detailStart)
                displayText.append("   ");

            displayText.append(formatSize(size, false));
        }

        // Folder totals are counted only for readable, accessible folders outside list-folder
        // mode, and only when a stats setting is on.
        if (!is_list_folder && isDirectory && (AppSettings.showFolderCounts || AppSettings.showFolderSize) && !noAccess && canRead) {
            // If counting has been cancelled the constructor returns here, before the stats and
            // before trailing newlines are trimmed.
            if (MainActivity.cancelCount.get() > 0)
                return;

            // Stats go on their own line: when the details line has content a newline is added and
            // the offset moved, so the first stat gets no leading separator.
            if (displayText.length() > 0 && displayText.charAt(displayText.length() - 1) != '\n') {
                displayText.append("\n");
                detailStart = displayText.length();
            }
            folderStats[2] = 0;
            folderStats[1] = 0;
            folderStats[0] = 0;

            countFiles(file, 0);

            appendStats();
        }

        AppUtils.trimTrailingNewlines(displayText);
    } //File constructor



    //SAF file/folder
    FileEntry(SafDocument file, boolean is_list_folder, Context context, String row_name, boolean folder_in_root) {
        if (file == null) {
            displayText.append("\nFile is null!");
            return;
        }

        // A non-null row_name replaces the document's own name; path holds the document URI
        // string, not a file-system path.
        name = row_name == null ? file.getName() : row_name;
        path = file.getUri().toString();
        size = file.length();
        modified = file.lastModified();

        displayText.append(name);
        displayText.setSpan(new StyleSpan(Typeface.BOLD), 0, displayText.length(), 0);
        displayText.append("   SAF");


        if (!file.isDirectory() && !file.isFile()) {
            displayText.append("   Not file/folder!");
            invalid = true;
            isDirectory = false;
        } else
            isDirectory = file.isDirectory();


        // canExecute and limitedAccess are never set for SAF documents, so they stay false and the
        // permission mask has only two characters.
        noAccess = isDirectory && !folder_in_root;
        canRead = file.canRead();
        canWrite = file.canWrite();

        if (!isDirectory) {
            int idx = name.lastIndexOf('.');
            if (idx >= 0)
                extension = name.substring(idx + 1);
        }


        if (!file.exists()) {
            notExists = true;
            displayText.append("   Does not exist!");
        } else if (file.isDirectory() && !folder_in_root) {
            noAccess = true;
            displayText.append("   No access!");
        }

        displayText.append("\n");
        detailStart = displayText.length();

        if (is_list_folder) {
            // The parent is derived from the URI string; when it yields null an empty line is
            // still written, keeping the line layout the same.
            String parent = MainActivity.getParentPath(path);
            if (parent != null) {
                displayText.append(MainActivity.toReadablePath(parent));
            }
            displayText.append("\n");
        }

        detailStart = displayText.length();
        if (AppSettings.showModTime) {
            if (displayText.length() > detailStart)
                displayText.append("   ");
            if (modified == 0)
                displayText.append("<Date unknown>");
            else
                displayText.append(AppSettings.dateFormat.format(modified));
        }

        if (AppSettings.showPermissions) {
            if (displayText.length() > detailStart)
                displayText.append("   ");
            displayText.append(canRead ? "r" : "-");
            displayText.append(canWrite ? "w" : "-");
        }


        if (AppSettings.showFileSize && !isDirectory) {
            if (displayText.length() > detailStart)
                displayText.append("   ");

            displayText.append(formatSize(size, false));
        }

        // Unlike the File constructor, neither readability nor noAccess gates the SAF count.
        if (!is_list_folder && file.isDirectory() && (AppSettings.showFolderCounts || AppSettings.showFolderSize)) {
            if (MainActivity.cancelCount.get() > 0)
                return;

            if (displayText.length() > 0 && displayText.charAt(displayText.length() - 1) != '\n') {
                displayText.append("\n");
                detailStart = displayText.length();
            }
            folderStats[2] = 0;
            folderStats[1] = 0;
            folderStats[0] = 0;

            countSafItems(context, file.getUri(), 0);

            appendStats();
        }

        AppUtils.trimTrailingNewlines(displayText);
    } //SafDocument constructor


    //SAF file/folder from a query cursor row
    FileEntry(Cursor cursor, SafDocument file, Context context, String file_path, boolean is_list_folder) {
        // file is used only for this null check and for its URI when counting; every attribute
        // comes from the cursor row.
        if (file == null) {
            displayText.append("\nFile is null!");
            return;
        }

        // Reads name from column 1, modified time from 2, size from 3, MIME type from 4 and flags
        // from 5, so the cursor must be positioned on a row of a query with that column order.
        name = cursor.getString(1);
        path = file_path;
        size = cursor.getLong(3);
        modified = cursor.getLong(2);

        displayText.append(name);
        displayText.setSpan(new StyleSpan(Typeface.BOLD), 0, displayText.length(), 0);
        displayText.append("   SAF");


        // Folders are recognised by the directory MIME type; invalid and notExists are never set
        // for cursor rows.
        isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(4));
        canRead = true;
        // canRead is always true here and only writability comes from the flags, e.g. a file
        // lacking FLAG_SUPPORTS_WRITE shows 'r-'.
        int flags = cursor.getInt(5);
        //folders count as writable when new documents can be created in them
        canWrite = isDirectory ? (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) > 0
                : (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) > 0;

        if (!isDirectory) {
            int idx = name.lastIndexOf('.');
            if (idx >= 0)
                extension = name.substring(idx + 1);
        }

        displayText.append("\n");
        detailStart = displayText.length();

        if (is_list_folder) {
            String parent = MainActivity.getParentPath(path);
            if (parent != null) {
                displayText.append(MainActivity.toReadablePath(parent));
            }
            displayText.append("\n");
        }

        detailStart = displayText.length();
        if (AppSettings.showModTime) {
            if (displayText.length() > detailStart)
                displayText.append("   ");
            if (modified == 0)
                displayText.append("<Date unknown>");
            else
                displayText.append(AppSettings.dateFormat.format(modified));
        }

        if (AppSettings.showPermissions) {
            if (displayText.length() > detailStart)
                displayText.append("   ");
            displayText.append(canRead ? "r" : "-");
            displayText.append(canWrite ? "w" : "-");
        }


        if (AppSettings.showFileSize && !isDirectory) {
            if (displayText.length() > detailStart)
                displayText.append("   ");

            displayText.append(formatSize(size, false));
        }

        if (!is_list_folder && isDirectory && (AppSettings.showFolderCounts || AppSettings.showFolderSize)) {
            if (MainActivity.cancelCount.get() > 0)
                return;

            if (displayText.length() > 0 && displayText.charAt(displayText.length() - 1) != '\n') {
                displayText.append("\n");
                detailStart = displayText.length();
            }
            folderStats[2] = 0;
            folderStats[1] = 0;
            folderStats[0] = 0;

            // Counting starts from the document's URI, not from file_path.
            countSafItems(context, file.getUri(), 0);

            appendStats();
        }

        AppUtils.trimTrailingNewlines(displayText);
    } //Cursor constructor


    /**
     * Renders folderStats after the details offset; when the folder counter passed
     * maxFoldersInList the walk stopped early, so each figure becomes a lower bound. Example,
     * limit 100 with 2048 bytes and 5 files found: '>1 KB   >4 files   >100 folders'; below the
     * limit exact totals appear, e.g. '1.5 KB   3 files   2 folders'.
     */
    private void appendStats() {
        if (AppSettings.showFolderSize) {
            if (displayText.length() > detailStart)
                displayText.append("   ");

            if (folderStats[2] > AppSettings.maxFoldersInList) {
                // With no bytes summed the bound falls back to '>=0 bytes' instead of calling
                // formatLowerBound with zero.
                if (folderStats[0] > 0)
                    displayText.append(String.format(">%s", formatLowerBound(folderStats[0])));
                else
                    displayText.append(">=0 bytes");
            } else
                displayText.append(formatSize(folderStats[0], false));
        }
        if (AppSettings.showFolderCounts) {
            if (displayText.length() > detailStart)
                displayText.append("   ");

            if (folderStats[2] > AppSettings.maxFoldersInList) {
                if (folderStats[1] > 0)
                    displayText.append(String.format(Locale.US, ">%d files", folderStats[1] - 1)).append("   ");
                else
                    displayText.append(">=0 files").append("   ");

                displayText.append(String.format(Locale.US, ">%d folders", AppSettings.maxFoldersInList));
            } else
                displayText.append(String.format(Locale.US, "%d files%s%d folders", folderStats[1], "   ", folderStats[2]));
        }
    } //appendStats()


    /**
     * Binary units with one decimal in the default locale: 1536 gives '1.5 KB', or '1.5 KB (1536
     * bytes)' with show_bytes; sizes under 1024 are always exact bytes and anything from 1 GiB up
     * stays in GB.
     */
    static String formatSize(long size, boolean show_bytes) {
        if (size < 1024) //size < 1 KB
        {
            return String.format(Locale.getDefault(), "%d bytes", size);
        } else if (size < 1048576) //size < 1 MB
        {
            if (show_bytes)
                return String.format(Locale.getDefault(), "%.1f KB" + " (%d bytes)", size / 1024.0, size);
            else
                return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        } else if (size < 1073741824) // size < 1 GB
        {
            if (show_bytes)
                return String.format(Locale.getDefault(), "%.1f MB" + " (%d bytes)", size / (1024.0 * 1024.0), size);
            else
                return String.format(Locale.getDefault(), "%.1f MB", size / (1024.0 * 1024.0));
        } else {
            if (show_bytes)
                return String.format(Locale.getDefault(), "%.1f GB" + " (%d bytes)", size / (1024.0 * 1024.0 * 1024.0), size);
            else
                return String.format(Locale.getDefault(), "%.1f GB", size / (1024.0 * 1024.0 * 1024.0));
        }
    } //formatSize()


    /**
     * Gives the largest whole unit value strictly below size, for use after '>': 1024 gives '1023
     * bytes', 1025 gives '1 KB' since 1024/1024.0 truncates to 1. Expects size above zero;
     * appendStats checks that first.
     */
    static String formatLowerBound(long size) {
        if (size <= 1024) {
            return String.format(Locale.getDefault(),"%d bytes",size - 1);
        } else if (size <= 1048576) {
            return String.format(Locale.getDefault(),"%d KB",(int)((size-1) / 1024.0));
        } else if (size <= 1073741824) {
            return String.format(Locale.getDefault(),"%d MB",(int)((size-1) / (1024.0 * 1024.0)));
        } else {
            return String.format(Locale.getDefault(),"%d GB",(int)((size-1) / (1024.0 * 1024.0 * 1024.0)));
        }
    }

    /**
     * Depth-first walk adding into folderStats. Each folder is counted until the counter reaches
     * maxFoldersInList + 1, and descent happens only while the counter is below the limit. With
     * limit 3: the first two folders are entered, the third is counted but not entered, a fourth
     * sets the counter to 4, and later folders are ignored, while files in folders being listed
     * are still added.
     */
    private void countFiles(File folder,int depth) {
        if (MainActivity.cancelCount.get() > 0)
            return;

        if (folder == null)
            return;

        File[] list = folder.listFiles();
        // When listFiles returns null, MainActivity.listFilesAlternate is tried for the same path;
        // if both fail the folder adds nothing.
        if (list == null)
            list = MainActivity.listFilesAlternate(folder.getAbsolutePath());
        if (list != null) {
            for (File file : list) {
                // Cancellation is checked for every child, so a large walk stops within one entry
                // once cancelCount becomes positive.
                if (MainActivity.cancelCount.get() > 0)
                    return;

                if (file == null)
                    continue;

                if (file.isDirectory()) {
                    if (folderStats[2] < AppSettings.maxFoldersInList+1) {
                        folderStats[2]++;
                        if (folderStats[2] < AppSettings.maxFoldersInList)
                            countFiles(file,depth+1);
                    }
                } else {
                    folderStats[0] += file.length();
                    folderStats[1]++;
                }
            }
        }
    }


    /**
     * SAF counterpart of countFiles with the same folder limit, listing children through a
     * tree-URI query; the tree-URI calls need API 21, so older versions return with totals
     * unchanged.
     */
    private void countSafItems(Context context, Uri uri,int depth) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        if (MainActivity.cancelCount.get() > 0)
            return;

        Uri uriChildren = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri));

        Cursor c = null;

        // Any exception from the query or cursor ends this level quietly and keeps the totals
        // gathered so far; the finally block closes the cursor either way.
        try {
            // Column 0 is read as the document id, 1 as size and 2 as MIME type, so
            // MainActivity.safProjection must list them in that order.
            c = context.getContentResolver().query(uriChildren, MainActivity.safProjection, null, null, null);
            if (c == null)
                return;
            while (c.moveToNext()) {
                String type = c.getString(2);
                if (!DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
                    folderStats[0] += c.getLong(1);  //size
                    folderStats[1]++;   //files
                } else {
                    if (folderStats[2] < AppSettings.maxFoldersInList+1) {
                        folderStats[2]++;
                        if (folderStats[2] < AppSettings.maxFoldersInList)
                            countSafItems(context, DocumentsContract.buildDocumentUriUsingTree(uri,
                                    c.getString(0)),depth+1);
                    }
                }
            }
        } catch (Exception e) {
            //do nothing
        } finally {
            if (c != null)
                c.close();
        }
    } //countSafItems

} //class FileEntry
