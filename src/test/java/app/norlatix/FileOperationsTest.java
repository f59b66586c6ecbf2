/*
 * Drives MainActivity's file operations end to end under Robolectric. Each test picks rows or
 * checked entries, starts an action from a menu item or onRowAction, and answers the folder-choice
 * or confirm dialog. It then waits on the retained FileOperationFragment and reads the result
 * dialog. Every test starts with fresh storage holding a.txt (6 bytes), a 100000-byte b.bin and an
 * empty dst folder that is added as a favourite. All helpers act on the field a, and result() must
 * follow each started job: it waits for the worker and for the relisting, so find() sees the new
 * folder contents.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The file operations as MainActivity starts them on the retained FileOperationFragment. */
@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest {
    /**
     * root is the emulated storage root and also the current folder after launch; dst is the usual
     * copy target.
     */
    private File root, dst;
    private MainActivity a;
    /**
     * Kept so a test can recreate the activity while the retained fragment keeps running.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // MainActivity holds static state such as listThread and favouriteFolders that outlives
        // one activity, so AppState is reset before the files and the activity are built.
        AppState.clear();
        root = Environment.getExternalStorageDirectory();
        dst = new File(root, "dst");
        assertTrue(dst.mkdirs());
        write(new File(root, "a.txt"), "alpha\n".getBytes(StandardCharsets.UTF_8));
        byte[] bin = new byte[100000];
        // A fixed seed gives the same pseudo-random bytes on every run, so binary data with all
        // byte values goes through the copy, zip and checksum code reproducibly.
        new Random(7).nextBytes(bin);
        write(new File(root, "b.bin"), bin);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // The first listing runs on MainActivity.listThread, and rows exist only after that thread
        // ends and its posts run.
        idle();
        // The folder choices list favourites after the current folder and the storage.
        MainActivity.favouriteFolders.put(dst.getPath(), "dst");
    }

    /**
     * With the current folder being the storage, that folder is listed once, so choice 1 is the
     * favourite dst.
     */
    @Test
    public void copyMoveAndDeleteFiles() throws Exception {
        check("a.txt", "b.bin");
        shadowOf(a).clickMenuItem(R.id.action_main_checked_copy);
        choose(1);
        assertEquals("2 files(s) successfully copied.", result());
        assertSame("a.txt", dst);
        assertSame("b.bin", dst);

        // Move into a folder picked in SelectFolderActivity.
        a.onRowAction(R.id.action_row_move, row("a.txt"));
        // Choice 2 comes after the listed folders and starts SelectFolderActivity instead of
        // naming a folder.
        choose(2);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(105, pick.requestCode);
        File other = new File(root, "other");
        assertTrue(other.mkdir());
        // The result carries the chosen path and hands back the request's extra info unchanged, as
        // the picker would.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FOLDER_ACTIVITY_PATH", other.getPath())
                .putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO", pick.intent.getStringExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO")));
        assertEquals("1 file(s) successfully moved.", result());
        assertEquals("alpha\n", text(new File(other, "a.txt")));
        assertFalse(new File(root, "a.txt").exists());
        // After a move MainActivity relists the source folder, so the row is gone without an
        // explicit refresh.
        assertNull("the source folder is listed again", find("a.txt"));

        a.onRowAction(R.id.action_row_delete, row("b.bin"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 file(s) successfully deleted.", result());
        assertFalse(new File(root, "b.bin").exists());
        assertNull(find("b.bin"));
        String log = log();
        // The log keeps each entry on one line and writes its line breaks as a backslash followed
        // by n, hence "\\n" in the expected text.
        assertTrue(log, log.contains("COPY FILE") && log.contains("DELETE FILE\\n" + root + "/b.bin"));
    }

    @Test
    public void duplicateTakesTheNextFreeCopyName() throws Exception {
        // The first duplicate takes a_copy.txt. The second finds that name taken and takes
        // a_copy2.txt, and the extension stays after the suffix.
        a.onRowAction(R.id.action_row_duplicate, row("a.txt"));
        assertEquals("File successfully duplicated.\na_copy.txt", result());
        a.onRowAction(R.id.action_row_duplicate, row("a.txt"));
        assertEquals("File successfully duplicated.\na_copy2.txt", result());
        assertSame(new File(root, "a.txt"), new File(root, "a_copy2.txt"));
        assertTrue(find("a_copy2.txt") != null);
        assertTrue(log().contains("DUPLICATE FILE"));
    }

    @Test
    public void zipGzExtractAndInspect() throws Exception {
        check("a.txt", "b.bin");
        shadowOf(a).clickMenuItem(R.id.action_main_checked_zip);
        choose(1);
        assertEquals("2 file(s) successfully compressed into file:\n" + dst + "/archive.zip", result());
        byte[] bin = bytes(new File(root, "b.bin"));
        try (ZipFile zip = new ZipFile(new File(dst, "archive.zip"))) {
            // Two entries and a byte-equal b.bin show that each checked file is stored under its
            // own name.
            assertEquals(2, zip.size());
            assertArrayEquals(bin, zip.getInputStream(zip.getEntry("b.bin")).readAllBytes());
        }
        a.onRowAction(R.id.action_row_gz, row("b.bin"));
        choose(1);
        assertEquals("1 file(s) successfully compressed into file:\n" + dst + "/b.bin.gz", result());
        assertArrayEquals(bin, new GZIPInputStream(new FileInputStream(new File(dst, "b.bin.gz"))).readAllBytes());

        File out = new File(root, "out");
        assertTrue(out.mkdir());
        MainActivity.favouriteFolders.put(out.getPath(), "out");
        open(dst.getPath());
        a.onRowAction(R.id.action_row_extract, row("archive.zip"));
        choose(2);   // dst (current), storage, out; the favourite dst is listed once
        assertEquals("2 file(s) successfully extracted.", result());
        assertSame("a.txt", out);
        assertSame("b.bin", out);
        // Removes the b.bin that the zip extraction put in out, so the gz extraction writes that
        // same name and the check compares its contents.
        new File(out, "b.bin").delete();
        a.onRowAction(R.id.action_row_extract, row("b.bin.gz"));
        choose(2);
        assertEquals("File successfully extracted.", result());
        assertSame("b.bin", out);

        a.onRowAction(R.id.action_row_inspect_zip, row("archive.zip"));
        String report = result();
        // "alpha\n" is 6 bytes, so a.txt's line reads "6 bytes" after its full path; three spaces
        // separate the two.
        assertTrue(report, report.startsWith("Included files: 2\n") && report.contains(dst + "/a.txt   6 bytes"));
        String log = log();
        assertTrue(log, log.contains("COMPRESS FILE ZIP") && log.contains("COMPRESS FILE GZ") && log.contains("EXTRACT FILE"));
    }

    @Test
    public void checksumsMatchMessageDigest() throws Exception {
        // The report gives the path, then MD5, SHA-1 and SHA-256 digests, each block after a blank
        // line; the neutral button copies the whole text.
        a.onRowAction(R.id.action_row_checksums, row("b.bin"));
        byte[] data = bytes(new File(root, "b.bin"));
        // The expected digests come from MessageDigest over the file's bytes, so the dialog must
        // show lowercase hex.
        String expected = String.format("%s\n\nMD5:\n%s\n\nSHA-1:\n%s\n\nSHA-256:\n%s", root + "/b.bin",
                hex("MD5", data), hex("SHA-1", data), hex("SHA-256", data));
        assertEquals(expected, result());
        click(AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void copyCompressAndDeleteFolder() throws Exception {
        File dir = new File(root, "dir");
        // dir holds x.txt and sub/y.txt, so every folder job below counts 2 files and must keep
        // the sub folder.
        write(new File(dir, "sub/y.txt"), "why".getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "x.txt"), "ex".getBytes(StandardCharsets.UTF_8));
        // Relists root so the dir just written appears as a row.
        open(root.getPath());
        a.onRowAction(R.id.action_row_copy_folder, row("dir"));
        choose(1);
        assertEquals("Folder including 2 file(s) successfully copied.", result());
        assertSame(new File(dir, "x.txt"), new File(dst, "dir/x.txt"));
        assertSame(new File(dir, "sub/y.txt"), new File(dst, "dir/sub/y.txt"));

        // A target inside the source is refused before anything starts.
        MainActivity.favouriteFolders.put(new File(dir, "sub").getPath(), "sub");
        // The favourite sub is now choice 2, after root and dst, so this picks dir/sub as the
        // target.
        a.onRowAction(R.id.action_row_copy_folder, row("dir"));
        choose(2);
        assertEquals("Target folder is sub folder of source folder!", shadowOf(dialog()).getMessage().toString());

        a.onRowAction(R.id.action_row_compress_folder, row("dir"));
        choose(1);
        assertEquals("2 file(s) successfully compressed into file:\n" + dst + "/dir.zip", result());
        try (ZipFile zip = new ZipFile(new File(dst, "dir.zip"))) {
            // Entry names are relative to dir's parent, so the folder name dir is their first
            // part.
            assertEquals("why", new String(zip.getInputStream(zip.getEntry("dir/sub/y.txt")).readAllBytes(), StandardCharsets.UTF_8));
            // Two entries for two files show that the sub folder adds no entry of its own.
            assertEquals(2, zip.size());
        }

        a.onRowAction(R.id.action_row_delete_folder, row("dir"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Folder including 2 files successfully deleted.", result());
        assertFalse(dir.exists());
        assertNull(find("dir"));
        String log = log();
        assertTrue(log, log.contains("COPY FOLDER") && log.contains("COMPRESS FOLDER") && log.contains("DELETE FOLDER"));
    }

    @Test
    public void createTestFilesAndFolders() throws Exception {
        // Null keeps the dialog's default options, which create three 4-kb files named tf0001.txt
        // to tf0003.txt.
        assertEquals("3 files/folders successfully created.", createTestFiles(null));   // "1 1-3 tf 4"
        for (int i = 1; i <= 3; i++)
            assertEquals(4096, new File(root, "tf000" + i + ".txt").length());
        // Each test file starts with its own name and a line break, followed by its filler.
        assertTrue(text(new File(root, "tf0002.txt")).startsWith("tf0002.txt\nABCDEF"));
        assertTrue(find("tf0003.txt") != null);

        // A first option of 2 makes folders instead of files, with the same numbered names and no
        // extension.
        assertEquals("2 files/folders successfully created.", createTestFiles("2 1-2 tf"));
        assertTrue(new File(root, "tf0001").isDirectory() && new File(root, "tf0002").isDirectory());
        assertTrue(log().contains("CREATE TEST FILES\\n2 1-2 tf"));

        // A size that isn't a number creates nothing, and the option error is appended after the
        // count line.
        assertEquals("0 files/folders was created.\nInvalid options file size. Must be >= 1 and <= 100000 kb. ", createTestFiles("1 1-3 tf x"));
    }

    @Test
    public void cancelStopsARunningCopyAfterRecreation() throws Exception {
        // A named pipe holds the copy at its first read until the test writes, so the cancel
        // from the progress dialog always lands while the copy runs.
        File pipe = new File(root, "pipe.bin");
        // mkfifo must exist on the host; exit code 0 shows that the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        open(root.getPath());
        a.onRowAction(R.id.action_row_copy, row("pipe.bin"));
        choose(1);
        // The retained fragment keeps running; the recreated activity shows its progress again.
        controller.recreate();
        // recreate yields a new activity instance, so a is read again because every helper uses
        // this field.
        a = controller.get();
        idle();
        assertTrue(dialog().isShowing());
        // The title is the name the fragment gives action 1, which is the copy started here.
        assertEquals(FileOperationFragment.actionName(1), shadowOf(dialog()).getTitle().toString());
        // The progress dialog's negative button cancels the job.
        click(AlertDialog.BUTTON_NEGATIVE);
        // Writing one buffer into the pipe lets the blocked read return, so the copy reaches its
        // cancel check.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(new byte[8192]);
        }
        String message = result();
        assertTrue(message, message.startsWith("0 of 1 file(s) copied.\nInterrupted by user."));
        // Length 0 holds whether the target was left empty or never created; in both cases no data
        // was copied.
        assertEquals(0, new File(dst, "pipe.bin").length());
        assertTrue(log().contains("Error: Interrupted by user."));
    }

    // Rules ---------------------------------------------------------------------------------------

    @Test
    public void failedCopyKeepsEveryMoveSource() throws Exception {
        assertTrue(new File(dst, "b.bin").mkdir());   // b.bin can't be written over a folder
        check("a.txt", "b.bin");
        shadowOf(a).clickMenuItem(R.id.action_main_checked_move);
        choose(1);
        String message = result();
        // a.txt copies and b.bin fails against the folder of that name, so only 1 of 2 is done.
        assertTrue(message, message.startsWith("1 of 2 file(s) copied."));
        // This partly done job returns -2, unlike the refused copy below, which returns -1.
        assertEquals(-2, resultCode());
        // A move deletes no source while any of its copies failed, not even the a.txt that did
        // copy.
        assertTrue(new File(root, "a.txt").exists() && new File(root, "b.bin").exists());

        // A refused copy wrote nothing: -1.
        a.onRowAction(R.id.action_row_copy, row("a.txt"));
        // Choice 0 is the current folder, which is the source's own folder.
        choose(0);
        message = result();
        assertTrue(message, message.contains("is the same as the target folder."));
        assertEquals(-1, resultCode());
    }

    @Test
    public void archiveNamesAndZipSlip() throws Exception {
        // The second gz run into dst finds b.bin.gz taken and inserts _2 before the .gz extension.
        for (int i = 0; i < 2; i++) {
            a.onRowAction(R.id.action_row_gz, row("b.bin"));
            choose(1);
            result();
        }
        assertTrue(new File(dst, "b.bin.gz").exists() && new File(dst, "b.bin_2.gz").exists());

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "evil.zip")))) {
            // Resolved from a target folder, the entry name ../x points to the target's parent.
            zip.putNextEntry(new ZipEntry("../x"));
            zip.write(1);
        }
        open(root.getPath());
        a.onRowAction(R.id.action_row_extract, row("evil.zip"));
        // Choice 1 is dst, so ../x would land at root/x, which must stay absent.
        choose(1);
        String message = result();
        assertTrue(message, message.startsWith("Failed extracting file(s).\nUnsafe path: ../x"));
        assertFalse(new File(root, "x").exists());
        // Inspect reports the same refusal for that entry instead of listing it.
        a.onRowAction(R.id.action_row_inspect_zip, row("evil.zip"));
        message = result();
        assertTrue(message, message.contains("Unsafe path: ../x"));

        // The entries of an archive in a folder reached through a link lie inside that folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dst, "ok.zip")))) {
            zip.putNextEntry(new ZipEntry("sub/y"));
        }
        Files.createSymbolicLink(new File(root, "link").toPath(), dst.toPath());
        open(root + "/link");
        a.onRowAction(R.id.action_row_inspect_zip, row("ok.zip"));
        message = result();
        assertTrue(message, message.startsWith("Included files: 1\n"));
    }

    /**
     * The list thread posts its rows to the main looper, so it is joined before the looper is
     * drained; the other order could drain before the posts exist.
     */
    private void idle() throws InterruptedException {
        if (MainActivity.listThread != null)
            MainActivity.listThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * openFolder lists on the worker thread, so idle() waits for the rows.
     */
    private void open(String folder) throws InterruptedException {
        a.openFolder(folder);
        idle();
    }

    /**
     * Opens the create-test-files dialog. A non-null options string replaces the EditText's text
     * before OK is pressed.
     */
    private String createTestFiles(String options) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_main_create_test_files);
        if (options != null)
            ((EditText) shadowOf(dialog()).getView()).setText(options);
        click(AlertDialog.BUTTON_POSITIVE);
        return result();
    }

    private FileOperationFragment fragment() {
        return (FileOperationFragment) a.getFragmentManager().findFragmentByTag("FileOperationFragment");
    }

    /** Waits for the worker, lets the progress dialog see it end, returns the result's text. */
    private String result() throws Exception {
        // Polls every 20 ms, because the job runs on its own thread and not on the looper.
        while (fragment().isRunning())
            Thread.sleep(20);
        // Advancing the looper clock runs delayed main-thread posts that a plain idle() would
        // leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Then waits for any relisting that the finished job started.
        idle();
        return shadowOf(dialog()).getMessage().toString();
    }

    private int resultCode() {
        // Only the returned code is used; the builders and the list receive the message parts and
        // are dropped.
        return fragment().getResultMessage(new StringBuilder(), new ArrayList<>(), new StringBuilder());
    }

    private static AlertDialog dialog() {
        // ShadowAlertDialog tracks the last dialog shown, so each helper acts on whatever dialog
        // the step before it opened.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a button of the latest dialog; its handler runs on the main looper. */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks an item of the folder choices dialog. */
    private void choose(int item) {
        // The index counts the dialog's list items from 0.
        shadowOf(dialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first row with that name in the main list's adapter, or null when none has it.
     */
    private FileEntry find(String name) {
        ListView list = a.findViewById(R.id.main_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileEntry e = (FileEntry) list.getAdapter().getItem(i);
            if (e.name.equals(name))
                return e;
        }
        return null;
    }

    private FileEntry row(String name) {
        FileEntry e = find(name);
        assertTrue("no row " + name, e != null);
        return e;
    }

    private void check(String... names) {
        for (String n : names)
            row(n).selected = true;
    }

    private String log() throws Exception {
        // The current log file is in the app's internal files folder.
        return text(new File(a.getFilesDir(), "lightfe_log.txt"));
    }

    private static String text(File f) throws Exception {
        return new String(bytes(f), StandardCharsets.UTF_8);
    }

    /** The file of that name in folder is byte-equal to the one in the storage root. */
    private void assertSame(String name, File folder) throws Exception {
        // Compares contents, not identity; this has nothing to do with JUnit's assertSame, which
        // is not imported.
        assertSame(new File(root, name), new File(folder, name));
    }

    private static void assertSame(File source, File copy) throws Exception {
        assertArrayEquals(bytes(source), bytes(copy));
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(data))
            s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void write(File f, byte[] data) throws Exception {
        // Creates missing parent folders so nested paths such as dir/sub/y.txt can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }
}
