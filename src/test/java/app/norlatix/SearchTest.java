/*
 * Runs the search and favourite-criteria features end to end under Robolectric. Each search starts
 * MainActivity, opens the criteria screen from the search menu, sets criteria through the screen's
 * widgets or by writing a serialized FolderView into SearchCriteriaActivity.savedCriteria, returns
 * RESULT_OK to MainActivity and reads the names in the resulting search view. setUp builds a fixed
 * file tree under external storage, and every test resets the static state the screens share. The
 * dialog helpers act on the latest AlertDialog, so each pick or enter must follow the click that
 * opens its dialog.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import app.norlatix.stubs.LocalDocumentsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J13 search and J14 favourite criteria, through the screens as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Root of the fixture tree and the folder that default searches are expected to use.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        // AppState, the saved criteria string and the selected favourite index are static and
        // outlive a test, so each test starts from them reset; -1 leaves no favourite selected.
        AppState.clear();
        SearchCriteriaActivity.savedCriteria = "";
        CriFavEntry.selected = -1;
        root = Environment.getExternalStorageDirectory();
        // Fixture sizes drive the size checks: alpha.txt is 100 bytes and beta.log 5000, and the
        // rest are 10, so a limit of 1000 or 50 splits them differently.
        write("alpha.txt", 100);
        write("beta.log", 5000);
        write(".hid.txt", 10);
        // run.sh is the only executable entry, so it alone matches the attribute criterion in
        // searchRules.
        write("run.sh", 10).setExecutable(true);
        // 86400000 ms is one day, so alpha2.txt is dated ten days back, beyond the five-day limit
        // used in searchRules.
        write("sub/alpha2.txt", 10).setLastModified(System.currentTimeMillis() - 10 * 86400000L);
        write("sub/gamma.txt", 10);
        // alphadir is the only folder whose name contains "alpha", so it shows up only when
        // folders are searched.
        new File(root, "alphadir").mkdirs();
        // The link points at a file that is never created, and it is the only entry the restricted
        // criterion finds.
        Files.createSymbolicLink(new File(root, "broken").toPath(), new File(root, "nowhere").toPath());
    }

    /**
     * Parent folders are created first so names like "sub/gamma.txt" work; the File is returned so
     * callers can chain setExecutable or setLastModified.
     */
    private File write(String name, int size) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    /**
     * Joins MainActivity's listing thread before draining the main looper, so UI updates it posts
     * are run before any assertion; idling first could miss messages posted after the idle.
     */
    private static void idle() throws Exception {
        if (MainActivity.listThread != null)
            MainActivity.listThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startMain() throws Exception {
        // setup() takes the activity through create, start and resume; idle then lets the first
        // folder listing finish.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    private static IntentForResult openCriteria(MainActivity a) {
        // Clicking the search menu item must start the criteria screen for a result with request
        // code 120; the returned request is later passed back through receiveResult.
        shadowOf(a).clickMenuItem(R.id.action_main_search);
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(120, next.requestCode);
        assertEquals(SearchCriteriaActivity.class.getName(), next.intent.getComponent().getClassName());
        return next;
    }

    private static SearchCriteriaActivity criteriaScreen(IntentForResult request) {
        // The screen is built from the exact intent MainActivity sent, so it sees the extras the
        // app passes.
        return Robolectric.buildActivity(SearchCriteriaActivity.class, request.intent).setup().get();
    }

    /** Hands the criteria screen's RESULT_OK to MainActivity and returns the search view it adds. */
    private static FolderView finishSearch(MainActivity a, Intent request) throws Exception {
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        // The search runs in the fragment tagged FileOperationFragment; polling isRunning every 20
        // ms waits until its work is done.
        FileOperationFragment f = (FileOperationFragment) a.getFragmentManager().findFragmentByTag("FileOperationFragment");
        while (f.isRunning())
            Thread.sleep(20);
        // Advancing the looper by 500 ms delivers delayed posts; the second idle then waits for
        // any listing the new view starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        // The view shown after the result must be a search view, which browse false marks.
        FolderView v = MainActivity.views.get(MainActivity.currentView);
        assertFalse(v.browse);
        return v;
    }

    /** The entries' names, sorted, joined by spaces. */
    private static String names(List<?> entries) {
        // TreeSet sorts and drops duplicates, so expected strings are written in sorted order; for
        // example ".hid.txt" comes before "alpha.txt" and "alpha.txt" before "alpha2.txt", since
        // '.' sorts before letters and digits.
        TreeSet<String> s = new TreeSet<>();
        for (Object o : entries)
            s.add(((FileEntry) o).name);
        return String.join(" ", s);
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog shown through a posted message exist before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks item i of the latest list dialog; -1 is its last item. */
    private static void pick(int i) {
        AlertDialog d = dialog();
        // With three items, -1 clicks index 2; this reaches trailing entries, such as the
        // favourites menu's manage entry or the folder choices' picker entry, whose index depends
        // on the list length.
        shadowOf(d).clickOnItem(i < 0 ? shadowOf(d).getItems().length - 1 : i);
    }

    /** Types text into the latest dialog's edit field and presses OK. */
    private static void enter(String text) {
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        // The dialog's view is cast directly to EditText, so this helper fits only dialogs whose
        // view is that single field.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** J13: Search menu, criteria screen, action 12, result view, rows, saved search strings. */
    @Test
    public void searchFromMainMenu() throws Exception {
        // Covers one full search: validation on the criteria screen, the result view, its rows and
        // the saved search string.
        MainActivity a = startMain();
        IntentForResult req = openCriteria(a);
        FolderView seeded = new FolderView();
        // parseCompact returns null when it finds no error; the criteria the screen is opened with
        // must describe a search rooted at the storage directory.
        assertNull(seeded.parseCompact(SearchCriteriaActivity.savedCriteria));
        assertFalse(seeded.browse);
        assertEquals(root.getAbsolutePath(), seeded.path);

        SearchCriteriaActivity s = criteriaScreen(req);
        // Name criterion on, name spinner at position 1 and the files-or-folders spinner at 2; the
        // result includes alphadir, so position 2 searches folders as well as files.
        s.findViewById(R.id.search_use_name1_chk).performClick();
        ((Spinner) s.findViewById(R.id.search_name1_spinner)).setSelection(1);
        ((Spinner) s.findViewById(R.id.search_files_or_folders_spinner)).setSelection(2);
        EditText name1 = s.findViewById(R.id.search_name1_value);
        // An empty name value must be rejected with a toast while the screen stays open; empty
        // time and size fields alone must not block it.
        name1.setText("");
        // Emptied number fields do not stop the screen.
        ((EditText) s.findViewById(R.id.search_time_value)).setText("");
        ((EditText) s.findViewById(R.id.search_size_value)).setText("");
        shadowOf(s).clickMenuItem(R.id.action_search_criteria_search);
        assertEquals("The value of the Name criteria can not be empty!", ShadowToast.getTextOfLatestToast());
        assertFalse(s.isFinishing());
        // The upper-case value still finds lower-case names under the spinner choice made above.
        name1.setText("ALPHA");
        shadowOf(s).clickMenuItem(R.id.action_search_criteria_search);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());

        List<?> found = finishSearch(a, req.intent).entries;
        // alpha2.txt comes from sub, so subfolders are searched; alphadir is the folder match.
        assertEquals("alpha.txt alpha2.txt alphadir", names(found));
        ListView list = a.findViewById(R.id.main_list);
        assertEquals(3, list.getAdapter().getCount());
        // The used search string is kept in savedNames and in the app's search-strings file, one
        // per line with a trailing newline.
        assertEquals(Arrays.asList("ALPHA"), MainActivity.savedNames);
        assertEquals("ALPHA\n", new String(Files.readAllBytes(new File(a.getFilesDir(), "lightfe_searchstrings.txt").toPath())));

        // Rows open like a browsed folder's rows and take the row actions.
        int file = 0, folder = 0;
        // found is in the view's order rather than sorted, so the row indices of alpha2.txt and
        // alphadir are looked up; clicks use them as list positions, which relies on the adapter
        // listing rows in entries order.
        for (int i = 0; i < found.size(); i++) {
            String n = ((FileEntry) found.get(i)).name;
            file = n.equals("alpha2.txt") ? i : file;
            folder = n.equals("alphadir") ? i : folder;
        }
        shadowOf(list).performItemClick(file);
        // Opening a file row must start the viewer with request code 116 on the file's real path
        // inside sub.
        assertEquals(116, shadowOf(a).getNextStartedActivityForResult().requestCode);
        assertEquals(new File(root, "sub/alpha2.txt").getAbsolutePath(), TextViewerActivity.filePath);
        assertTrue(a.onRowAction(R.id.action_row_properties, (FileEntry) found.get(file)));
        assertEquals("Properties", shadowOf(dialog()).getTitle().toString());
        // Opening a folder row adds a new view, giving three: the start folder, the search and
        // alphadir.
        shadowOf(list).performItemClick(folder);
        idle();
        assertEquals(3, MainActivity.views.size());
        assertEquals(new File(root, "alphadir").getAbsolutePath(), MainActivity.views.get(MainActivity.currentView).path);

        // The saved search string is offered by the choose-name buttons.
        s = criteriaScreen(openCriteria(a));
        View choose = s.findViewById(R.id.search_button_choose_name2);
        assertTrue(choose.isEnabled());
        choose.performClick();
        pick(0);
        assertEquals("ALPHA", text(s, R.id.search_name2_value));
    }

    /** A search view of path for files, with no criteria, then set applied. */
    private static FolderView criteria(String path, Consumer<FolderView> set) {
        // Name off and searchTargets 0 start from a files-only search with no criteria, so only
        // the fields set changes decide the outcome.
        FolderView v = new FolderView(path, false);
        v.nameEnabled = false;
        v.searchTargets = 0;
        set.accept(v);
        return v;
    }

    private static FolderView name(String path, int mode, String value) {
        return criteria(path, v -> { v.nameEnabled = true; v.nameMatchMode = mode; v.nameValue = value; });
    }

    private static String search(MainActivity a, FolderView v) throws Exception {
        // The menu is still used so MainActivity waits for the result, but the criteria are
        // written straight into savedCriteria and the screen itself is never built.
        IntentForResult req = openCriteria(a);
        SearchCriteriaActivity.savedCriteria = v.serialize();
        return names(finishSearch(a, req.intent).entries);
    }

    /** Each match mode and criterion of action 12 on the tree; files, folders or both; subfolders or not; SAF. */
    @Test
    public void searchRules() throws Exception {
        MainActivity a = startMain();
        String p = root.getAbsolutePath();
        // Each pair holds the value for mode 10 + m and the sorted names expected; these searches
        // are files only, so alphadir never appears. For instance, mode 11 with "LPH" finds
        // alpha.txt and alpha2.txt.
        String[][] modes = {{"alpha.txt", "alpha.txt"}, {"LPH", "alpha.txt alpha2.txt"}, {"gam", "gamma.txt"}, {".log", "beta.log"},
                {"alpha.txt", ".hid.txt alpha2.txt beta.log gamma.txt run.sh"}, {"a", ".hid.txt run.sh"},
                {"a", ".hid.txt beta.log gamma.txt run.sh"}, {".txt", "beta.log run.sh"}};
        for (int m = 0; m < 8; m++)
            assertEquals("mode " + (10 + m), modes[m][1], search(a, name(p, 10 + m, modes[m][0])));
        // Name and "name not" together: "a" under mode 11 with ".txt" under mode 17 leaves only
        // beta.log.
        assertEquals("beta.log", search(a, criteria(p, v -> { v.nameEnabled = true; v.nameMatchMode = 11; v.nameValue = "a";
            v.nameNotEnabled = true; v.nameNotMatchMode = 17; v.nameNotValue = ".txt"; })));
        // With comparison 1, unit 3 and value 5 only the ten-day-old alpha2.txt matches; the
        // default comparison gives the five newer files.
        assertEquals("alpha2.txt", search(a, criteria(p, v -> { v.timeEnabled = true; v.timeComparison = 1; v.timeUnit = 3; v.timeValue = 5; })));
        assertEquals(".hid.txt alpha.txt beta.log gamma.txt run.sh",
                search(a, criteria(p, v -> { v.timeEnabled = true; v.timeUnit = 3; v.timeValue = 5; })));
        // Comparison 1 with 1000 keeps the 5000-byte beta.log; the default comparison with 50
        // keeps the four 10-byte files.
        assertEquals("beta.log", search(a, criteria(p, v -> { v.sizeEnabled = true; v.sizeComparison = 1; v.sizeValue = 1000; })));
        assertEquals(".hid.txt alpha2.txt gamma.txt run.sh", search(a, criteria(p, v -> { v.sizeEnabled = true; v.sizeValue = 50; })));
        assertEquals("run.sh", search(a, criteria(p, v -> { v.attributeEnabled = true; v.attributeKind = 2; })));
        assertEquals(".hid.txt", search(a, criteria(p, v -> v.hiddenEnabled = true)));
        assertEquals("broken", search(a, criteria(p, v -> v.restrictedEnabled = true)));
        // With subfolders off, alpha2.txt in sub is no longer found.
        FolderView v = name(p, 11, "alpha");
        v.includeSubfolders = false;
        assertEquals("alpha.txt", search(a, v));
        v = name(p, 12, "alpha");
        // searchTargets 1 finds only the folder; 2 finds files and folders.
        v.searchTargets = 1;
        assertEquals("alphadir", search(a, v));
        v.searchTargets = 2;
        assertEquals("alpha.txt alpha2.txt alphadir", search(a, v));
        // The same search on a SAF tree URI for the registered root, with "primary:" as its
        // document id, must give the same names as the file path.
        v.path = DocumentsContract.buildDocumentUriUsingTree(LocalDocumentsProvider.register(root), "primary:").toString();
        assertEquals("alpha.txt alpha2.txt alphadir", search(a, v));
    }

    /** Folder "up" and "choose folder" of the criteria screen on SAF and file paths. */
    @Test
    public void criteriaFolder() throws Exception {
        Uri tree = LocalDocumentsProvider.register(root);
        // The screen is built without an intent, so it starts from savedCriteria, here a search in
        // the SAF folder sub.
        SearchCriteriaActivity.savedCriteria = name(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:sub").toString(), 11, "a").serialize();
        ActivityController<SearchCriteriaActivity> c = Robolectric.buildActivity(SearchCriteriaActivity.class).setup();
        SearchCriteriaActivity s = c.get();
        TextView folder = s.findViewById(R.id.search_folder_value);
        View up = s.findViewById(R.id.search_button_up_folder);
        // Up from sub gives the tree root, tagged with its URI and shown as the storage path;
        // further ups leave the tree and tag plain parent paths.
        up.performClick();
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "primary:").toString(), folder.getTag());
        assertEquals(root.getAbsolutePath(), folder.getText().toString());
        up.performClick();
        assertEquals(root.getParent(), folder.getTag());
        up.performClick();
        assertEquals(root.getParentFile().getParent(), folder.getTag());

        s.findViewById(R.id.search_button_choose_folder).performClick();
        // The last folder choice starts the picker with request code 105; its result carries the
        // chosen path under SELECT_FOLDER_ACTIVITY_PATH.
        pick(-1);
        IntentForResult picker = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(105, picker.requestCode);
        String chosen = new File(root, "sub").getAbsolutePath();
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("SELECT_FOLDER_ACTIVITY_PATH", chosen));
        // Pausing stores the criteria back into savedCriteria, whose path must then be the chosen
        // folder.
        c.pause();
        FolderView saved = new FolderView();
        assertNull(saved.parseCompact(SearchCriteriaActivity.savedCriteria));
        assertEquals(chosen, saved.path);
    }

    private static void addFavourite(SearchCriteriaActivity s, String value, String favName) {
        ((EditText) s.findViewById(R.id.search_name1_value)).setText(value);
        shadowOf(s).clickMenuItem(R.id.action_search_criteria_fav);
        // Picking the index equal to the current count clicks the entry right after the existing
        // favourites: 0 for the first add, 1 for the second; enter then names the new favourite.
        pick(MainActivity.favouriteCriteria.size());
        enter(favName);
    }

    private static List<String> favNames() {
        // The lists compared against depend on the map's iteration order following adds and moves.
        return new ArrayList<>(MainActivity.favouriteCriteria.values());
    }

    /** J14: add, load and manage favourite criteria (GenMgr1Activity, list type 2); they survive a restart. */
    @Test
    public void favouriteCriteria() throws Exception {
        MainActivity a = startMain();
        SearchCriteriaActivity s = criteriaScreen(openCriteria(a));
        s.findViewById(R.id.search_use_name1_chk).performClick();
        addFavourite(s, "logs", "Logs");
        addFavourite(s, "texts", "Texts");
        assertEquals(Arrays.asList("Logs", "Texts"), favNames());
        File file = new File(a.getFilesDir(), "lightfe_fav_criteria.txt");
        // Two favourites give four lines, two per favourite.
        assertEquals(4, Files.readAllLines(file.toPath()).size());
        ((EditText) s.findViewById(R.id.search_name1_value)).setText("zzz");
        shadowOf(s).clickMenuItem(R.id.action_search_criteria_fav);
        // Loading favourite 0 puts "logs" back into name1, replacing "zzz".
        pick(0);
        assertEquals("logs", text(s, R.id.search_name1_value));

        // Manage: a drag alone is saved when the screen pauses.
        shadowOf(s).clickMenuItem(R.id.action_search_criteria_fav);
        // The last favourites entry opens GenMgr1Activity with list type 2; a single drag from 0
        // to 1 is stored only on pause.
        pick(-1);
        Intent manage = shadowOf(s).getNextStartedActivity();
        assertEquals(GenMgr1Activity.class.getName(), manage.getComponent().getClassName());
        assertEquals(2, GenMgr1Activity.listType);
        ActivityController<GenMgr1Activity> g = Robolectric.buildActivity(GenMgr1Activity.class, manage).setup();
        RecyclerView rv = g.get().findViewById(R.id.gen_mgr1_list);
        ((ItemListAdapter) rv.getAdapter()).onItemMove(0, 1);
        g.pause();
        assertEquals(Arrays.asList("Texts", "Logs"), favNames());

        // Restart: the favourites come back from the file and load into the criteria screen.
        AppState.clear();
        SearchCriteriaActivity.savedCriteria = "";
        a = startMain();
        assertEquals(Arrays.asList("Texts", "Logs"), favNames());
        s = criteriaScreen(openCriteria(a));
        shadowOf(s).clickMenuItem(R.id.action_search_criteria_fav);
        // Logs is now second, so pick(1) loads it.
        pick(1);
        assertEquals("logs", text(s, R.id.search_name1_value));

        // Rename, delete, delete all.
        g = Robolectric.buildActivity(GenMgr1Activity.class, manage).setup();
        GenMgr1Activity m = g.get();
        rv = m.findViewById(R.id.gen_mgr1_list);
        // Idling lets the RecyclerView lay out its rows before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 (Texts) is renamed to "Text files" and row 1 (Logs) deleted; after pause one
        // favourite and two lines remain.
        m.onGenMgr1ViewClick(rv.getChildAt(0).findViewById(R.id.gen_mgr1_menu_handle));
        m.onMenuItemClick(new RoboMenuItem(R.id.action_gen_mgr1_item_rename));
        enter("Text files");
        m.onGenMgr1ViewClick(rv.getChildAt(1).findViewById(R.id.gen_mgr1_menu_handle));
        m.onMenuItemClick(new RoboMenuItem(R.id.action_gen_mgr1_item_delete));
        g.pause();
        assertEquals(Arrays.asList("Text files"), favNames());
        assertEquals(2, Files.readAllLines(file.toPath()).size());
        g.resume();
        // The manager is resumed before delete all, and the pause after it leaves the map empty
        // and the file zero bytes.
        shadowOf(m).clickMenuItem(R.id.action_gen_mgr1_delete_all);
        g.pause();
        assertTrue(MainActivity.favouriteCriteria.isEmpty());
        assertEquals(0, file.length());
    }

    /** J14: CriFavMgrActivity started directly: select, move, rename, delete, change folder; saved on pause. */
    @Test
    public void criteriaFavouritesManager() throws Exception {
        for (String n : new String[]{"A", "B", "C"})
            MainActivity.favouriteCriteria.put(name(new File(root, "sub").getAbsolutePath(), 11, n).serialize(), n);
        ActivityController<CriFavMgrActivity> c = Robolectric.buildActivity(CriFavMgrActivity.class).setup();
        CriFavMgrActivity m = c.get();
        ListView list = m.findViewById(R.id.conf_crifav_list);
        // A moves down to give B, A, C and is renamed A2; C is deleted, and the final order A2, B
        // with selection 0 shows that the up move applied to A2.
        shadowOf(list).performItemClick(0);
        m.findViewById(R.id.conf_move_crifav_down_btn).performClick();
        m.findViewById(R.id.conf_rename_crifav_btn).performClick();
        enter("A2");
        shadowOf(list).performItemClick(2);
        m.findViewById(R.id.conf_delete_crifav_btn).performClick();
        m.findViewById(R.id.conf_move_crifav_up_btn).performClick();
        assertEquals(0, CriFavEntry.selected);

        // Change the folder: from the folder choices ("Storage"), then through SelectFolderActivity ("..").
        m.findViewById(R.id.conf_edit_path_crifav_btn).performClick();
        // Position 1 of the folder choices sets row 0 to the storage folder; row 1 then goes
        // through SelectFolderActivity, where row 0 ("..") leads from sub up to root.
        pick(1);
        shadowOf(list).performItemClick(1);
        m.findViewById(R.id.conf_edit_path_crifav_btn).performClick();
        pick(-1);
        IntentForResult picker = shadowOf(m).getNextStartedActivityForResult();
        SelectFolderActivity sf = Robolectric.buildActivity(SelectFolderActivity.class, picker.intent).setup().get();
        shadowOf((ListView) sf.findViewById(R.id.sf_list)).performItemClick(0);
        sf.findViewById(R.id.sf_select_btn).performClick();
        // The picker's own result code and intent are handed back unchanged to the manager.
        shadowOf(m).receiveResult(picker.intent, shadowOf(sf).getResultCode(), shadowOf(sf).getResultIntent());
        c.pause();

        assertEquals(Arrays.asList("A2", "B"), favNames());
        for (String key : MainActivity.favouriteCriteria.keySet()) {
            FolderView v = new FolderView();
            assertNull(v.parseCompact(key));
            // Both favourites must now search the storage root, and the file holds two lines for
            // each.
            assertEquals(root.getAbsolutePath(), v.path);
        }
        assertEquals(4, Files.readAllLines(new File(m.getFilesDir(), "lightfe_fav_criteria.txt").toPath()).size());
    }

    /** serialize/parseCompact round trip, the older '*'-separated format, and format errors. */
    @Test
    public void serializeAndParse() {
        FolderView v = name("/x/y", 15, "abc");
        // Every field is set away from its default, so a field serialize or parseCompact skipped
        // would make the two strings differ.
        v.displayMode = 3; v.sortBy = 12; v.searchTargets = 2; v.searchInFoundFolders = false;
        v.nameNotEnabled = true; v.nameNotMatchMode = 16; v.nameNotValue = "q";
        v.timeEnabled = true; v.timeComparison = 1; v.timeUnit = 2; v.timeValue = 77;
        v.sizeEnabled = true; v.sizeComparison = 1; v.sizeValue = 123456789L;
        v.attributeEnabled = true; v.attributeNegated = 1; v.attributeKind = 2;
        v.hiddenEnabled = true; v.hiddenState = 1; v.restrictedEnabled = true; v.restrictedState = 1;
        FolderView w = new FolderView();
        assertNull(w.parseCompact(v.serialize()));
        assertEquals(v.serialize(), w.serialize());

        // Older format, 12 search fields: name mode 1 becomes 11, and "name not" gets a valid mode.
        w = new FolderView();
        // Older form: parts split by '*', search fields by '?', 12 of them; name mode 1 becomes
        // 11, "name not" gets 17, and re-serializing in the current form must round-trip.
        assertNull(w.parseCompact("0*1*0*/x*1?2?3?1?1?abc?1?2?5?1?0?2048"));
        assertEquals(11, w.nameMatchMode);
        assertEquals(17, w.nameNotMatchMode);
        FolderView x = new FolderView();
        assertNull(x.parseCompact(w.serialize()));
        assertEquals(w.serialize(), x.serialize());
        assertEquals("abc 2048", x.nameValue + " " + x.sizeValue);

        // Older format, 24 fields: "not" mode 0 becomes 14; parts 5 and 6 are showHidden and displayMode.
        w = new FolderView();
        // 24-field older form: name mode 12, "not" mode 14, and the trailing parts set showHidden
        // true and displayMode 5.
        assertNull(w.parseCompact("0*0*0*/x*1?0?1?0?1?2?ab?1?0?cd?0?0?1?3?0?0?9?1?0?1?0?0?1?1*1*5"));
        assertEquals("12 14 cd true 5", w.nameMatchMode + " " + w.nameNotMatchMode + " " + w.nameNotValue + " " + w.showHidden + " " + w.displayMode);
        // Three '*' parts fail with message 1; four parts with a three-field search part fail with
        // message 2 followed by " 3".
        assertEquals("Invalid view format 1.", new FolderView().parseCompact("0*1*2"));
        assertEquals("Invalid view format 2. 3", new FolderView().parseCompact("0*0*0*/x*1?2?3"));
    }

    /** At the default width the time and size comparison spinners show each choice whole. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void comparisonChoicesAreShownWhole() throws Exception {
        // NATIVE graphics lets text be measured; after selecting each choice and idling 100 ms,
        // the selected view's first line must have no ellipsized characters.
        SearchCriteriaActivity s = criteriaScreen(openCriteria(startMain()));
        for (int id : new int[]{R.id.search_time_type_spinner, R.id.search_size_spinner}) {
            Spinner spinner = s.findViewById(id);
            for (int i = 0; i < spinner.getCount(); i++) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                TextView t = (TextView) spinner.getSelectedView();
                assertEquals(t.getText().toString(), 0, t.getLayout().getEllipsisCount(0));
            }
        }
    }

    /** FolderView.validate: each message, first failed check only. */
    @Test
    public void validationMessages() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // One builder is reused; the exact matches show validate replaces its text on each failure
        // and empties it on success.
        StringBuilder w = new StringBuilder();
        String p = root.getAbsolutePath();
        // A missing path fails first, before the criteria are looked at.
        assertFalse(name(p + "/none", 11, "a").validate(context, w));
        assertEquals("The path does not exist!", w.toString());
        assertFalse(criteria(p, v -> {}).validate(context, w));
        assertEquals("You must use at least one search criteria!", w.toString());
        // With name on, an empty "name not" value is reported rather than the missing-criteria
        // message.
        assertFalse(criteria(p, v -> { v.nameEnabled = true; v.nameNotEnabled = true; v.nameNotValue = ""; }).validate(context, w));
        assertEquals("The value of the \"Name not\" criteria can not be empty!", w.toString());
        // A size criterion with searchTargets 1 is refused; with 2 the same view passes.
        FolderView v = criteria(p, x -> { x.sizeEnabled = true; x.searchTargets = 1; });
        assertFalse(v.validate(context, w));
        assertTrue(w.toString().startsWith("You have selected to search for folders only."));
        v.searchTargets = 2;
        assertTrue(v.validate(context, w));
        assertEquals(0, w.length());
    }
}
