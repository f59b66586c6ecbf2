/*
 * Robolectric tests for workspaces. A workspace is saved as a file named lightfe_ws_<name>.txt in
 * the app's files folder, holding one serialized FolderView per line. Opening it either replaces
 * MainActivity.views or appends to them. WorkspaceActivity lists the saved names and offers rename
 * and delete from each row's menu. The helpers imitate the user's clicks: openWorkspaces starts
 * the list screen, pick chooses a row, and itemMenu runs a row action. pick hands the list
 * screen's result back to MainActivity through the intent that openWorkspaces kept in started.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.norlatix.SettingsImportTest.idle;
import static app.norlatix.SettingsImportTest.read;
import static app.norlatix.SettingsImportTest.rows;
import static app.norlatix.SettingsImportTest.start;
import static app.norlatix.SettingsImportTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Workspaces (J24): save the views under a name, open them again, rename and delete. */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Set by openWorkspaces and reused by pick and by the save step. Each pick therefore needs an
     * openWorkspaces call before it.
     */
    private ShadowActivity.IntentForResult started;

    /**
     * AppState, keepCurrentViews and MainActivity.views are static, so they would otherwise carry
     * over from one test to the next.
     */
    @Before
    public void reset() {
        AppState.clear();
        WorkspaceActivity.keepCurrentViews = false;
    }

    /**
     * Views are compared through their serialized text, in list order. This is the same text the
     * workspace file stores.
     */
    private static List<String> serializedViews() {
        List<String> list = new ArrayList<>();
        for (FolderView v : MainActivity.views)
            list.add(v.serialize());
        return list;
    }

    /**
     * The menu item must start WorkspaceActivity for a result with request code 122. setup then
     * runs that activity through create, start and resume with the same intent.
     */
    private WorkspaceActivity openWorkspaces(MainActivity a) {
        shadowOf(a).clickMenuItem(R.id.action_main_workspaces);
        started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(122, started.requestCode);
        return Robolectric.buildActivity(WorkspaceActivity.class, started.intent).setup().get();
    }

    private static ListView list(WorkspaceActivity w) {
        ListView lv = w.findViewById(R.id.ws_list);
        // Without populateItems the shadow ListView builds no child rows, so getChildCount would
        // be 0 and getChildAt would give null.
        shadowOf(lv).populateItems();
        return lv;
    }

    private static List<String> names(WorkspaceActivity w) {
        ListView lv = list(w);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++)
            names.add(((TextView) lv.getChildAt(i).findViewById(R.id.ws_list_item_info1)).getText().toString());
        return names;
    }

    private void pick(MainActivity a, WorkspaceActivity w, int row) throws Exception {
        // A row click must finish WorkspaceActivity. Its result code then goes back to
        // MainActivity, and idle runs the work MainActivity posts in answer.
        shadowOf(list(w)).performItemClick(row);
        assertTrue(w.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(w).getResultCode(), null);
        idle();
    }

    @Test
    public void savedWorkspaceOpensTheSameViewsOrAddsThem() throws Exception {
        File d1 = new File(storage, "d1"), d2 = new File(storage, "d2");
        assertTrue(d1.mkdir() && d2.mkdir());
        write(new File(d1, "one.txt"), "1");
        MainActivity a = start();
        a.openFolder(d1.getPath());
        idle();
        // The views dialog's item 1 adds a second view, since views.get(1) exists below. The d2
        // folder then opens in that view.
        shadowOf(a).clickMenuItem(R.id.action_main_views);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        a.openFolder(d2.getPath());
        idle();
        // Three views are saved: d1, d2 with displayMode 4, and a name-filtered view of d1 with
        // displayMode 3. The odd modes check that the settings survive the round trip.
        MainActivity.views.get(1).displayMode = 4;
        FolderView search = new FolderView(d1.getPath(), false);
        search.nameEnabled = true;
        search.nameValue = "one";
        search.displayMode = 3;
        MainActivity.views.add(search);
        List<String> saved = serializedViews();

        WorkspaceActivity w = openWorkspaces(a);
        assertTrue(WorkspaceActivity.editable);
        w.findViewById(R.id.ws_save_btn).performClick();
        // Pressing save only finishes with RESULT_OK. MainActivity then asks for the name in a
        // dialog with an EditText.
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("two dirs");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The file holds each serialized view followed by a newline, the last one included.
        assertEquals(String.join("\n", saved) + "\n", read(new File(a.getFilesDir(), "lightfe_ws_two dirs.txt")));

        shadowOf(a).clickMenuItem(R.id.action_main_close_view);
        a.openFolder(storage.getPath());
        idle();
        assertEquals(2, MainActivity.views.size());

        w = openWorkspaces(a);
        assertEquals(Arrays.asList("two dirs"), names(w));
        pick(a, w, 0);
        assertEquals(saved, serializedViews());
        assertEquals(0, MainActivity.currentView);
        assertEquals(Arrays.asList("one.txt"), rows(a));

        w = openWorkspaces(a);
        ((CheckBox) w.findViewById(R.id.ws_keep_current_views)).setChecked(true);
        pick(a, w, 0);
        // With the box checked, the 3 current views are kept and the 3 saved ones are appended (3
        // + 3 = 6). The current view moves to index 3, the first appended view.
        assertEquals(6, MainActivity.views.size());
        assertEquals(3, MainActivity.currentView);
        assertEquals(saved, serializedViews().subList(3, 6));
    }

    /**
     * Runs a row's popup action. When newName is given, it is typed into the dialog and confirmed.
     * Returns "" when the latest dialog is still d, meaning no error dialog followed; otherwise it
     * returns the message of the newer dialog.
     */
    private static String itemMenu(WorkspaceActivity w, int row, int action, String newName) throws Exception {
        list(w).getChildAt(row).findViewById(R.id.ws_list_item_menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (newName != null) {
            ((EditText) shadowOf(d).getView()).setText(newName);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        return error == d ? "" : shadowOf(error).getMessage().toString();
    }

    @Test
    public void workspacesAreRenamedAndDeletedFromTheirMenu() throws Exception {
        MainActivity a = start();
        File files = a.getFilesDir();
        a.saveWorkspace("beta");
        a.saveWorkspace("Alpha");
        WorkspaceActivity w = openWorkspaces(a);
        // The workspaces are saved as beta then Alpha but listed with Alpha first, so the list is
        // sorted rather than kept in save order.
        assertEquals(Arrays.asList("Alpha", "beta"), names(w));

        // Row 0 is Alpha. Renaming it to an existing name or to a name containing '/' is refused
        // with a message. " gamma " is trimmed, and the file is renamed to lightfe_ws_gamma.txt.
        assertEquals("Workspace name \"beta\" already occupied.", itemMenu(w, 0, R.id.action_ws_rename, "beta"));
        assertEquals("The name can not contain the character '/'.", itemMenu(w, 0, R.id.action_ws_rename, "a/b"));
        assertEquals("", itemMenu(w, 0, R.id.action_ws_rename, " gamma "));
        assertEquals(Arrays.asList("beta", "gamma"), names(w));
        assertTrue(new File(files, "lightfe_ws_gamma.txt").exists());
        assertFalse(new File(files, "lightfe_ws_Alpha.txt").exists());

        // The file went away while the list was shown: the rename fails and says so.
        assertTrue(new File(files, "lightfe_ws_beta.txt").delete());
        // Row 0 is now beta. The failed rename also reloads the list, which drops beta because its
        // file is gone.
        assertEquals("Failed renaming workspace from \"beta\" to \"delta\".", itemMenu(w, 0, R.id.action_ws_rename, "delta"));
        assertEquals(Arrays.asList("gamma"), names(w));

        // Delete needs no name, so no dialog is confirmed, and "" shows that no error was
        // reported.
        assertEquals("", itemMenu(w, 0, R.id.action_ws_delete, null));
        assertEquals(new ArrayList<String>(), names(w));
        assertFalse(new File(files, "lightfe_ws_gamma.txt").exists());
    }

    @Test
    public void validateNameRefusesEmptyNamesAndFileNameCharacters() {
        StringBuilder reason = new StringBuilder();
        // Surrounding spaces are allowed, and reason stays untouched when the name is accepted.
        assertTrue(MainActivity.validateName(" my work 2 ", reason));
        assertEquals("", reason.toString());
        String[][] refused = {{"  ", "The name can not be empty."}, {"a:b", "The name can not contain the character ':'."},
                {"a\tb", "The name can not contain the character '?'."}};
        for (String[] r : refused) {
            reason.setLength(0);
            assertFalse(r[0], MainActivity.validateName(r[0], reason));
            assertEquals(r[1], reason.toString());
        }
    }

    @Test
    public void workspaceFileLeavesOutUnreadableLinesAndRefusesOneWithoutViews() throws Exception {
        MainActivity a = start();
        List<String> saved = serializedViews();
        MainActivity.views.add(new FolderView(a.getFilesDir().getPath(), true));
        // "a1" cannot be read as a view and is skipped, so only the one good line is loaded.
        write(new File(a.getFilesDir(), "lightfe_ws_bad.txt"), "a1\n" + saved.get(0) + "\n");
        a.openWorkspace("bad", false);
        assertEquals(saved, serializedViews());
        write(new File(a.getFilesDir(), "lightfe_ws_bad.txt"), "a1\n");
        a.openWorkspace("bad", false);
        assertEquals("The workspace holds no views: bad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A file with no readable view gives an error dialog and leaves the current views as they
        // were.
        assertEquals(saved, serializedViews());
    }
}
