/*
 * Tests favourite folders through the screens that edit them, and the folder picker.
 * MainActivity.favouriteFolders, a map from path to name that keeps insertion order, is the shared
 * state. MainActivity's favourites dialog adds to it and jumps to its folders, while
 * GenMgr1Activity and FavMgrActivity edit it and must write their changes back when paused.
 * Helpers drive dialogs, RecyclerView row menus and drags through Robolectric shadows, letting
 * MainActivity.listThread finish and the main looper run before each check. The picker tests cover
 * browsing, the excluded path, SAF links under an unlistable folder and the result extras.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.norlatix.stubs.LocalDocumentsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourite folders (MainActivity, GenMgr1Activity, FavMgrActivity) and the folder picker. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private File storage;

    /**
     * Besides AppState, the static listType, forceSave and FavEntry.selected are reset so each
     * test starts from the same values; the first test later expects listType to be 1.
     */
    @Before
    public void setUp() {
        AppState.clear();
        GenMgr1Activity.listType = 0;
        GenMgr1Activity.forceSave = false;
        FavEntry.selected = -1;
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * Joining the listing thread first means the folder list is built before the main looper runs
     * what that thread posted; otherwise idle() could run before the results exist.
     */
    private static void idle() throws InterruptedException {
        if (MainActivity.listThread != null)
            MainActivity.listThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File folder(String name) {
        File f = new File(storage, name);
        // mkdirs() returns false when the folder already exists, so an existing directory is
        // accepted too; genMgrDeleteAllAsksOnlyForTwoOrMore relies on this when it asks for X and
        // Y a second time.
        assertTrue(f.mkdirs() || f.isDirectory());
        return f;
    }

    private static MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickItem(int which) throws Exception {
        shadowOf(dialog()).clickOnItem(which);
        idle();
    }

    /** Types text (when given) into the latest dialog's field and presses OK. */
    private static void ok(String text) throws Exception {
        // null leaves the dialog untouched, for confirmation dialogs that have no text field.
        if (text != null)
            ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> keys() {
        return new ArrayList<>(MainActivity.favouriteFolders.keySet());
    }

    /** "Manage favourites", the last item of MainActivity's favourites dialog. */
    private static ActivityController<GenMgr1Activity> manage(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_main_favourites);
        // Item 0 of the favourites dialog adds the current folder, items 1 to size are the
        // favourites and size + 1 manages them; with three favourites "Fav 1" is item 2 and the
        // manage item is 4.
        clickItem(MainActivity.favouriteFolders.size() + 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GenMgr1Activity.class.getName(), intent.getComponent().getClassName());
        ActivityController<GenMgr1Activity> c = Robolectric.buildActivity(GenMgr1Activity.class, intent).setup();
        idle();
        return c;
    }

    private static RecyclerView rows(GenMgr1Activity g) {
        return g.findViewById(R.id.gen_mgr1_list);
    }

    private static View row(GenMgr1Activity g, int pos) {
        return rows(g).findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Opens a row's menu by its handle and clicks the popup item with that title. */
    private static void rowMenu(GenMgr1Activity g, int pos, String title) throws Exception {
        row(g, pos).findViewById(R.id.gen_mgr1_menu_handle).performClick();
        idle();
        // The popup menu is reached through the latest PopupWindow; its content view is unwrapped
        // child by child until the ListView holding the items is found.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        while (!(popup instanceof ListView))
            popup = ((ViewGroup) popup).getChildAt(0);
        ListView menu = (ListView) popup;
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(title))
                menu.performItemClick(null, i, i);
        idle();
    }

    /** Touches a row's move handle and drags the row by rows (negative: up) through ItemTouchHelper. */
    private static void drag(GenMgr1Activity g, int pos, int by) throws Exception {
        RecyclerView rv = rows(g);
        View row = row(g, pos), handle = row.findViewById(R.id.gen_mgr1_move_handle);
        // The touch starts at the horizontal middle of the move handle and the vertical middle of
        // the row.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // The end overshoots by a quarter row in the drag direction: with by = -2 and a 100 px
        // row, end = y - 225. signum returns a float here, so the quarter is not lost to integer
        // division.
        float end = y + (by + Math.signum(by) / 4) * row.getHeight();
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // 21 move events 16 ms apart, then the up event at 400 ms, make the gesture a steady drag
        // rather than a jump.
        for (int step = 0; step <= 20; step++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(0, step * 16, MotionEvent.ACTION_MOVE, x, y + (end - y) * step / 20, 0));
            // Frame by frame: at the edge ItemTouchHelper scrolls on every frame until the touch ends.
            for (int frame = 0; frame < 3; frame++)
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_UP, x, end, 0));
        idle();
    }

    /**
     * Builds the intent the picker reads: a title, a folder it must refuse, the folder to start in
     * and a string it hands back with the result.
     */
    private static Intent pickIntent(String exclude, String current, String info) {
        return new Intent(RuntimeEnvironment.getApplication(), SelectFolderActivity.class)
                .putExtra("SELECT_FOLDER_ACTIVITY_TITLE", "Pick target")
                .putExtra("SELECT_FOLDER_ACTIVITY_EXCLUDE_PATH", exclude)
                .putExtra("SELECT_FOLDER_ACTIVITY_CURRENT_PATH", current)
                .putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO", info);
    }

    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(lv.getAdapter().getItem(i).toString());
        return out;
    }

    private static void enter(Activity picker, String name) {
        ListView lv = picker.findViewById(R.id.sf_list);
        // Clicks the row shown under that name, such as ".." to go up one level.
        shadowOf(lv).performItemClick(names(lv).indexOf(name));
    }

    // Jobs -------------------------------------------------------------------------------------

    @Test
    public void mainAddsGoesToAndManagesFavourites() throws Exception {
        File[] dirs = {folder("Alpha"), folder("Beta"), folder("Gamma")};
        MainActivity main = startMain();
        for (int i = 0; i < 3; i++) {
            main.openFolder(dirs[i].getPath());
            idle();
            shadowOf(main).clickMenuItem(R.id.action_main_favourites);
            clickItem(0);
            // Adding proposes the folder's own name in the text field; the entered name replaces
            // it.
            assertEquals(dirs[i].getName(), ((EditText) shadowOf(dialog()).getView()).getText().toString());
            ok("Fav " + i);
        }
        // Keys keep the order in which the favourites were added.
        assertEquals(Arrays.asList(dirs[0].getPath(), dirs[1].getPath(), dirs[2].getPath()), keys());
        assertEquals("[Fav 0, Fav 1, Fav 2]", MainActivity.favouriteFolders.values().toString());

        // Going back to storage first makes the jump below a visible change of the current path.
        main.openFolder(storage.getPath());
        idle();
        shadowOf(main).clickMenuItem(R.id.action_main_favourites);
        // Each favourite item shows its name, then its path on a second line.
        assertEquals("Fav 1\n" + dirs[1].getPath(), shadowOf(dialog()).getItems()[2].toString());
        clickItem(2);
        assertEquals(dirs[1].getPath(), text(main.getWindow().getDecorView(), R.id.main_path));

        // Managing favourites opens GenMgr1Activity with listType 1 and one row per favourite,
        // showing its name and a path line with the availability status.
        GenMgr1Activity g = manage(main).get();
        assertEquals(1, GenMgr1Activity.listType);
        assertEquals(3, rows(g).getAdapter().getItemCount());
        assertEquals("Fav 2", text(row(g, 2), R.id.gen_mgr1_str1));
        assertEquals(dirs[2].getPath() + "\nStatus: Available", text(row(g, 2), R.id.gen_mgr1_str2));
    }

    @Test
    public void genMgrEditsAreSavedOnPauseAndKeptAfterRestart() throws Exception {
        File a = folder("A"), b = folder("B"), c = folder("C");
        for (File f : new File[]{a, b, c})
            MainActivity.favouriteFolders.put(f.getPath(), f.getName() + " fav");
        // Saving before MainActivity starts puts the list in storage too, so the later restart can
        // load it back.
        MainActivity.saveFavouriteFolders(RuntimeEnvironment.getApplication(), new StringBuilder());
        MainActivity main = startMain();
        ActivityController<GenMgr1Activity> gc = manage(main);
        GenMgr1Activity g = gc.get();

        rowMenu(g, 0, "Rename");
        ok("Renamed A");
        // Dragging row 2 up by two turns Renamed A, B, C into C, Renamed A, B; the Delete below
        // then removes B.
        drag(g, 2, -2);
        assertEquals("C fav", text(row(g, 0), R.id.gen_mgr1_str1));
        rowMenu(g, 2, "Delete");
        // Pausing is what writes the edited list back into MainActivity.favouriteFolders.
        gc.pause();
        assertEquals(Arrays.asList(c.getPath(), a.getPath()), keys());
        // A reorder alone is saved too.
        gc.resume();
        idle();
        // Moving row 1 up turns C, Renamed A into Renamed A, C.
        drag(g, 1, -1);
        gc.pause().stop().destroy();

        // Restart the app with C's folder gone.
        assertTrue(c.delete());
        // With AppState cleared, the favourites can come back only from what the destroyed manager
        // saved; the order A, C shows the last drag was kept.
        AppState.clear();
        main = startMain();
        assertEquals(Arrays.asList(a.getPath(), c.getPath()), keys());
        assertEquals("[Renamed A, C fav]", MainActivity.favouriteFolders.values().toString());
        shadowOf(main).clickMenuItem(R.id.action_main_favourites);
        // Item 1 is the first favourite, now A.
        clickItem(1);
        assertEquals(a.getPath(), text(main.getWindow().getDecorView(), R.id.main_path));
        g = manage(main).get();
        // C's folder was deleted, so its favourite stays in the list but is shown as not
        // available.
        assertEquals(c.getPath() + "\nStatus: Not available", text(row(g, 1), R.id.gen_mgr1_str2));
    }

    @Test
    public void genMgrDeleteAllAsksOnlyForTwoOrMore() throws Exception {
        MainActivity main = startMain();
        MainActivity.favouriteFolders.put(folder("X").getPath(), "X");
        MainActivity.favouriteFolders.put(folder("Y").getPath(), "Y");
        ActivityController<GenMgr1Activity> gc = manage(main);
        GenMgr1Activity g = gc.get();
        shadowOf(g).clickMenuItem(R.id.action_gen_mgr1_delete_all);
        idle();
        // With two favourites delete all asks first, and the negative button leaves both rows.
        assertEquals("All 2 items in favourites list will be deleted.", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, rows(g).getAdapter().getItemCount());
        rowMenu(g, 1, "Delete");
        // Resetting the shadow lets the null check below show that no dialog came up for the
        // single remaining row, which the pause then proves deleted.
        ShadowAlertDialog.reset();
        shadowOf(g).clickMenuItem(R.id.action_gen_mgr1_delete_all);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        gc.pause();
        assertTrue(MainActivity.favouriteFolders.isEmpty());

        // folder() accepts X and Y, which already exist from the first round.
        MainActivity.favouriteFolders.put(folder("X").getPath(), "X");
        MainActivity.favouriteFolders.put(folder("Y").getPath(), "Y");
        gc = manage(main);
        shadowOf(gc.get()).clickMenuItem(R.id.action_gen_mgr1_delete_all);
        idle();
        // Confirms the delete-all dialog with its positive button; null because it has no text
        // field.
        ok(null);
        gc.pause();
        assertTrue(MainActivity.favouriteFolders.isEmpty());
    }

    @Test
    public void favMgrEditsShowInGenMgr() throws Exception {
        File a = folder("A"), b = folder("B"), c = folder("C"), sub = folder("Other/Sub");
        MainActivity main = startMain();
        for (File f : new File[]{a, b, c})
            MainActivity.favouriteFolders.put(f.getPath(), f.getName());
        // FavMgrActivity edits the same favourites through a selected list row and buttons that
        // act on it.
        ActivityController<FavMgrActivity> fc = Robolectric.buildActivity(FavMgrActivity.class).setup();
        FavMgrActivity f = fc.get();
        idle();
        ListView lv = f.findViewById(R.id.conf_fav_list);

        shadowOf(lv).performItemClick(0);
        f.findViewById(R.id.conf_rename_fav_btn).performClick();
        ok("First");
        f.findViewById(R.id.conf_move_fav_down_btn).performClick();   // B, First, C
        f.findViewById(R.id.conf_move_fav_down_btn).performClick();   // B, C, First
        // With the selected entry at the bottom, move down is disabled.
        assertFalse(f.findViewById(R.id.conf_move_fav_down_btn).isEnabled());
        shadowOf(lv).performItemClick(0);
        f.findViewById(R.id.conf_delete_fav_btn).performClick();      // C, First
        shadowOf(lv).performItemClick(1);
        f.findViewById(R.id.conf_move_fav_up_btn).performClick();     // First, C
        // First's path: "Other folder..." opens the picker at A, the user goes to Other/Sub.
        f.findViewById(R.id.conf_edit_path_fav_btn).performClick();
        // The last choice opens the picker, which starts in A, the selected favourite's current
        // path.
        clickItem(shadowOf(dialog()).getItems().length - 1);
        Intent pick = shadowOf(f).getNextStartedActivityForResult().intent;
        assertEquals(a.getPath(), pick.getStringExtra("SELECT_FOLDER_ACTIVITY_CURRENT_PATH"));
        Activity picker = Robolectric.buildActivity(SelectFolderActivity.class, pick).setup().get();
        // From A, ".." goes up to storage, then down into Other and Sub.
        for (String name : new String[]{"..", "Other", "Sub"})
            enter(picker, name);
        picker.findViewById(R.id.sf_select_btn).performClick();
        shadowOf(f).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals(sub.getPath() + "\nStatus: Available", text(lv.getChildAt(0), R.id.conf_list_item_fav_contents));
        // C's path: "Storage" from the folder choices.
        shadowOf(lv).performItemClick(1);
        f.findViewById(R.id.conf_edit_path_fav_btn).performClick();
        // Choice 1 sets the storage folder, which the keys below show by its absolute path.
        clickItem(1);
        // Pausing writes the list back, and GenMgr1Activity then shows it in the same order.
        fc.pause();

        assertEquals(Arrays.asList(sub.getPath(), storage.getAbsolutePath()), keys());
        GenMgr1Activity g = manage(main).get();
        assertEquals("First", text(row(g, 0), R.id.gen_mgr1_str1));
        assertEquals("C", text(row(g, 1), R.id.gen_mgr1_str1));
    }

    @Test
    public void pickerBrowsesAndReturnsFolderWithExtraInfo() throws Exception {
        File docs = folder("Docs");
        folder("Docs/Work");
        folder("Music");
        // Empty exclude and current paths start the picker in storage, and "7" must come back
        // unchanged as the extra info.
        SelectFolderActivity p = Robolectric.buildActivity(SelectFolderActivity.class, pickIntent("", "", "7")).setup().get();
        assertEquals("Pick target", p.getSupportActionBar().getTitle().toString());
        assertEquals(storage.getAbsolutePath(), text(p.getWindow().getDecorView(), R.id.sf_path));
        // ".." comes first, then the sub folders; Docs/Work is not listed until Docs is entered.
        assertEquals(Arrays.asList("..", "Docs", "Music"), names(p.findViewById(R.id.sf_list)));
        enter(p, "Docs");
        enter(p, "Work");
        assertEquals(new File(docs, "Work").getPath(), text(p.getWindow().getDecorView(), R.id.sf_path));
        // The action bar's home button goes up one folder rather than leaving the picker.
        shadowOf(p).clickMenuItem(android.R.id.home);
        assertEquals(docs.getPath(), text(p.getWindow().getDecorView(), R.id.sf_path));
        p.findViewById(R.id.sf_select_btn).performClick();
        // Select finishes with RESULT_OK and the current folder as SELECT_FOLDER_ACTIVITY_PATH.
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals(docs.getPath(), shadowOf(p).getResultIntent().getStringExtra("SELECT_FOLDER_ACTIVITY_PATH"));
        assertEquals("7", shadowOf(p).getResultIntent().getStringExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO"));
    }

    @Test
    public void pickerGoesDownTheWayToASafLinkThroughAFolderItCanNotList() throws Exception {
        // The start folder comes from BrowseTest.unlistable; the SAF link registered under it
        // gives "docs" as the only entry besides "..".
        String way = BrowseTest.unlistable(folder("locked")).getPath();
        MainActivity.safLinks.add(new FavoriteItem(way + "/docs", "content://a/tree/b"));
        SelectFolderActivity p = Robolectric.buildActivity(SelectFolderActivity.class, pickIntent("", way, null)).setup().get();
        assertEquals(Arrays.asList("..", "docs"), names(p.findViewById(R.id.sf_list)));
        enter(p, "docs");
        p.findViewById(R.id.sf_select_btn).performClick();
        // The chosen path is the link's file path, not its content URI.
        assertEquals(way + "/docs", shadowOf(p).getResultIntent().getStringExtra("SELECT_FOLDER_ACTIVITY_PATH"));
    }

    // Rules ------------------------------------------------------------------------------------

    @Test
    public void pickerRefusesOnlyTheExcludedFolder() throws Exception {
        File docs = folder("Docs");
        // The excluded folder is also the start folder, so the first Select must be refused with a
        // toast while the picker stays open.
        SelectFolderActivity p = Robolectric.buildActivity(SelectFolderActivity.class,
                pickIntent(docs.getPath(), docs.getPath(), null)).setup().get();
        p.findViewById(R.id.sf_select_btn).performClick();
        assertEquals("This folder cannot be selected", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        // One level up is storage, which is not excluded, so Select now finishes with it.
        enter(p, "..");
        p.findViewById(R.id.sf_select_btn).performClick();
        assertTrue(p.isFinishing());
        assertEquals(storage.getAbsolutePath(), shadowOf(p).getResultIntent().getStringExtra("SELECT_FOLDER_ACTIVITY_PATH"));
    }

    @Test
    public void safFavouriteIsDescribedByItsReadablePath() throws Exception {
        folder("Docs");
        // A tree URI on the test documents provider registered at storage, pointing at document
        // "primary:Docs".
        String saf = DocumentsContract.buildDocumentUriUsingTree(LocalDocumentsProvider.register(storage), "primary:Docs").toString();
        startMain();
        // describePath must show the readable folder with " (SAF)" appended, followed by the same
        // status line as plain paths.
        assertEquals(storage.getPath() + "/Docs (SAF)\nStatus: Available", MainActivity.describePath(saf));
    }
}
