/*
 * Drives the folder compare screen end to end under Robolectric. Each test builds real folders
 * under the emulated external storage and opens CompareFoldersActivity, either from MainActivity's
 * menu or with a path extra. It then picks folder 2 through the choices dialog,
 * SelectFolderActivity or a result fed to onActivityResult, presses Start and reads the report
 * text. The comparison runs on a worker owned by the fragment tagged "RetainedFragment2", so
 * report() first waits until isRunning() is false and then advances the main looper so the posted
 * result reaches the TextView. AppState.clear() runs before every test so each starts from cleared
 * app state.
 */
package app.norlatix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J17: compare folders, opened from MainActivity, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CompareFoldersTest {
    /**
     * Root of the emulated external storage; every test creates its folders beneath it.
     */
    private File storage;

    @Before
    public void setUp() {
        AppState.clear();
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * Missing parent folders are created first, so a name such as "sub/inner.txt" makes the sub
     * folder too; the file is returned so callers can overwrite it with binary bytes, as
     * contentCompareAndTenDifferenceCut does.
     */
    private static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses Start with whatever folders and options the activity holds and blocks until the
     * report is shown.
     */
    private static String compare(CompareFoldersActivity a) throws Exception {
        a.findViewById(R.id.cf_start_compare).performClick();
        return report(a);
    }

    /** Waits for the worker and the poll, and returns the report. */
    private static String report(CompareFoldersActivity a) throws Exception {
        // The worker is found through its fragment tag; the wait polls on the test thread because
        // the comparison runs on its own thread, not on the paused main looper.
        FolderCompareFragment f = (FolderCompareFragment) a.getFragmentManager().findFragmentByTag("RetainedFragment2");
        while (f.isRunning())
            Thread.sleep(20);
        // idleFor advances the looper clock by 1.5 s so delayed posts, such as the poll that moves
        // the result into the view, actually run; idle() alone runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return ((TextView) a.findViewById(R.id.cf_result_text)).getText().toString();
    }

    /**
     * Cuts the list between the header and the trailing link: 13 is the length of
     * "Differences:\n", so the substring starts at the first difference line, and the newline
     * before "Copy to clipboard" is dropped. A set is returned because the order of the lines is
     * not checked.
     */
    private static HashSet<String> differences(String report) {
        String list = report.substring(report.indexOf("Differences:\n") + 13, report.indexOf("\nCopy to clipboard"));
        return new HashSet<>(Arrays.asList(list.split("\n")));
    }

    @Test
    public void compareFromMainActivity() throws Exception {
        File a = new File(storage, "A"), b = new File(storage, "B");
        for (File d : new File[]{a, b}) {
            write(d, "same.txt", "hello");
            write(d, "sub/inner.txt", "x");
        }
        write(a, "onlyA.txt", "a");
        write(b, "onlyB.txt", "b");
        new File(b, "emptyDir").mkdirs();
        write(a, "content.txt", "abcd");
        write(b, "content.txt", "abce");
        write(a, "size.txt", "12");
        write(b, "size.txt", "123");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The "/" favourite lets the test check that the root is never offered as folder 2, in
        // line with the refusal of the root folder in refusalsAndNestingCheck.
        MainActivity.favouriteFolders.put(b.getPath(), "Folder B");
        MainActivity.favouriteFolders.put("/", "Root");
        main.openFolder(a.getPath());
        // The listing runs on MainActivity.listThread; joining it before idle() makes sure folder
        // A is really open when the compare item is clicked, since the started intent must carry
        // it as PATH1.
        if (MainActivity.listThread != null) MainActivity.listThread.join();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_main_compare);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CompareFoldersActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(a.getPath(), started.getStringExtra("COMPARE_FOLDERS_ACTIVITY_PATH1"));
        ActivityController<CompareFoldersActivity> c = Robolectric.buildActivity(CompareFoldersActivity.class, started).setup();
        CompareFoldersActivity cf = c.get();
        assertEquals(a.getPath(), ((TextView) cf.findViewById(R.id.cf_folder1)).getText().toString());

        // Folder 2 from the choices dialog: "/" is left out, the favourite is offered.
        cf.findViewById(R.id.cf_btn_select_folder2).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(choices).getItems();
        // Each item is checked for "Root" while the index of the "Folder B" entry is noted for the
        // click below.
        int fav = -1;
        for (int i = 0; i < items.length; i++) {
            assertFalse(items[i].toString(), items[i].toString().contains("Root"));
            if (items[i].toString().contains("Folder B")) fav = i;
        }
        shadowOf(choices).clickOnItem(fav);
        idle();
        assertEquals(b.getPath(), ((TextView) cf.findViewById(R.id.cf_folder2)).getText().toString());

        // Full compare: progress first, then exactly the expected differences.
        cf.findViewById(R.id.cf_start_compare).performClick();
        // The progress dialog must already be the latest dialog right after the click, before
        // report() waits, so it is shown when the work starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        String full = report(cf);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Expected differences: onlyA.txt and onlyB.txt exist on one side, content.txt has the
        // same size but differs in its last byte, size.txt has 2 bytes against 3, and emptyDir
        // exists only in B; same.txt and sub/inner.txt match.
        assertTrue(full, full.contains("Compared files: 5  Sub folders: 1"));
        assertEquals(new HashSet<>(Arrays.asList("File onlyA.txt only in folder 1.", "File content.txt differs.",
                "File size.txt differs.", "File onlyB.txt only in folder 2.", "Empty folder emptyDir only in folder 2.")),
                differences(full));

        // "Copy to clipboard" copies the report without the link.
        Spanned shown = (Spanned) ((TextView) cf.findViewById(R.id.cf_result_text)).getText();
        // The only clickable span is the "Copy to clipboard" link at the end; clicking it must
        // copy everything before the link text, including the newline that precedes it, as the
        // substring below shows.
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(cf.findViewById(R.id.cf_result_text));
        ClipboardManager cm = (ClipboardManager) cf.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(full.substring(0, full.length() - "Copy to clipboard".length()),
                cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Shallow compare misses the same-size content difference only.
        ((CheckBox) cf.findViewById(R.id.cf_shallow_compare)).setChecked(true);
        // With the shallow box ticked only sizes are compared: content.txt has 4 bytes on both
        // sides so it drops out, while size.txt (2 against 3 bytes) stays, leaving 4 of the 5
        // differences.
        HashSet<String> shallow = differences(compare(cf));
        assertEquals(4, shallow.size());
        assertFalse(shallow.contains("File content.txt differs."));

        // Paths and the shallow box come back when the screen is reopened.
        c.pause().stop().destroy();
        // Built without an intent, so both folders and the checkbox can only come from state kept
        // after the first screen was destroyed.
        CompareFoldersActivity again = Robolectric.buildActivity(CompareFoldersActivity.class).setup().get();
        assertEquals(a.getPath(), ((TextView) again.findViewById(R.id.cf_folder1)).getText().toString());
        assertEquals(b.getPath(), ((TextView) again.findViewById(R.id.cf_folder2)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.cf_shallow_compare)).isChecked());
    }

    @Test
    public void folderFromSelectFolderActivityAndCancel() throws Exception {
        File c = new File(storage, "C"), d = new File(storage, "D");
        c.mkdirs();
        d.mkdirs();
        // A named pipe holds the worker in its content compare until the test writes to it.
        for (File dir : new File[]{c, d})
            assertEquals(0, new ProcessBuilder("mkfifo", new File(dir, "pipe").getPath()).start().waitFor());
        // Folder 1 comes in through the same extra that MainActivity puts on its intent.
        CompareFoldersActivity cf = Robolectric.buildActivity(CompareFoldersActivity.class,
                new Intent().putExtra("COMPARE_FOLDERS_ACTIVITY_PATH1", c.getPath())).setup().get();

        // "Other folder..." opens SelectFolderActivity, whose answer goes to folder 2.
        cf.findViewById(R.id.cf_btn_select_folder2).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // The last choice is "Other folder...", which starts SelectFolderActivity for a result
        // instead of setting folder 2 directly.
        shadowOf(choices).clickOnItem(shadowOf(choices).getItems().length - 1);
        idle();
        Intent pick = shadowOf(cf).getNextStartedActivityForResult().intent;
        assertEquals(SelectFolderActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is told to refuse "/", matching the root folder refusal.
        assertEquals("/", pick.getStringExtra("SELECT_FOLDER_ACTIVITY_EXCLUDE_PATH"));
        SelectFolderActivity sf = Robolectric.buildActivity(SelectFolderActivity.class, pick).setup().get();
        ListView rows = sf.findViewById(R.id.sf_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (rows.getAdapter().getItem(i).equals("D")) shadowOf(rows).performItemClick(i);
        sf.findViewById(R.id.sf_select_btn).performClick();
        // The extra info "2" travels through the picker unchanged and tells the compare screen
        // that the answer is for folder 2.
        assertEquals("2", shadowOf(sf).getResultIntent().getStringExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO"));
        shadowOf(cf).receiveResult(pick, shadowOf(sf).getResultCode(), shadowOf(sf).getResultIntent());
        assertEquals(d.getPath(), ((TextView) cf.findViewById(R.id.cf_folder2)).getText().toString());

        cf.findViewById(R.id.cf_start_compare).performClick();
        FolderCompareFragment f = (FolderCompareFragment) cf.getFragmentManager().findFragmentByTag("RetainedFragment2");
        // Waits on the test thread until the worker's progress text shows one file; idle() then
        // lets that text reach the dialog.
        while (!f.getProgressText().contains("files: 1"))
            Thread.sleep(20);
        idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(progress).getMessage().toString().contains("files: 1"));
        // Cancelling the dialog asks the worker to stop, but it stays running while it is blocked
        // on the pipe, which the next assertion checks.
        progress.cancel();
        idle();
        assertTrue(f.isRunning());
        // Opening each pipe for writing releases the worker's matching open for reading, folder 1
        // first and then folder 2; after the single byte it can act on the cancel and end with the
        // interrupted error.
        for (File dir : new File[]{c, d})
            try (FileOutputStream out = new FileOutputStream(new File(dir, "pipe"))) {
                out.write('x');
            }
        String report = report(cf);
        assertTrue(report, report.contains("Error: Interrupted by user."));
    }

    @Test
    public void refusalsAndNestingCheck() throws Exception {
        File a = new File(storage, "A"), ab = new File(storage, "AB");
        new File(a, "sub").mkdirs();
        ab.mkdirs();
        // Each row holds folder 1, folder 2 (empty means none is chosen) and the message expected
        // in the refusal dialog. The empty case comes first because reopened screens restore saved
        // paths, so after a case that sets folder 2 it would no longer be empty.
        String[][] cases = {{a.getPath(), "", "Invalid (empty) folder."},
                {a.getPath(), a.getPath(), "Folder 1 and 2 are the same!"},
                {a.getPath(), a.getPath() + "/sub", "One folder is sub folder of the other!"},
                {"/", a.getPath(), "Root folder is not allowed for comparison!"}};
        for (String[] k : cases) {
            CompareFoldersActivity cf = Robolectric.buildActivity(CompareFoldersActivity.class,
                    new Intent().putExtra("COMPARE_FOLDERS_ACTIVITY_PATH1", k[0])).setup().get();
            // Delivers a picker-style result directly to onActivityResult, with the extras
            // SelectFolderActivity returns, so folder 2 is set without running the picker.
            if (!k[1].isEmpty())
                cf.onActivityResult(105, -1, new Intent()
                        .putExtra("SELECT_FOLDER_ACTIVITY_PATH", k[1]).putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO", "2"));
            cf.findViewById(R.id.cf_start_compare).performClick();
            idle();
            assertEquals("Failed starting comparison.\n" + k[2],
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // A sibling whose name only starts with the other's is not nested; a SAF path is checked
        // by its readable form.
        FolderCompareFragment f = new FolderCompareFragment();
        StringBuilder err = new StringBuilder();
        // A and AB share the prefix "A" but neither contains the other, so the check must compare
        // whole path parts; a plain file path needs no Context, hence null. The run is waited out
        // so the fragment is free before its next call.
        assertTrue(f.startComparison(a.getPath(), ab.getPath(), true, null, err));
        while (f.isRunning()) Thread.sleep(20);
        String saf = "content://app.norlatix.stubs.localdocs/tree/primary%3A/document/primary%3AA";
        // The SAF tree URI is judged by the readable folder it names, which nests with A/sub, so
        // startComparison refuses it and writes the reason into err.
        assertFalse(f.startComparison(saf, a.getPath() + "/sub", false, RuntimeEnvironment.getApplication(), err));
        assertEquals("One folder is sub folder of the other!", err.toString());
    }

    @Test
    public void contentCompareAndTenDifferenceCut() throws Exception {
        File a = new File(storage, "A"), b = new File(storage, "B");
        // 10000 bytes of 'q': same.bin is equal on both sides, while late.bin differs only at byte
        // 9000, inside the range 8192 to 12287, so a compare that stopped after the first two
        // blocks would miss it.
        byte[] big = new byte[10000];
        Arrays.fill(big, (byte) 'q');
        Files.write(write(a, "same.bin", "").toPath(), big);
        Files.write(write(b, "same.bin", "").toPath(), big);
        Files.write(write(a, "late.bin", "").toPath(), big);
        big[9000] = 'r';
        Files.write(write(b, "late.bin", "").toPath(), big);
        // 25 files only in A plus late.bin make 26 differences.
        for (int i = 0; i < 25; i++)
            write(a, "only" + i + ".txt", "z");
        CompareFoldersActivity cf = Robolectric.buildActivity(CompareFoldersActivity.class,
                new Intent().putExtra("COMPARE_FOLDERS_ACTIVITY_PATH1", a.getPath())).setup().get();
        cf.onActivityResult(105, -1, new Intent()
                .putExtra("SELECT_FOLDER_ACTIVITY_PATH", b.getPath()).putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO", "2"));
        String report = compare(cf);
        String list = report.substring(report.indexOf("Differences:\n") + 13, report.indexOf("\nCopy to clipboard"));
        List<String> lines = new ArrayList<>(Arrays.asList(list.split("\n")));
        // The report keeps 10 difference lines and replaces the other 16 with a single "and
        // more..." line, 11 in all.
        assertEquals(11, lines.size());
        assertEquals("and more...", lines.get(10));

        // Content compare alone: a difference in the third 4096-byte block is found.
        for (File f : a.listFiles())
            if (f.getName().startsWith("only")) f.delete();
        // Two named pipes give the same bytes, one of them in two parts.
        File p1 = new File(a, "piped"), p2 = new File(b, "piped");
        for (File p : new File[]{p1, p2})
            assertEquals(0, new ProcessBuilder("mkfifo", p.getPath()).start().waitFor());
        // Opening a pipe for writing blocks until the worker opens it for reading, so this thread
        // feeds the pipes while the compare runs. Folder 1's pipe gets 'a', folder 2's gets "ab"
        // and closes, and 300 ms later the first gets its 'b'. Both yield "ab", so equal content
        // must be found even when one side arrives in two reads.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out1 = new FileOutputStream(p1)) {
                out1.write('a');
                try (FileOutputStream out2 = new FileOutputStream(p2)) {
                    out2.write("ab".getBytes(StandardCharsets.UTF_8));
                }
                Thread.sleep(300);
                out1.write('b');
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a writer left blocked on a pipe cannot keep the test JVM alive.
        writer.setDaemon(true);
        writer.start();
        // Only late.bin is reported: same.bin and the two pipes compare equal.
        assertEquals(new HashSet<>(Arrays.asList("File late.bin differs.")), differences(compare(cf)));
    }
}
