/*
 * Static helpers for Android screens: copying text to the clipboard with a toast, converting
 * pixels to dp, hiding the soft keyboard, trimming trailing newlines from styled text, and
 * extracting a zip archive into a folder. The helpers share no state except the path separator,
 * which unzip uses for its path check. Unzip does not throw. It returns a success flag and reports
 * problems by appending lines to a caller-supplied log through FileUtils.appendLineToBuffer.
 */
package app.norlatix;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

abstract class AppUtils {

    /**
     * Read once from the system properties and appended to the canonical destination path, so an
     * entry counts as inside only when its path continues past dst into a child.
     */
    private static final String fileSeparator = System.getProperty("file.separator");

    /**
     * Puts content on the clipboard as a plain-text clip labelled with description, then reports
     * the result in a toast. For "hello" the short toast reads "5 characters copied to
     * clipboard.". content must not be null, because its length goes into the message. If there is
     * no clipboard service, a long error toast is shown instead.
     */
    static void copyToClipboard(Activity activity, String content, String description) {
        String message;
        int duration;
        ClipboardManager clipboard = (ClipboardManager) activity
                .getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(description, content);
            clipboard.setPrimaryClip(clip);
            duration = Toast.LENGTH_SHORT;
            message = String.format(Locale.US, "%d characters copied to clipboard.", content.length());
        } else {
            duration = Toast.LENGTH_LONG;
            message = "Error! Failed copying to clipboard.";
        }
        Toast.makeText(activity, message, duration).show();
    }

    static float pxToDp(Context context, float px) {
        // density is the ratio between the screen dpi and 160:
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses the window token of the focused view, so nothing happens when no view has focus. Any
     * exception is swallowed, so callers never learn whether the keyboard was hidden.
     */
    static void hideKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            // Ignore; do nothing.
        }
    }

    /**
     * Removes only '\n' characters at the end, one at a time: "ab\n\n" becomes "ab", while "ab\r"
     * stays as it is. An empty builder is left alone.
     */
    static void trimTrailingNewlines(SpannableStringBuilder sb) {
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.delete(sb.length() - 1, sb.length());
        }
    }

    /**
     * Returns true only if both streams opened, every entry was extracted and both closes
     * succeeded. The first unsafe path, folder failure or exception stops the loop. Files already
     * written stay on disk, and an existing file at an entry's path is overwritten.
     */
    static boolean unzip(File src, File dst, StringBuffer log) {
        InputStream in = null;
        ZipInputStream zipIn = null;
        boolean safe = false;
        try {
            in = new FileInputStream(src);
            zipIn = new ZipInputStream(in);

            // Set only after both streams open, so a missing or unreadable src leads to the catch
            // and a false result.
            safe = true;

            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                File outFile = new File(dst, entry.getName());

                String dstDirPath = dst.getCanonicalPath();
                // Canonical paths resolve ".." and links, so an entry such as "../x" that lands
                // outside dst stops the whole extraction. The separator keeps a sibling such as
                // "dst2" from passing for "dst".
                if (!outFile.getCanonicalPath().startsWith(dstDirPath + fileSeparator)) {
                    safe = false;
                    FileUtils.appendLineToBuffer(log, String.format("Unsafe path: %s", entry.getName()));
                    break;
                }

                File parent;
                // A directory entry creates its own folder, and a file entry creates its parent,
                // so archives without explicit directory entries still extract.
                if (entry.isDirectory()) {
                    parent = outFile;
                } else {
                    parent = outFile.getParentFile();
                }
                // The isDirectory check comes first because mkdirs returns false for a folder that
                // already exists, which would otherwise abort on the second file in the same
                // folder.
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    safe = false;
                    if (log != null) {
                        FileUtils.appendLineToBuffer(log, String.format("Unzip. Failed asserting folder structure: %s", parent.getAbsolutePath()));
                    }
                    break;
                }

                if (!entry.isDirectory()) {
                    FileOutputStream fileOutput = new FileOutputStream(outFile);
                    try {
                        int n;
                        // Reads until the end of the current entry, not the whole archive. The
                        // shared 4096-byte buffer is reused for every entry.
                        while ((n = zipIn.read(buffer)) != -1) {
                            fileOutput.write(buffer, 0, n);
                        }
                    } finally {
                        fileOutput.close();
                    }
                }
                zipIn.closeEntry();
            }
        } catch (Exception e) {
            safe = false;
            if (log != null) {
                FileUtils.appendLineToBuffer(log, String.format("Unzip. %s", e.toString()));
            }
        } finally {
            // A failure while closing also turns the result false, even if every entry was already
            // extracted.
            try {
                if (zipIn != null) {
                    zipIn.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                safe = false;
                if (log != null) {
                    FileUtils.appendLineToBuffer(log, String.format("Unzip. %s", e.toString()));
                }
            }
        }
        return safe;
    }
}
