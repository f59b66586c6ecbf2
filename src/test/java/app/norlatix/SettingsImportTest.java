/*
 * Drives the settings screen, the export and the import of MainActivity under Robolectric, and
 * checks their effect on the file list and on the static state in AppSettings, MainActivity and
 * ImportActivity. That static state outlives activities in the test JVM, so reset() clears it
 * before each test, and it is called again mid-test to act as a fresh process. start() builds
 * MainActivity and waits for its list, and idle() follows every action that reloads the list. An
 * import always runs as startImport then finishImport: menu item, first chooser item, an
 * ImportActivity built from the captured intent, and its result handed back to MainActivity.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (J22) and export / import of the configuration (J23). */
@RunWith(RobolectricTestRunner.class)
public class SettingsImportTest {
    /**
     * Root of the emulated external storage; files written here are the ones MainActivity lists
     * when it starts, as the first test shows.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    /**
     * Puts the static fields back to the values a new process would have, so only what was
     * persisted in preferences or files carries over between a test's steps.
     */
    @Before
    public void reset() {
        AppState.clear();
        // Another test sets this true, and that adds the my-folders lines to toSettingsText();
        // resetting it keeps the settings text of other tests comparable.
        MainActivity.listMyFoldersInSettings = false;
        ImportActivity.clearState();
        AppSettings.sorting = 0;
        AppSettings.inclHiddenObjects = true;
        AppSettings.showModTime = true;
    }

    /**
     * The list thread is joined before the looper is drained, so whatever it posts to the main
     * thread is already queued and gets run; in the other order the list could still show old
     * rows.
     */
    static void idle() throws InterruptedException {
        if (MainActivity.listThread != null)
            MainActivity.listThread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Reads the names in adapter order, so the assertions check the sort order as well as the
     * contents.
     */
    static List<String> rows(MainActivity a) {
        ListView list = a.findViewById(R.id.main_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((FileEntry) list.getAdapter().getItem(i)).name);
        return names;
    }

    /**
     * Writing and reading both use UTF-8, so a text round-trips byte for byte and can be compared
     * with assertEquals.
     */
    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void settingsChangeShowsInListAtOnceAndAfterRestart() throws Exception {
        write(new File(storage, "a.txt"), "aaaa");
        write(new File(storage, "b.txt"), "b");
        write(new File(storage, ".hidden"), "h");
        MainActivity a = start();
        // With the reset defaults (sorting 0, hidden objects included) the dot file comes first
        // and all three files are shown.
        assertEquals(Arrays.asList(".hidden", "a.txt", "b.txt"), rows(a));

        shadowOf(a).clickMenuItem(R.id.action_main_settings);
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(124, started.requestCode);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.prefs_fragment);
        // Expected summary of each preference under default settings; the my-folders list is
        // empty, so its summary is the empty string.
        String[][] summaries = {{"prefkey_max_folders_in_list", "200"}, {"prefkey_sorting", "Name, ascending"},
                {"prefkey_my_folders_action", "Search from /: skip my folders"}, {"prefkey_time_format", "yyyy-MM-dd HH:mm:ss"},
                {"prefkey_click_file_action", "Open in the internal viewer (text files and images)"},
                {"prefkey_folder_color", "Yellow"}, {"prefkey_file_color", "Green"}, {"prefkey_my_folders_list", ""}};
        // The preference key is the assertion message, so a failure names the preference.
        for (String[] p : summaries)
            assertEquals(p[0], p[1], String.valueOf(f.findPreference(p[0]).getSummary()));

        ((ListPreference) f.findPreference("prefkey_sorting")).setValue("3");
        ((CheckBoxPreference) f.findPreference("prefkey_incl_hidden")).setChecked(false);
        ((CheckBoxPreference) f.findPreference("prefkey_show_modtime")).setChecked(false);
        // The summary follows the new value at once, without leaving the screen.
        assertEquals("Name, descending", f.findPreference("prefkey_sorting").getSummary().toString());
        s.finish();
        // Even a canceled result makes MainActivity reload, and the reload applies the changed
        // settings: the hidden file is gone and sorting 3 reverses the order to b.txt, a.txt.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("b.txt", "a.txt"), rows(a));
        ListView list = a.findViewById(R.id.main_list);
        String details = ((FileEntry) list.getAdapter().getItem(0)).displayText.toString();
        // With modification times off, a row's text holds nothing of the yyyy-MM-dd date shape.
        assertFalse(details, details.matches("(?s).*\\d{4}-\\d\\d-\\d\\d.*"));

        // A new process starts with the field defaults and reads the stored settings.
        reset();
        // After reset() the fields are back at the defaults, so this order and the false flag can
        // only come from the stored preferences.
        MainActivity b = start();
        assertEquals(Arrays.asList("b.txt", "a.txt"), rows(b));
        assertFalse(AppSettings.showModTime);
    }

    /**
     * Opens the import screen for the folder shown in MainActivity, which is the one
     * ImportActivity.folderPath must hold; the started request must carry code 125.
     */
    private ImportActivity startImport(MainActivity a, File folder) throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_main_import);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(125, started.requestCode);
        assertEquals(folder.getPath(), ImportActivity.folderPath);
        return Robolectric.buildActivity(ImportActivity.class, started.intent).setup().get();
    }

    /**
     * Tapping Import sets result code 2 and finishes; passing that same code back to MainActivity
     * lets it show its summary dialog and reload before idle() returns.
     */
    private void finishImport(MainActivity a, ImportActivity imp) throws Exception {
        imp.findViewById(R.id.import_import_btn).performClick();
        assertEquals(2, shadowOf(imp).getResultCode());
        assertTrue(imp.isFinishing());
        shadowOf(a).receiveResult(imp.getIntent(), 2, null);
        idle();
    }

    @Test
    public void exportThenImportBringsBackTheExportAndKeepMerges() throws Exception {
        File folder = new File(storage, "cfg");
        assertTrue(folder.mkdir());
        MainActivity a = start();
        File files = a.getFilesDir();
        // Every value set from here to the snapshot below differs from the state set up later, so
        // the import has to restore each of them.
        AppSettings.setSorting(a, 5);
        AppSettings.setShowFileSize(a, false);
        MainActivity.favouriteFolders.put("/x", "X");
        MainActivity.saveFavouriteFolders(a, new StringBuilder());
        MainActivity.favouriteCriteria.put("a01*0*/x*", "C");
        MainActivity.saveFavouriteCriteria(a, new StringBuilder());
        write(new File(files, "lightfe_searchstrings.txt"), "abc\n.txt\n");
        write(new File(files, "lightfe_ws_w1.txt"), "a1000*0*/x*\n");
        // Settings text taken before export; the exported file and the imported settings are both
        // compared with it.
        String settings = AppSettings.toSettingsText();

        // Export writes into the folder currently open, so the folder is opened first.
        a.openFolder(folder.getPath());
        idle();
        shadowOf(a).clickMenuItem(R.id.action_main_export);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(settings, read(new File(folder, "lightfe_settings.txt")));
        // The other four files are copied from the files dir unchanged, so each is compared byte
        // for byte with its source.
        for (String n : new String[]{"lightfe_favourites.txt", "lightfe_fav_criteria.txt", "lightfe_searchstrings.txt", "lightfe_ws_w1.txt"})
            assertEquals(n, read(new File(files, n)), read(new File(folder, n)));

        // Another state, then import without keeping: exactly what was exported.
        AppSettings.setSorting(a, 1);
        AppSettings.setShowFileSize(a, true);
        MainActivity.favouriteFolders.clear();
        MainActivity.favouriteFolders.put("/y", "Y");
        MainActivity.favouriteCriteria.clear();
        MainActivity.savedNames.clear();
        MainActivity.savedNames.add("zz");
        assertTrue(new File(files, "lightfe_ws_w1.txt").delete());
        write(new File(files, "lightfe_ws_w2.txt"), "a1000*0*/y*\n");
        ImportActivity imp = startImport(a, folder);
        // The first five ids pick what to import, the last four ask to keep current entries; all
        // nine start enabled and checked because every exported file exists, and the loop unchecks
        // only the keep boxes (index 5 and up) so everything is replaced.
        int[] boxes = {R.id.import_settings_chk, R.id.import_fav_folders_chk, R.id.import_fav_criteria_chk,
                R.id.import_filename_search_chk, R.id.import_workspaces_chk, R.id.import_fav_folders_keep_chk,
                R.id.import_fav_criteria_keep_chk, R.id.import_filename_search_keep_chk, R.id.import_workspaces_keep_chk};
        for (int i = 0; i < boxes.length; i++) {
            CheckBox box = imp.findViewById(boxes[i]);
            assertTrue(box.isEnabled() && box.isChecked());
            if (i >= 5)
                box.setChecked(false);
        }
        finishImport(a, imp);
        // Without keeping, each part equals the exported state: favourites back to /x only, the
        // saved names back to the two exported ones.
        assertEquals(settings, AppSettings.toSettingsText());
        Map<String, String> favs = new LinkedHashMap<>();
        favs.put("/x", "X");
        assertEquals(favs, MainActivity.favouriteFolders);
        assertEquals("{a01*0*/x*=C}", MainActivity.favouriteCriteria.toString());
        assertEquals(Arrays.asList("abc", ".txt"), MainActivity.savedNames);
        assertTrue(new File(files, "lightfe_ws_w1.txt").exists());
        // Replacing workspaces removes w2, which was not exported, and brings back the deleted w1.
        assertFalse(new File(files, "lightfe_ws_w2.txt").exists());
        String log = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The summary dialog opens with one line per imported part, settings first.
        assertTrue(log, log.startsWith("Settings imported.\n1 favourite folders."));

        // Keep (flag 2): the current entries stay, also where a key is in both; the exported ones are added.
        MainActivity.favouriteFolders.put("/x", "old");
        MainActivity.favouriteFolders.put("/y", "Y");
        MainActivity.savedNames.add(0, "zz");
        write(new File(files, "lightfe_ws_w1.txt"), "a1000*0*/old*\n");
        write(new File(files, "lightfe_ws_w2.txt"), "a1000*0*/y*\n");
        finishImport(a, startImport(a, folder));
        // /x keeps its current name "old" although the exported file has "X", and /y, which was
        // not exported, stays.
        assertEquals("{/x=old, /y=Y}", MainActivity.favouriteFolders.toString());
        // Current names stay in front and the exported ones follow.
        assertEquals(Arrays.asList("zz", "abc", ".txt"), MainActivity.savedNames);
        assertEquals("a1000*0*/old*\n", read(new File(files, "lightfe_ws_w1.txt")));
        assertTrue(new File(files, "lightfe_ws_w2.txt").exists());
        // The merged favourites are written back in map order, one key line then one value line
        // each.
        assertEquals("/x\nold\n/y\nY\n", read(new File(files, "lightfe_favourites.txt")));
    }

    @Test
    public void settingsTextReadsBackToTheSameSettings() throws Exception {
        // Each setting gets a value away from its default, so a field left out of the text or its
        // parsing would break the round trip.
        MainActivity a = start();
        AppSettings.setShowPermissions(a, false);
        AppSettings.setShowFolderSize(a, true);
        AppSettings.setInclRestrictedObjects(a, false);
        AppSettings.setShowCreateSafLinkInfo(a, false);
        AppSettings.setMaxFoldersInList(a, 1234);
        AppSettings.setMyFoldersList(a, "/sdcard/one:/sdcard/two");
        AppSettings.setMyFoldersAction(a, 2);
        AppSettings.setSorting(a, 7);
        AppSettings.setBackKeyAsUp(a, false);
        AppSettings.setAppBackKeyAsUp(a, true);
        AppSettings.setClickFileAction(a, 3);
        AppSettings.setTimeFormat(a, 2);
        AppSettings.setColors(a, 1, 8);
        AppSettings.setMultiSelect(a, false);
        AppSettings.setDarkMode(a, true);
        AppSettings.setInternalMonospace(a, true);
        MainActivity.listMyFoldersInSettings = true;
        String text = AppSettings.toSettingsText();
        // With listMyFoldersInSettings true, the my-folders list is written one folder per line.
        assertTrue(text, text.contains("\n/sdcard/two\n"));
        File file = new File(a.getCacheDir(), "s.txt");
        write(file, text);

        // Clearing the stored preferences and loading again gives defaults, and the inequality
        // below proves the text really changed before the import.
        a.getSharedPreferences(a.getPackageName() + "_preferences", 0).edit().clear().commit();
        AppSettings.loadSettings(a);
        assertFalse(text.equals(AppSettings.toSettingsText()));
        // importFromFile returns an empty string on success and an error text otherwise.
        assertEquals("", AppSettings.importFromFile(a, file.getPath()));
        assertEquals(text, AppSettings.toSettingsText());
        // Colour index 1 set above comes back as Color.RED.
        assertEquals(Color.RED, AppSettings.folderColor);
        // Loading from preferences again gives the same text, so the import also stored what it
        // applied.
        AppSettings.loadSettings(a);
        assertEquals(text, AppSettings.toSettingsText());
    }

    @Test
    public void importFromFileSkipsValuesOutOfRangeAndReportsTheLineOfABadValue() throws Exception {
        MainActivity a = start();
        File file = new File(a.getCacheDir(), "s.txt");
        write(file, "sorting=9\nmaxFoldersInList=10000\n\nfileColorInd=9\ntimeFormat=1\nclickFileAction=x\nsorting=4\n");
        assertEquals("Line 6: For input string: \"x\"", AppSettings.importFromFile(a, file.getPath()));
        // Skipped values leave the fields as they were: sorting 0, 200 folders, white files.
        assertEquals(0, AppSettings.sorting);
        assertEquals(200, AppSettings.maxFoldersInList);
        assertEquals(Color.WHITE, AppSettings.fileColor);
        assertEquals(1, AppSettings.timeFormat);
        // Applying timeFormat also rebuilds dateFormat.
        assertEquals("dd.MM.yyyy HH:mm", AppSettings.dateFormat.toPattern());

        // Through the import screen the line is shown in the summary.
        File folder = new File(storage, "bad");
        assertTrue(folder.mkdir());
        write(new File(folder, "lightfe_settings.txt"), "showModTime=false\nsorting=?\n");
        a.openFolder(folder.getPath());
        idle();
        finishImport(a, startImport(a, folder));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The import screen prefixes the error with the part it came from and ends it with a
        // newline.
        assertEquals("Settings: Line 2: For input string: \"?\"\n", shadowOf(d).getMessage().toString());
        assertFalse(AppSettings.showModTime);
    }
}
