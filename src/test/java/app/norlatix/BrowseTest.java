/*
 * Robolectric tests that start MainActivity on files made under the external storage root and
 * check what it lists and what it opens. reset clears the static state before every test. file
 * builds the tree, start and settle wait for the background listing to finish and reach the
 * screen, and tap clicks a row by name. The remaining tests cover sort modes, hidden and
 * unreadable entries, up and back with the scroll position restored, views, the properties dialog,
 * the tap action and folder history.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J3: MainActivity lists the external storage, browses folders and opens files. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The application context, used for settings and preferences outside an activity.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * A fixed modification time in milliseconds, so the dates shown in rows can be checked
     * exactly.
     */
    private static final long T = 1700000000000L;

    /**
     * The activity classes keep static state, so it is cleared here before every test, and the
     * storage root is created so file() and the listing have a folder to work in.
     */
    @Before
    public void reset() {
        AppState.clear();
        MainActivity.currentView = 0;
        TextViewerActivity.resetState();
        ImageViewerActivity.clearState();
        root.mkdirs();
    }

    /** A file of size bytes, or a folder when size is -1. */
    private File file(String path, int size, long time) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        if (size < 0)
            f.mkdir();
        else
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[size]);
            }
        f.setLastModified(time);
        return f;
    }

    /**
     * The join has to come first: the listing thread posts its result to the main looper, and idle
     * then runs it.
     */
    private static void settle() throws InterruptedException {
        if (MainActivity.listThread != null)
            MainActivity.listThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() runs the whole lifecycle, and settle waits for the first listing to appear.
     */
    private static MainActivity start() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.main_list);
    }

    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getCount(); i++)
            names.add(((FileEntry) list(a).getAdapter().getItem(i)).name);
        return names;
    }

    private static String text(Activity a, String name) {
        return ((FileEntry) list(a).getAdapter().getItem(names(a).indexOf(name))).displayText.toString();
    }

    /**
     * The position also serves as the row id. The row must exist, since indexOf gives -1 for a
     * missing name.
     */
    private static void tap(Activity a, String name) throws InterruptedException {
        int pos = names(a).indexOf(name);
        list(a).performItemClick(null, pos, pos);
        settle();
    }

    /** The activity started for a result, taken off both of the shadow's lists. */
    private static ShadowActivity.IntentForResult startedForResult(ShadowActivity sa) {
        sa.getNextStartedActivity();
        return sa.getNextStartedActivityForResult();
    }

    private static String path(Activity a) {
        return ((TextView) a.findViewById(R.id.main_path)).getText().toString();
    }

    @Test
    public void startListsStorageRootWithDetailsAsSettingsSay() throws Exception {
        file("docs/n.txt", 3, T);
        file("docs/deep", -1, T);
        file("docs", -1, T);
        file("b.txt", 5, T + 1000);
        file(".hidden", 1, T);
        AppSettings.setShowFolderCounts(ctx, true);
        AppSettings.setShowFolderSize(ctx, true);
        AppSettings.setSorting(ctx, 3);

        MainActivity a = start();

        assertEquals(root.getAbsolutePath(), path(a));
        assertEquals(Arrays.asList("b.txt", ".hidden", "docs"), names(a));
        assertEquals("b.txt\n" + AppSettings.dateFormat.format(T + 1000) + "   rw-   5 bytes", text(a, "b.txt"));
        assertEquals(".hidden   Hidden!\n" + AppSettings.dateFormat.format(T) + "   rw-   1 bytes", text(a, ".hidden"));
        assertEquals("docs\n" + AppSettings.dateFormat.format(T) + "   rwx\n3 bytes   1 files   1 folders", text(a, "docs"));
    }

    @Test
    public void sortModesOrderFilesAndPutFoldersFirstOrLast() throws Exception {
        file("Alpha", -1, T + 5000);
        file("beta", -1, T + 4000);
        file("a.txt", 30, T + 2000);
        file("B.log", 20, T + 3000);
        file("c.md", 10, T + 1000);
        String[][] expected = {
                {"Alpha", "beta", "a.txt", "B.log", "c.md"},   // 0 name
                {"beta", "Alpha", "c.md", "a.txt", "B.log"},   // 1 date old-new
                {"Alpha", "beta", "c.md", "B.log", "a.txt"},   // 2 size small-large
                {"c.md", "B.log", "a.txt", "beta", "Alpha"},   // 3 name descending
                {"B.log", "a.txt", "c.md", "Alpha", "beta"},   // 4 date new-old
                {"a.txt", "B.log", "c.md", "Alpha", "beta"},   // 5 size large-small
                {"Alpha", "beta", "B.log", "c.md", "a.txt"},   // 6 extension
                {"a.txt", "c.md", "B.log", "Alpha", "beta"}};  // 7 extension descending
        AppSettings.loadSettings(ctx);
        for (int mode = 0; mode < expected.length; mode++) {
            List<FileEntry> entries = MainActivity.listFolder(ctx, root.getAbsolutePath());
            FileEntry.sortMode = mode;
            Collections.sort(entries);
            List<String> names = new ArrayList<>();
            for (FileEntry e : entries)
                names.add(e.name);
            assertEquals("mode " + mode, Arrays.asList(expected[mode]), names);
        }
        // Extensions that differ only in case are one group, ordered by name.
        List<FileEntry> mixed = new ArrayList<>();
        // .TXT and .txt share a group, so name decides, and "a.TXT" comes first.
        for (String n : new String[]{"x/c.txt", "x/a.TXT", "x/b.txt"})
            mixed.add(new FileEntry(file(n, 1, T), false, true, true));
        FileEntry.sortMode = 6;
        Collections.sort(mixed);
        assertEquals(Arrays.asList("a.TXT", "b.txt", "c.txt"), Arrays.asList(mixed.get(0).name, mixed.get(1).name, mixed.get(2).name));
    }

    /** Makes the folder one that listFiles() can't read. */
    static File unlistable(File locked) throws Exception {
        locked.setReadable(false, false);
        for (String p : new String[]{"/proc/1/fdinfo", "/proc/1/map_files"}) {   // root reads any folder but these
            if (locked.listFiles() != null && new File(p).listFiles() == null) {
                locked.delete();
                Files.createSymbolicLink(locked.toPath(), Paths.get(p));
            }
        }
        assertTrue("an unlistable folder", locked.isDirectory() && locked.listFiles() == null);
        return locked;
    }

    @Test
    public void hiddenAndRestrictedObjectsListedOnlyWhenIncluded() throws Exception {
        file(".secret", 1, T);
        file("plain", 1, T);
        unlistable(file("locked", -1, T));
        for (String key : new String[]{"prefkey_show_modtime", "prefkey_show_permissions", "prefkey_show_filesize"})
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, false).apply();

        MainActivity a = start();
        assertEquals(Arrays.asList("locked", ".secret", "plain"), names(a));
        assertEquals("locked   No access!", text(a, "locked"));
        assertEquals(".secret   Hidden!", text(a, ".secret"));
        assertEquals("plain", text(a, "plain"));

        // The settings change while the settings activity is open; its RESULT_OK makes
        // MainActivity list the folder again without the hidden and restricted entries.
        shadowOf(a).clickMenuItem(R.id.action_main_settings);   // the user turns both off
        AppSettings.setInclHiddenObjects(ctx, false);
        AppSettings.setInclRestrictedObjects(ctx, false);
        shadowOf(a).receiveResult(startedForResult(shadowOf(a)).intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(Collections.singletonList("plain"), names(a));
    }

    @Test
    public void upAndBackReturnToParentAtTheRowShownBefore() throws Exception {
        for (int i = 0; i < 60; i++)
            file(String.format("big/f%02d.txt", i), 1, T);
        file("big/zsub/inner.txt", 1, T);
        file("big/zsub", -1, T);
        MainActivity a = start();

        tap(a, "big");
        String big = new File(root, "big").getAbsolutePath();
        assertEquals(big, path(a));
        assertEquals(61, names(a).size());
        list(a).setSelection(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, list(a).getFirstVisiblePosition());

        tap(a, "zsub");
        assertEquals(Collections.singletonList("inner.txt"), names(a));
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle();
        assertEquals(big, path(a));
        assertEquals(40, list(a).getFirstVisiblePosition());

        tap(a, "zsub");
        a.onBackPressed();
        settle();
        assertEquals(big, path(a));
        assertEquals(40, list(a).getFirstVisiblePosition());
        a.onBackPressed();
        settle();
        assertEquals(root.getAbsolutePath(), path(a));
        assertTrue(names(a).contains("big"));

        AppSettings.setBackKeyAsUp(a, false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void appBackArrowGoesUpOrDoesWhatBackDoesAsTheSettingSays() throws Exception {
        file("sub", -1, T);
        MainActivity a = start();
        AppSettings.setBackKeyAsUp(a, false);
        AppSettings.setAppBackKeyAsUp(a, true);
        tap(a, "sub");
        shadowOf(a).clickMenuItem(android.R.id.home);
        settle();
        assertEquals(root.getAbsolutePath(), path(a));
        assertFalse(a.isFinishing());

        AppSettings.setAppBackKeyAsUp(a, false);
        tap(a, "sub");
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void viewsAreSwitchedByButtonsAndDialogAndClosed() throws Exception {
        file("sub", -1, T);
        MainActivity a = start();
        LinearLayout buttons = a.findViewById(R.id.main_view_buttons);
        assertEquals(1, buttons.getChildCount());

        shadowOf(a).clickMenuItem(R.id.action_main_views);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // "New browse view"
        settle();
        assertEquals(2, MainActivity.views.size());
        tap(a, "sub");
        assertEquals(new File(root, "sub").getAbsolutePath(), path(a));
        assertEquals(2, buttons.getChildCount());
        assertTrue(((TextView) buttons.getChildAt(1)).getText().toString().endsWith("/sub"));
        assertFalse(buttons.getChildAt(1).isEnabled());

        buttons.getChildAt(0).performClick();
        settle();
        assertEquals(root.getAbsolutePath(), path(a));

        shadowOf(a).clickMenuItem(R.id.action_main_close_view);
        settle();
        assertEquals(1, MainActivity.views.size());
        assertEquals(new File(root, "sub").getAbsolutePath(), path(a));
        shadowOf(a).clickMenuItem(R.id.action_main_close_view);
        assertEquals("The last view can not be closed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuPropertiesShowsTextWithCopyButton() throws Exception {
        File f = file("note.txt", 2048, T);
        MainActivity a = start();
        ListView list = list(a);
        int pos = names(a).indexOf("note.txt");
        // The menu button is looked up in the visible child rows, so the position is taken
        // relative to the first visible row.
        list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(R.id.files_list_item_menu_btn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AdapterView<?> items = (AdapterView<?>) popup.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if ("Properties".equals(String.valueOf(((android.view.MenuItem) items.getAdapter().getItem(i)).getTitle())))
                items.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        // 2048 bytes are shown as "2.0 KB" followed by the exact count.
        assertEquals("Name: note.txt\nPath: " + f.getAbsolutePath() + "\nType: File\nSize: 2.0 KB (2048 bytes)\nModified: "
                + AppSettings.dateFormat.format(T) + "\nAccess: rw-", text);
        // The neutral button copies the exact dialog text to the clipboard.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tappingAFileFollowsClickFileAction() throws Exception {
        File text = file("n.txt", 4, T);
        file("p1.png", 4, T);
        File p2 = file("p2.png", 4, T);
        file("d.bin", 4, T);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        AppSettings.setInternalMonospace(ctx, true);
        MainActivity a = start();
        ShadowActivity sa = shadowOf(a);

        tap(a, "n.txt");   // 0: internal viewers
        ShadowActivity.IntentForResult viewer = startedForResult(sa);
        assertEquals(TextViewerActivity.class.getName(), viewer.intent.getComponent().getClassName());
        assertEquals(116, viewer.requestCode);
        assertEquals(text.getAbsolutePath(), TextViewerActivity.filePath);
        assertEquals("n.txt", TextViewerActivity.title);
        assertTrue(TextViewerActivity.monospace);
        TextViewerActivity.lineWrap = true;   // changed in the viewer, kept on return
        sa.receiveResult(viewer.intent, Activity.RESULT_OK, null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("prefkey_internal_linewrap", false));

        tap(a, "p2.png");
        assertEquals(ImageViewerActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList(new File(root, "p1.png").getAbsolutePath(), p2.getAbsolutePath()), ImageViewerActivity.filePaths);
        assertEquals(Arrays.asList("p1.png", "p2.png"), ImageViewerActivity.fileTitles);
        assertEquals(1, ImageViewerActivity.currentIndex);

        tap(a, "d.bin");
        Intent view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("app.norlatix.fileprovider", view.getData().getAuthority());

        AppSettings.setClickFileAction(a, 1);   // internal editor for text
        tap(a, "n.txt");
        ShadowActivity.IntentForResult editor = startedForResult(sa);
        assertEquals(TextEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(117, editor.requestCode);
        assertEquals(text.getAbsolutePath(), TextEditorActivity.filePath);
        assertEquals("n.txt", TextEditorActivity.fileName);

        AppSettings.setClickFileAction(a, 2);   // other apps, images too
        tap(a, "n.txt");
        view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        tap(a, "p1.png");
        assertEquals(Intent.ACTION_VIEW, sa.getNextStartedActivity().getAction());

        AppSettings.setClickFileAction(a, 3);   // properties
        tap(a, "n.txt");
        assertNull(sa.getNextStartedActivity());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Name: n.txt\n"));
    }

    @Test
    public void historyKeepsTenFoldersLastAddedAndNoZeroPosition() {
        FolderView v = new FolderView("/s", true);
        for (int i = 0; i < 10; i++)
            v.addHistoryItem("/f" + i, i + 1, 2);
        v.addHistoryItem("/f0", 7, 3);   // re-added: moves to the end with its new position
        v.addHistoryItem("/f10", 5, 0);  // full: the oldest (/f1) goes
        assertNull(v.findHistoryItem("/f1"));
        assertEquals(7, v.findHistoryItem("/f0").rowIndex);
        assertEquals(3, v.findHistoryItem("/f0").rowOffset);
        assertEquals(3, v.findHistoryItem("/f2").rowIndex);
        v.addHistoryItem("/f2", 0, 0);   // back at the top: the folder keeps no entry
        assertNull(v.findHistoryItem("/f2"));
        v.addHistoryItem("/f11", 1, 0);
        assertEquals(4, v.findHistoryItem("/f3").rowIndex);   // the freed place kept /f3
    }
}
