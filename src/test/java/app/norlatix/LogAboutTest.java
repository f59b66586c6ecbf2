/*
 * Tests the operation log screen and the About screen, both opened from MainActivity's menu. Jobs
 * are started directly through startFileAction and awaited on the retained FileOperationFragment,
 * so their entries are written before ShowLogActivity reads the old and current log files. The
 * About tests read the report text that AboutActivity builds and follow its contact result back
 * into MainActivity, which sends the report through a share chooser. Static flags that a test sets
 * are reset after it.
 */
package app.norlatix;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J12 operation log and J25 About, opened from MainActivity, and the log's rules. */
@RunWith(RobolectricTestRunner.class)
public class LogAboutTest {
    private File storage;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppState.clear();
        storage = Environment.getExternalStorageDirectory();
        Files.write(new File(storage, "a.txt").toPath(), "a".getBytes());
        new File(storage, "dir").mkdirs();
        Files.write(new File(storage, "dir/x.txt").toPath(), "x".getBytes());
        new File(storage, "out").mkdirs();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first listing must end and post its rows before a test uses the activity.
        if (MainActivity.listThread != null) MainActivity.listThread.join();
        idle();
    }

    @After
    public void tearDown() {
        // developerMode and darkMode are static, so without this they would carry into later tests
        // in the same process.
        MainActivity.developerMode = false;
        AppSettings.darkMode = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FileOperationFragment operation() {
        return (FileOperationFragment) main.getFragmentManager().findFragmentByTag("FileOperationFragment");
    }

    private void run(int action, String source, String target) throws Exception {
        // Action 3 deletes a file and action 9 copies a folder, as their log lines read; delete is
        // given an empty target.
        main.startFileAction(action, Collections.singletonList(source), target);
        while (operation().isRunning()) Thread.sleep(20);
        // The 500 ms clock advance runs the main-thread posts that the finished job left delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String clipboard(Context c) {
        return ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void operationLog() throws Exception {
        // The old file's entry is read before the current file's and so is listed first. Its
        // stored text writes the line break as a backslash followed by n.
        Files.write(new File(main.getFilesDir(), "lightfe_log_old.txt").toPath(),
                "\n1:2020-01-01 10:00:00 COPY FILE\\n/old".getBytes(StandardCharsets.UTF_8));
        run(3, storage + "/a.txt", "");
        // Deleting a missing file still writes an entry, with the error on a further line.
        run(3, storage + "/missing.txt", "");
        run(9, storage + "/dir", storage + "/out");

        shadowOf(main).clickMenuItem(R.id.action_main_log);
        Intent started = shadowOf(main).getNextStartedActivity();
        ShowLogActivity log = Robolectric.buildActivity(ShowLogActivity.class, started).setup().get();
        ListView list = log.findViewById(R.id.log_list);
        // One old entry plus the three written by the jobs above.
        assertEquals(4, list.getAdapter().getCount());
        String[] expected = {"COPY FILE\n/old", "DELETE FILE\n" + storage + "/a.txt",
                "DELETE FILE\n" + storage + "/missing.txt\nError: Failed deleting " + storage + "/missing.txt",
                "COPY FOLDER\n" + storage + "/dir\n" + storage + "/out\n1 files copied."};
        // The entry with an error gets the second background colour. The others get the first,
        // including the old entry with status prefix 1.
        int[] colours = {0xFF00FF00, 0xFF00FF00, 0xFFFF00FF, 0xFF00FF00};
        for (int i = 0; i < 4; i++) {
            String message = ((LogEntry) list.getAdapter().getItem(i)).message;
            // Compared after trim and at the end only, since each message starts with the
            // timestamp of its writing.
            assertTrue(message, message.trim().endsWith(expected[i]));
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            assertEquals(message, row.getText().toString());
            assertEquals(colours[i], ((ColorDrawable) row.getBackground()).getColor());
        }

        // Long press on a row, "Copy to clipboard" copies that entry.
        list.layout(0, 0, 320, 2000);
        list.showContextMenuForChild(list.getChildAt(2));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the context menu is "Copy to clipboard".
        shadowOf(menu).clickOnItem(0);
        idle();
        assertEquals(((LogEntry) list.getAdapter().getItem(2)).message, clipboard(log));

        shadowOf(log).clickMenuItem(R.id.action_copy_entire_log_list_to_clipboard);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 4; i++)
            all.append(i > 0 ? "\n" : "").append(((LogEntry) list.getAdapter().getItem(i)).message);
        assertEquals(all.toString(), clipboard(log));

        shadowOf(log).clickMenuItem(R.id.action_show_log_help);
        assertTrue(shadowOf(log).getNextStartedActivity().getStringExtra("WEB1_ACTIVITY_URL_KEY").endsWith("#menureferenceshowlog"));

        // Clearing empties the list and removes both log files.
        shadowOf(log).clickMenuItem(R.id.action_show_log_clear_log);
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(new File(log.getFilesDir(), "lightfe_log.txt").exists());
        assertFalse(new File(log.getFilesDir(), "lightfe_log_old.txt").exists());
    }

    @Test
    public void logRotationAndEntryStatus() throws Exception {
        File current = new File(main.getFilesDir(), "lightfe_log.txt"), old = new File(main.getFilesDir(), "lightfe_log_old.txt");
        Files.write(old.toPath(), "old".getBytes());
        byte[] full = new byte[5000];
        Arrays.fill(full, (byte) 'x');
        Files.write(current.toPath(), full);
        // writeLog takes action, status, text and target; action 3 is written as DELETE FILE.
        // Appending to the 5000-byte log doesn't rotate it, so the old file keeps its 3 bytes.
        operation().writeLog(3, 1, "/first", "");
        assertTrue(current.length() > 5000);
        assertEquals(3, old.length());
        // A status-2 write leaves the old file untouched too.
        operation().writeLog(3, 2, "late error", "");
        assertEquals(3, old.length());
        long before = current.length();
        // The next status-1 write finds the log over its limit. It moves the whole current file to
        // old, which then has length before, and starts a new file with only this entry.
        operation().writeLog(3, 1, "/second", "");
        assertEquals(before, old.length());
        assertTrue(new String(Files.readAllBytes(current.toPath())).trim().endsWith("DELETE FILE\\n/second"));

        // A leading "1:" sets status 1 and is dropped from the message. An "Error:" anywhere sets
        // status 2, with or without the prefix. Neither gives 0.
        LogEntry ok = new LogEntry("1:2026 COPY FILE\\n/a");
        assertEquals(1, ok.status);
        assertEquals("2026 COPY FILE\\n/a", ok.message);
        assertEquals(2, new LogEntry("1:2026 COPY FILE\\nError: b").status);
        assertEquals(2, new LogEntry("2026 Error: Unknown action type!").status);
        assertEquals(0, new LogEntry("2026 TEST").status);
    }

    private AboutActivity openAbout() {
        // The menu click starts AboutActivity for a result with request code 123, and the screen
        // is built from that intent so its result can be handed back to main.
        shadowOf(main).clickMenuItem(R.id.action_main_about);
        shadowOf(main).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(123, request.requestCode);
        return Robolectric.buildActivity(AboutActivity.class, request.intent).setup().get();
    }

    @Test
    public void aboutAndReport() throws Exception {
        ShadowEnvironment.addExternalDir(storage.getPath());
        MainActivity.developerMode = true;
        Files.write(new File(main.getFilesDir(), "notes.txt").toPath(), "n".getBytes());
        AboutActivity about = openAbout();
        assertEquals("Norlatix v1.0", ((TextView) about.findViewById(R.id.version_info)).getText().toString());
        Spanned info = (Spanned) ((TextView) about.findViewById(R.id.system_info_text)).getText();
        String text = info.toString();
        // Each folder in the report is a label line followed by its absolute path.
        assertTrue(text, text.contains("LFE app folder\n" + about.getExternalFilesDir(null).getAbsolutePath()));
        assertTrue(text, text.contains("App internal folder\n" + about.getFilesDir().getAbsolutePath()));
        // The report ends with the text that AppSettings.toSettingsText produces.
        assertTrue(text, text.endsWith("\n\nApp settings\n" + AppSettings.toSettingsText()));
        // reportText is the system info from the app folder line on, and it is what the contact
        // mail sends.
        assertEquals(text.substring(text.indexOf("LFE app folder")), AboutActivity.reportText);

        // Developer mode: a file name opens the text viewer with its title and the night mode.
        AppSettings.darkMode = true;
        int at = text.indexOf("notes.txt");
        // The span covering the file name's first character opens that file; a null view is enough
        // for its click.
        info.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(null);
        ShadowActivity.IntentForResult viewer = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(TextViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals("notes.txt", TextViewerActivity.title);
        assertTrue(TextViewerActivity.nightMode);
        // TextViewerActivity keeps title and nightMode in static fields; resetState clears them
        // for later tests.
        TextViewerActivity.resetState();

        // Contact, "Create mail" without and then with the settings attached.
        for (boolean attach : new boolean[]{false, true}) {
            about = openAbout();
            shadowOf(about).clickMenuItem(R.id.action_about_contact);
            AlertDialog contact = ShadowAlertDialog.getLatestAlertDialog();
            ((CheckBox) contact.findViewById(R.id.util_layout_1_chk1)).setChecked(attach);
            contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(about.isFinishing());
            // AboutActivity finishes with result 1, and MainActivity answers it by starting a
            // chooser around an ACTION_SEND intent.
            assertEquals(1, shadowOf(about).getResultCode());
            shadowOf(main).receiveResult(about.getIntent(), shadowOf(about).getResultCode(), null);
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            String report = send.getStringExtra(Intent.EXTRA_TEXT);
            // Without the settings, the text stops right before the blank line and the "App
            // settings" heading.
            assertEquals(attach ? AboutActivity.reportText
                    : AboutActivity.reportText.substring(0, AboutActivity.reportText.indexOf("\n\nApp settings\n")), report);
        }
    }
}
