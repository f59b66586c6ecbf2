/*
 * Static helpers for files and text: appending lines to log buffers, copying single files and
 * whole folder trees, deleting recursively, formatting byte counts in binary or decimal units,
 * taking a name from a path, collecting directory contents up to a limit, and checking numeric
 * strings. The copy and unzip helpers (AppUtils.unzip too) report errors by appending a line to a
 * shared StringBuffer through appendLineToBuffer, and return -1 or false instead of throwing.
 * copyFolder relies on that convention and treats any text in the log as failure.
 */
package app.norlatix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public abstract class FileUtils {

    /**
     * A newline is inserted only when the buffer already holds text that doesn't end in one. "a"
     * plus "b" gives "a\nb", and "a\n" plus "b" also gives "a\nb". Null or empty strings add
     * nothing.
     */
    static void appendLineToBuffer(StringBuffer sb, String string) {
        if (string != null && !string.isEmpty()) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                sb.append('\n');
            }
            sb.append(string);
        }
    }

    /**
     * Same rule as appendLineToBuffer, for a StringBuilder.
     */
    static void appendLineToBuilder(StringBuilder sb, String string) {
        if (string != null && !string.isEmpty()) {
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                sb.append('\n');
            }
            sb.append(string);
        }
    }

    /**
     * Returns the number of bytes copied, or -1 on any failure. An empty source returns 0. A
     * 10000-byte file is read as 4096, 4096 and 1808 bytes, giving 10000. When append is false,
     * dest is truncated first. The source is deleted only after try-with-resources has closed both
     * streams.
     */
    static int copyFile(File source, File dest, boolean append, boolean deleteSource, StringBuffer log) {
        try {
            if (source.exists()) {
                int length = 0;
                try (InputStream src = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(dest, append)) {
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = src.read(buf)) > 0) {
                        out.write(buf, 0, len);
                        length += len;
                    }
                }
                if (deleteSource) {
                    // Checking exists first means a source that has already vanished isn't
                    // reported as a delete failure.
                    if (source.exists()) {
                        if (!source.delete()) {
                            if (log != null) {
                                appendLineToBuffer(log, String.format("Failed deleting %s.", source.getAbsoluteFile()));
                            }
                            return -1;
                        }
                    }
                }
                return length;
            } else {
                if (log != null) {
                    appendLineToBuffer(log, String.format("Source file %s does not exist.", source.getAbsoluteFile()));
                }
            }
        } catch (Exception e) {
            if (log != null) {
                appendLineToBuffer(log, e.toString());
            }
        }
        return -1;
    }

    /**
     * Copies srcFolderPath into a new folder destPath/<source name>. Creation fails if that folder
     * already exists, because mkdirs then returns false. Any text in log stops the copy, so
     * callers should pass an empty buffer. The log must not be null, since failures are always
     * appended to it.
     */
    static void copyFolder(String srcFolderPath, final String destPath, boolean append, boolean deleteSource, StringBuffer log) {

        try {
            // Make a new subfolder with the same name as the source folder in dest:
            File srcFolder = new File(srcFolderPath);
            String srcFolderName = srcFolder.getName();
            File destFolder = new File(destPath, srcFolderName);
            if (!destFolder.mkdirs()) {
                appendLineToBuffer(log, String.format("Failed creating target folder %s %s", destPath, srcFolderName));
                return;
            }
            String newPath = destFolder.getAbsolutePath();

            // Start recursively copying files/folders:
            File[] files = srcFolder.listFiles();
            if (files == null) {
                appendLineToBuffer(log, String.format("Failed listing contents of %s ", srcFolderPath));
                return;
            }
            for (File file : files) {
                String srcPath = file.getAbsolutePath();
                if (file.isDirectory()) {
                    copyFolder(srcPath, newPath, append, deleteSource, log);
                } else {
                    File dest = new File(newPath, file.getName());
                    copyFile(file, dest, append, deleteSource, log);
                }
                // The nested copyFolder and copyFile calls write to log only on failure, so a
                // non-empty log means the last child failed and the copy stops there.
                if (log.length() > 0) {
                    return;
                }
            }
        } catch (Exception e) {
            appendLineToBuffer(log, e.toString());
        }
    }

    /**
     * Deletes contents depth-first. Level 0 is the root, which is deleted only when
     * deleteRoot is true. Returns false if any child could not be listed or deleted, but
     * still deletes the rest.
     */
    static boolean deleteRecursive(final File fileOrDirectory, boolean deleteRoot, final int level) {
        boolean result = true;

        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children == null) {
                result = false;
            } else {
                for (File child : children) {
                    if (!deleteRecursive(child, true, level + 1)) {
                        result = false;
                    }
                }
            }
        }

        // Children are always deleted, because the recursive call passes true. Only the level-0
        // root is kept when deleteRoot is false. Children go first because File.delete fails on a
        // directory that is not empty.
        if (level > 0 || deleteRoot) {
            // The &= keeps an earlier child failure even when this delete succeeds.
            result &= fileOrDirectory.delete();
        }

        return result;
    }

    /**
     * Example: 1536 gives "1.5 KB", or "1.5 KB (1536 bytes)" with includeBytes. The int products
     * are at most 1024^3, which still fits in an int.
     */
    static String formatSizeBinary(long size, boolean includeBytes) {

        /* All sizes are "less than" the next order of magnitude. So if size
        is less than 1024, it's smaller than 1K. If it's greater than 1K but less
        than 1024K, it's less than 1M. If it's greater than 1M but less than 1024M,
        so it must be less than 1G. Otherwise it must be greater.*/
        if (size < 1024) {
            return String.format(Locale.US, "%d bytes", size);
        } else if (size < 1024 * 1024) {
            if (includeBytes) {
                return String.format(Locale.US, "%.1f KB (%d bytes)", size / (double)1024, size);
            } else {
                return String.format(Locale.US, "%.1f KB", size / (double) 1024);
            }
        } else if (size < 1024 * 1024 * 1024) {
            if (includeBytes) {
                return String.format(Locale.US, "%.1f MB (%d bytes)", size / (double)(1024 * 1024), size);
            } else {
                return String.format(Locale.US, "%.1f MB", size / (double) (1024 * 1024));
            }
        } else  {
            if (includeBytes) {
                return String.format(Locale.US, "%.1f GB (%d bytes)", size / (double)(1024 * 1024 * 1024), size);
            } else {
                return String.format(Locale.US, "%.1f GB", size / (double) (1024 * 1024 * 1024));
            }
        }
    }

    /**
     * Values are rounded to whole units before formatting, so 1500 gives "2 KB base10". The branch
     * is chosen from the raw size, so 999999 rounds to "1000 KB base10", not 1 MB. The word order
     * differs between the two variants.
     */
    static String formatSizeDecimal(long size, boolean includeBytes) {

        if (size < 1000) {
            return String.format(Locale.US, "%d bytes", size);
        } else if (size < 1000 * 1000) {
            if (includeBytes) {
                return String.format(Locale.US, "%d base10 KB (%d bytes)", (int)Math.round(size / (double)1000), size);
            } else {
                return String.format(Locale.US, "%d KB base10", (int)Math.round(size / (double) 1000));
            }
        } else if (size < 1000 * 1000 * 1000) {
            if (includeBytes) {
                return String.format(Locale.US, "%d base10 MB (%d bytes)", (int)Math.round(size / (double)(1000 * 1000)), size);
            } else {
                return String.format(Locale.US, "%d MB base10", (int)Math.round(size / (double) (1000 * 1000)));
            }
        } else  {
            if (includeBytes) {
                return String.format(Locale.US, "%d base10 GB (%d bytes)", (int)Math.round(size / (double)(1000 * 1000 * 1000)), size);
            } else {
                return String.format(Locale.US, "%d GB base10", (int)Math.round(size / (double) (1000 * 1000 * 1000)));
            }
        }
    }

    /**
     * Like formatSizeBinary but rounded to whole units: 1536 is 1.5, and Math.round(1.5) gives "2
     * KB".
     */
    static String formatSizeBinaryRounded(long size, boolean includeBytes) {

        if (size < 1024) {
            return String.format(Locale.US, "%d bytes", size);
        } else if (size < 1024 * 1024) {
            if (includeBytes) {
                return String.format(Locale.US, "%d KB (%d bytes)", (int)Math.round(size / (double)1024), size);
            } else {
                return String.format(Locale.US, "%d KB", (int)Math.round(size / (double) 1024));
            }
        } else if (size < 1024 * 1024 * 1024) {
            if (includeBytes) {
                return String.format(Locale.US, "%d MB (%d bytes)", (int)Math.round(size / (double)(1024 * 1024)), size);
            } else {
                return String.format(Locale.US, "%d MB", (int)Math.round(size / (double) (1024 * 1024)));
            }
        } else  {
            if (includeBytes) {
                return String.format(Locale.US, "%d GB (%d bytes)", (int)Math.round(size / (double)(1024 * 1024 * 1024)), size);
            } else {
                return String.format(Locale.US, "%d GB", (int)Math.round(size / (double) (1024 * 1024 * 1024)));
            }
        }
    }

    /**
     * Returns the text after the last separator: "/a/b.txt" gives "b.txt". A path without a
     * separator comes back unchanged, a trailing separator gives "", and null gives "".
     */
    static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int slashIndex = filePath.lastIndexOf(File.separator);
        if (slashIndex >= 0) {
            filePath = filePath.substring(slashIndex + 1);
        }
        return filePath;
    }

    /**
     * Adds the children of file to the caller's list, depth-first, stopping before the list would
     * exceed maxFiles. Subdirectories are always descended into. The recursive flag only decides
     * whether a subdirectory itself is added, after its contents. Returns false if file is not a
     * directory, a listing fails or the limit is reached, and leaves any partial results in the
     * list.
     */
    static boolean collectFiles(File file, int level, List files, boolean recursive, int maxFiles) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return false;
            }
            for (File child : children) {
                if (child.isDirectory()) {
                    if(!collectFiles(child, level + 1, files, recursive, maxFiles)) {
                        return false;
                    }
                    if (!recursive) {
                        continue;
                    }
                    // The size is checked before each add, so the list never holds more than
                    // maxFiles entries.
                    if(files.size() >= maxFiles) {
                        return false;
                    }
                } else if(files.size() >= maxFiles) {
                    return false;
                }
                files.add(child);
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts only digits, plus at most one '-' when acceptNegative is set, and the '-' may be
     * neither the first nor the last character. "12" passes, "-12" fails because i < 1, and "1-2"
     * passes. Character.isDigit also accepts non-ASCII Unicode digits. An empty string returns
     * false.
     */
    static boolean isNumber(String str, boolean acceptNegative) {
        boolean minusSignFound = false;
        for(int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                if (str.charAt(i) == '-' && acceptNegative) {
                    if (minusSignFound) {
                        return false;
                    }
                    if (i < 1 || i > str.length() - 2) {
                        return false;
                    }
                    minusSignFound = true;
                } else {
                    return false;
                }
            }
        }
        return str.length() > 0;
    }

    /**
     * Same trimming as AppUtils.trimTrailingNewlines, for a plain StringBuilder.
     */
    static void trimTrailingNewlines(StringBuilder sb) {
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.delete(sb.length() - 1, sb.length());
        }
    }

    /**
     * Patterns are fixed to the US locale, so the output does not depend on the device's locale.
     */
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

}
