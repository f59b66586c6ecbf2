/*
 * Tests the app on a folder reached through the Storage Access Framework.
 * LocalDocumentsProvider.register serves storage/docs as a document tree, and MainActivity links
 * it through an ACTION_OPEN_DOCUMENT_TREE result. Paths on the link are document Uri strings built
 * with DocumentsContract, while the screen shows them as readable file paths marked " (SAF)".
 * Tests browse the link and run copy, move, delete, archive, folder, search, compare and favourite
 * jobs into, out of and inside it, checking the real files under storage. The last tests check
 * MainActivity's static path helpers on Uri strings alone.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import app.norlatix.stubs.LocalDocumentsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs on SAF paths: storage/docs is served by the stand-in and linked from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SafTest {
    private File storage;
    /**
     * docs is the linked folder's file path; plain/c.txt lies outside it.
     */
    private String docs;
    private Uri tree;

    @Before
    public void setUp() throws Exception {
        AppState.clear();
        storage = Environment.getExternalStorageDirectory();
        docs = storage.getPath() + "/docs";
        write("docs/a.txt", "alpha");
        write("docs/sub/b.txt", "beta");
        write("plain/c.txt", "gamma");
        // The returned tree Uri is what the picker's answer hands to MainActivity in link().
        tree = LocalDocumentsProvider.register(new File(docs));
    }

    private void write(String rel, String text) throws Exception {
        File f = new File(storage, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String rel) throws Exception {
        return new String(Files.readAllBytes(new File(storage, rel).toPath()), StandardCharsets.UTF_8);
    }

    private static String doc(Uri tree, String id) {
        // The document Uri of id within tree, in the string form MainActivity uses as a path.
        return DocumentsContract.buildDocumentUriUsingTree(tree, id).toString();
    }

    private static Uri treeOf(String id) {
        // A tree Uri on the external storage provider, whose ids are a volume name, a colon and a
        // relative path.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id);
    }

    private static void settle() throws Exception {
        // The listing thread is joined before the looper is drained, so its posted rows are
        // applied.
        if (MainActivity.listThread != null)
            MainActivity.listThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<FileEntry> rows(MainActivity a) {
        ListView list = a.findViewById(R.id.main_list);
        List<FileEntry> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add((FileEntry) list.getAdapter().getItem(i));
        return rows;
    }

    private static Set<String> names(MainActivity a) {
        return rows(a).stream().map(e -> e.name).collect(Collectors.toSet());
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static FileEntry row(MainActivity a, String name) {
        // Fails with the names present, so a missing row shows what was listed instead.
        return rows(a).stream().filter(e -> name.equals(e.name)).findFirst().orElseThrow(() -> new AssertionError(name + " not in " + names(a)));
    }

    private static String pathLine(MainActivity a) {
        return ((TextView) a.findViewById(R.id.main_path)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the item of the latest list dialog that starts with label. */
    private static void choose(String label) throws Exception {
        CharSequence[] items = shadowOf(dialog()).getItems();
        int i = 0;
        // Items are matched by their start, so a test can name a choice such as a link by its
        // path.
        while (i < items.length && !items[i].toString().startsWith(label))
            i++;
        assertTrue(label + " not in " + Arrays.toString(items), i < items.length);
        shadowOf(dialog()).clickOnItem(i);
        settle();
    }

    private static void ok() throws Exception {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static void menu(MainActivity a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        settle();
    }

    /** A row action on the named row; target is the folder choice (null: none asked). */
    private static String rowAction(MainActivity a, int id, String name, String target) throws Exception {
        a.onRowAction(id, row(a, name));
        // Null is passed for actions that ask for no folder, such as duplicate and checksums.
        if (target != null)
            choose(target);
        return finish(a);
    }

    /** Waits for the file operation and returns its result message. */
    private static String finish(MainActivity a) throws Exception {
        FileOperationFragment f = (FileOperationFragment) a.getFragmentManager().findFragmentByTag("FileOperationFragment");
        while (f.isRunning())
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        // valueOf turns a null message into text instead of throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Creates the SAF link from the menu: info dialog, the system's tree picker, its result. */
    private void link(MainActivity a) throws Exception {
        menu(a, R.id.action_main_saf_link_create);
        // OK closes the info dialog, which then starts the system tree picker.
        ok();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The picker's answer carries the tree Uri as its data.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        settle();
    }

    private MainActivity linked() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Linking opens the link's root, as the first test's path line shows.
        link(a);
        return a;
    }

    @Test
    public void linkBrowseOpenAndRestart() throws Exception {
        MainActivity a = linked();
        // Each link records the readable file path of its tree root.
        assertEquals(docs, MainActivity.safLinks.get(0).lightFeLocation);
        // The current view now holds the tree root's document Uri.
        assertEquals(doc(tree, "primary:docs"), MainActivity.views.get(0).path);
        assertEquals(docs + " (SAF)", pathLine(a));
        // The browse title shortens the path to its first 10 characters, "..." and its last 10.
        assertEquals("Browse\n" + docs.substring(0, 10) + "..." + docs.substring(docs.length() - 10), MainActivity.views.get(0).getTitle(a));
        assertEquals(set("a.txt", "sub"), names(a));
        // Rows on a link say SAF in their display text.
        assertTrue(row(a, "a.txt").displayText.toString().contains("SAF"));

        shadowOf((ListView) a.findViewById(R.id.main_list)).performItemClick(rows(a).indexOf(row(a, "sub")));
        settle();
        assertEquals(docs + "/sub (SAF)", pathLine(a));
        menu(a, android.R.id.home);
        assertEquals(docs + " (SAF)", pathLine(a));
        // Up from the tree root leaves the link for the root's file parent, the storage root,
        // where docs is an ordinary folder row.
        menu(a, android.R.id.home);
        assertEquals(storage.getPath(), pathLine(a));
        assertEquals(docs, row(a, "docs").path);

        menu(a, R.id.action_main_saf_links);
        // The SAF links dialog lists each link by its readable path.
        choose(docs);
        shadowOf((ListView) a.findViewById(R.id.main_list)).performItemClick(rows(a).indexOf(row(a, "a.txt")));
        assertEquals(TextViewerActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A text file on the link opens the viewer with its document Uri, not with a file path.
        assertEquals(doc(tree, "primary:docs/a.txt"), TextViewerActivity.filePath);

        // Restart: the link is read back from lightfe_saflinks.txt; granting it again keeps one.
        AppState.clear();
        // Static state is dropped, so the new activity must rebuild safLinks from its saved file.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(1, MainActivity.safLinks.size());
        menu(b, R.id.action_main_saf_links);
        choose(docs);
        assertEquals(docs + " (SAF)", pathLine(b));
        assertEquals(set("a.txt", "sub"), names(b));
        // Granting the same tree again still leaves a single entry.
        link(b);
        assertEquals(1, MainActivity.safLinks.size());
        ShadowEnvironment.addExternalDir("ext");
        menu(b, R.id.action_main_about);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(b).getNextStartedActivityForResult().intent).setup().get();
        // The About report counts the links.
        assertTrue(((TextView) about.findViewById(R.id.system_info_text)).getText().toString().contains("SAF links: 1"));
    }

    @Test
    public void copyInOutMoveAndDelete() throws Exception {
        MainActivity a = linked();
        // plain is outside the tree, so its target choices include the link.
        a.openFolder(storage.getPath() + "/plain");
        settle();
        assertTrue(rowAction(a, R.id.action_row_copy, "c.txt", "SAF link").contains("successfully copied"));
        assertEquals("gamma", read("docs/c.txt"));

        menu(a, R.id.action_main_saf_links);
        choose(docs);
        // Inside the link, "Storage" names the storage root as the target.
        assertTrue(rowAction(a, R.id.action_row_copy, "a.txt", "Storage").contains("successfully copied"));
        assertEquals("alpha", read("a.txt"));
        assertTrue(rowAction(a, R.id.action_row_move, "c.txt", "Storage").contains("successfully moved"));
        assertEquals("gamma", read("c.txt"));
        // A move from the link removes the source document from the tree.
        assertFalse(new File(docs, "c.txt").exists());

        a.onRowAction(R.id.action_row_delete, row(a, "a.txt"));
        ok();
        assertTrue(finish(a).contains("successfully deleted"));
        assertFalse(new File(docs, "a.txt").exists());
        // The relisting after the delete leaves only sub.
        assertEquals(set("sub"), names(a));
    }

    @Test
    public void zipGzExtractDuplicateAndChecksumInside() throws Exception {
        MainActivity a = linked();
        // The archive is named after the source and reported by the readable path of docs.
        assertTrue(rowAction(a, R.id.action_row_zip, "a.txt", "Current folder").contains(docs + "/a.txt.zip"));
        assertTrue(rowAction(a, R.id.action_row_gz, "a.txt", "Current folder").contains(docs + "/a.txt.gz"));
        assertTrue(rowAction(a, R.id.action_row_duplicate, "a.txt", null).contains("duplicated"));
        // Duplicating inside the tree follows the same a_copy naming as on plain files.
        assertEquals("alpha", read("docs/a_copy.txt"));
        // The checksum text must contain this fixed hex string for a.txt's content.
        assertTrue(rowAction(a, R.id.action_row_checksums, "a.txt", null).contains("2c1743a391305fbf367df8e4f069f9f9"));

        // The zip goes into sub through the folder picker, which enters SAF folders.
        a.onRowAction(R.id.action_row_extract, row(a, "a.txt.zip"));
        choose("Other folder");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        SelectFolderActivity s = Robolectric.buildActivity(SelectFolderActivity.class, pick.intent).setup().get();
        // The picker opens at the link's root and shows it with its readable path.
        assertEquals(docs + " (SAF)", ((TextView) s.findViewById(R.id.sf_path)).getText().toString());
        ListView folders = s.findViewById(R.id.sf_list);
        // sub is the second item of the picker's folder list.
        assertEquals("sub", folders.getAdapter().getItem(1));
        shadowOf(folders).performItemClick(1);
        s.onButtonClicked(s.findViewById(R.id.sf_select_btn));
        // Selecting returns the entered folder's document Uri, not a file path.
        assertEquals(doc(tree, "primary:docs/sub"), shadowOf(s).getResultIntent().getStringExtra("SELECT_FOLDER_ACTIVITY_PATH"));
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertTrue(finish(a).contains("extracted"));
        assertEquals("alpha", read("docs/sub/a.txt"));

        // Deleting a.txt lets the gz extraction write that same name, so its content can be read
        // at docs/a.txt.
        a.onRowAction(R.id.action_row_delete, row(a, "a.txt"));
        ok();
        finish(a);
        assertTrue(rowAction(a, R.id.action_row_extract, "a.txt.gz", "Current folder").contains("extracted"));
        assertEquals("alpha", read("docs/a.txt"));
    }

    @Test
    public void folderJobsInside() throws Exception {
        // A zip of this folder would be named 252 + 4 = 256 characters.
        String longName = "s".repeat(252);   // one character too long for its archive's name
        write("docs/" + longName + "/c.txt", "gamma");
        // The controller is kept so the activity can be recreated halfway through the test.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        link(c.get());
        MainActivity a = c.get();
        assertTrue(rowAction(a, R.id.action_row_copy_folder, "sub", "Storage").contains("successfully copied"));
        assertEquals("beta", read("sub/b.txt"));
        assertTrue(rowAction(a, R.id.action_row_compress_folder, "sub", "Current folder").contains(docs + "/sub.zip"));
        try (ZipFile zip = new ZipFile(new File(docs, "sub.zip"))) {
            // Entries start with the folder name, as they do for plain folders.
            assertNotNull(zip.getEntry("sub/b.txt"));
        }
        // An archive that the provider can't create still ends the job, so a screen recreated
        // before it showed the result shows its message.
        a.onRowAction(R.id.action_row_compress_folder, row(a, longName));
        // Item 0 is the current folder, which is the link's root.
        assertTrue(shadowOf(dialog()).getItems()[0].toString().startsWith("Current folder"));
        shadowOf(dialog()).clickOnItem(0);
        FileOperationFragment f = (FileOperationFragment) a.getFragmentManager().findFragmentByTag("FileOperationFragment");
        // Waits only for the worker, with no looper idle, so the result is still pending when the
        // activity is recreated.
        while (f.isRunning())
            Thread.sleep(20);
        a = c.recreate().get();
        assertTrue(finish(a).contains("Failed creating target file"));
        a.onRowAction(R.id.action_row_delete_folder, row(a, "sub"));
        ok();
        assertTrue(finish(a).contains("successfully deleted"));
        assertFalse(new File(docs, "sub").exists());

        menu(a, R.id.action_main_create_test_files);
        ok();
        // The default options create the three 4096-byte files inside the current SAF folder.
        assertTrue(finish(a).contains("3 files/folders successfully created"));
        assertEquals(4096, new File(docs, "tf0003.txt").length());
        assertTrue(names(a).contains("tf0001.txt"));
    }

    @Test
    public void searchCompareAndFavourites() throws Exception {
        MainActivity a = linked();
        menu(a, R.id.action_main_search);
        FolderView criteria = new FolderView();
        // savedCriteria is a static compact string that the criteria screen starts from. Parsed,
        // it shows that the search defaults to the current folder, the tree root.
        criteria.parseCompact(SearchCriteriaActivity.savedCriteria);
        assertEquals(doc(tree, "primary:docs"), criteria.path);
        criteria.nameEnabled = true;
        criteria.nameValue = ".txt";
        // Written back so the search run by the OK result uses the name filter.
        SearchCriteriaActivity.savedCriteria = criteria.serialize();
        // An OK result with no data runs the search from savedCriteria.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        finish(a);
        assertEquals(set("a.txt", "b.txt"), names(a));
        // A hit in a subfolder shows that folder's readable path.
        assertTrue(row(a, "b.txt").displayText.toString().contains(docs + "/sub"));

        // sub2 shares b.txt with sub and adds extra.txt, which the compare must report as only in
        // folder 2.
        write("docs/sub2/b.txt", "beta");
        write("docs/sub2/extra.txt", "x");
        // Opening sub by its document Uri makes it the compare's first folder.
        a.openFolder(doc(tree, "primary:docs/sub"));
        settle();
        menu(a, R.id.action_main_compare);
        CompareFoldersActivity c = Robolectric.buildActivity(CompareFoldersActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        c.onButtonClicked(c.findViewById(R.id.cf_btn_select_folder2));
        choose("Other folder");
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("SELECT_FOLDER_ACTIVITY_PATH", doc(tree, "primary:docs/sub2")).putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO", "2"));
        c.onButtonClicked(c.findViewById(R.id.cf_start_compare));
        FolderCompareFragment f = (FolderCompareFragment) c.getFragmentManager().findFragmentByTag("RetainedFragment2");
        while (f.isRunning())
            Thread.sleep(20);
        // The compare runs on its own retained fragment and is awaited like the file jobs, with a
        // longer clock advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String result = ((TextView) c.findViewById(R.id.cf_result_text)).getText().toString();
        // The compare report shows the readable path, not the document Uri.
        assertTrue(result.contains("Folder 2: " + docs + "/sub2\n"));
        assertTrue(result.contains("File extra.txt only in folder 2."));

        menu(a, R.id.action_main_favourites);
        choose("Add current folder");
        // The proposed favourite name is the folder's name.
        assertEquals("sub", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        ok();
        a.openFolder(storage.getPath());
        settle();
        menu(a, R.id.action_main_favourites);
        choose("sub");
        // Choosing the favourite reopens the SAF folder, not a plain path.
        assertEquals(docs + "/sub (SAF)", pathLine(a));
    }

    @Test
    public void readableAndParentPaths() {
        String ext = storage.getPath();
        Uri t = treeOf("primary:Download"), card = treeOf("1234-ABCD:");
        String inTree = doc(t, "primary:Download/a/b.txt"), root = doc(t, "primary:Download");
        // Ids on the primary volume map below the storage path.
        assertEquals(ext + "/Download/a/b.txt", MainActivity.toReadablePath(inTree));
        assertEquals(ext + "/Download", MainActivity.toReadablePath(t.toString()));
        // Ids on other volumes map to /storage followed by the volume name.
        assertEquals("/storage/1234-ABCD", MainActivity.toReadablePath(card.toString()));
        assertEquals("/storage/1234-ABCD/Music", MainActivity.toReadablePath(doc(card, "1234-ABCD:Music")));
        // Plain file paths are returned unchanged.
        assertEquals("/sdcard/x", MainActivity.toReadablePath("/sdcard/x"));

        assertEquals(doc(t, "primary:Download/a"), MainActivity.getParentPath(inTree));
        assertEquals(root, MainActivity.getParentPath(doc(t, "primary:Download/a")));
        // Above a tree root on the primary volume, the parent is the plain storage path.
        assertEquals(ext, MainActivity.getParentPath(root));
        assertEquals(ext, MainActivity.getParentPath(t.toString()));
        // On another volume the parent stays a document: the volume root with an empty relative
        // path.
        assertEquals(doc(card, "1234-ABCD:"), MainActivity.getParentPath(doc(card, "1234-ABCD:Music")));
        // The file system root has no parent.
        assertNull(MainActivity.getParentPath("/"));
    }

    @Test
    public void fileNamesAndSamePaths() {
        Uri t = treeOf("primary:Download");
        String odd = doc(t, "primary:Download/a b%#:c.txt");
        // The id is percent-encoded as one path segment: ':' as %3A, '/' as %2F, space as %20, '%'
        // as %25 and '#' as %23. getFileName returns the decoded last part.
        assertTrue(odd.endsWith("primary%3ADownload%2Fa%20b%25%23%3Ac.txt"));
        assertEquals("a b%#:c.txt", MainActivity.getFileName(odd));
        // A tree Uri is named by the last part of its id.
        assertEquals("Download", MainActivity.getFileName(t.toString()));
        // A volume root is named as its file path is, so a zip of it is not ".zip".
        assertEquals("1234-ABCD", MainActivity.getFileName(treeOf("1234-ABCD:").toString()));

        String a = doc(t, "primary:Download/a"), ext = storage.getPath();
        // A document and a file path match when they name the same folder, and a trailing slash is
        // ignored.
        assertTrue(MainActivity.isSamePath(a, ext + "/Download/a/"));
        // A tree Uri and its root document Uri are the same path.
        assertTrue(MainActivity.isSamePath(t.toString(), doc(t, "primary:Download")));
        // Sharing a prefix is not a match: a is not ab.
        assertFalse(MainActivity.isSamePath(a, ext + "/Download/ab"));
    }
}
