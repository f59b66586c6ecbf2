/*
 * Lets the user choose which configuration files to import from a folder and hands the choices
 * back through static fields. On creation it sets the result to canceled, then populateOptions
 * lists the folder and enables and pre-checks only the boxes whose files are present. The import
 * button encodes each choice as 0, 1 or 2, sets result code 2 and finishes, so the caller should
 * read the static fields only after that result. clearState resets them all.
 */
package app.norlatix;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ImportActivity extends AppCompatActivity {
    /**
     * Static, so the folder set before launch and the choices made here stay readable by other
     * code after this activity finishes.
     */
    static String folderPath = "";
    static StringBuilder log = new StringBuilder();
    /**
     * Each holds 0 when not chosen, 1 when chosen, and 2 when chosen with its keep box also
     * checked; settingsImport has no keep box, so it is only ever 0 or 1.
     */
    static int settingsImport = 0;
    static int favFoldersImport = 0;
    static int favCriteriaImport = 0;
    static int searchStringsImport = 0;
    static int workspacesImport = 0;

    CheckBox settingsChk;
    CheckBox favFoldersChk;
    CheckBox favCriteriaChk;
    CheckBox searchStringsChk;
    CheckBox workspacesChk;

    /**
     * A keep box counts only when the matching import box is also checked.
     */
    CheckBox favFoldersKeepChk;
    CheckBox favCriteriaKeepChk;
    CheckBox searchStringsKeepChk;
    CheckBox workspacesKeepChk;

    static void clearState() {
        folderPath = "";
        log.setLength(0);
        settingsImport = 0;
        favFoldersImport = 0;
        favCriteriaImport = 0;
        searchStringsImport = 0;
        workspacesImport = 0;
    }

    void populateOptions() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        TextView importInfoTV = findViewById(R.id.import_info_tv);

        sb.append("Importing settings and other configuration files from folder \n");
        int start = sb.length();
        sb.append(MainActivity.toReadablePath(folderPath));
        // Only the folder path is bolded, between the two plain sentences.
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), 0);
        sb.append("\nCheck the types of items you want to import.");

        importInfoTV.setText(sb);

        // Each fixed file name both enables and pre-checks its boxes, so a missing file leaves
        // them disabled and unchecked.
        List fileList = MainActivity.listFileNames(getApplicationContext(), folderPath);
        settingsChk.setEnabled(fileList.contains("lightfe_settings.txt"));
        settingsChk.setChecked(fileList.contains("lightfe_settings.txt"));
        favFoldersChk.setEnabled(fileList.contains("lightfe_favourites.txt"));
        favFoldersChk.setChecked(fileList.contains("lightfe_favourites.txt"));
        favFoldersKeepChk.setEnabled(fileList.contains("lightfe_favourites.txt"));
        favFoldersKeepChk.setChecked(fileList.contains("lightfe_favourites.txt"));
        favCriteriaChk.setEnabled(fileList.contains("lightfe_fav_criteria.txt"));
        favCriteriaChk.setChecked(fileList.contains("lightfe_fav_criteria.txt"));
        favCriteriaKeepChk.setEnabled(fileList.contains("lightfe_fav_criteria.txt"));
        favCriteriaKeepChk.setChecked(fileList.contains("lightfe_fav_criteria.txt"));
        searchStringsChk.setEnabled(fileList.contains("lightfe_searchstrings.txt"));
        searchStringsChk.setChecked(fileList.contains("lightfe_searchstrings.txt"));
        searchStringsKeepChk.setEnabled(fileList.contains("lightfe_searchstrings.txt"));
        searchStringsKeepChk.setChecked(fileList.contains("lightfe_searchstrings.txt"));
        // Workspaces have no fixed file name. Their boxes start disabled and become available if
        // any file matches lightfe_ws_*.txt, and the loop stops at the first match.
        workspacesChk.setEnabled(false);
        workspacesChk.setChecked(false);
        workspacesKeepChk.setEnabled(false);
        workspacesKeepChk.setChecked(false);

        for (Object fileNameObject : fileList) {
            String fileName = (String) fileNameObject;
            if (fileName.startsWith("lightfe_ws_") && fileName.endsWith(".txt")) {
                workspacesChk.setEnabled(true);
                workspacesChk.setChecked(true);
                workspacesKeepChk.setEnabled(true);
                workspacesKeepChk.setChecked(true);
                break;
            }
        }
    }

    /**
     * Only the import button id acts here; all static fields are written before finish, so they
     * hold the final choices.
     */
    public void onButtonClick_import(View view) {
        int viewID = view.getId();
        if (viewID == R.id.import_import_btn) {
            settingsImport = settingsChk.isChecked() ? 1 : 0;
            favFoldersImport = favFoldersChk.isChecked() ? 1 : 0;
            favCriteriaImport = favCriteriaChk.isChecked() ? 1 : 0;
            searchStringsImport = searchStringsChk.isChecked() ? 1 : 0;
            workspacesImport = workspacesChk.isChecked() ? 1 : 0;
            // Example: favourites checked with keep checked gives 2, while favourites unchecked
            // with keep checked stays 0.
            favFoldersImport = favFoldersImport == 1 && favFoldersKeepChk.isChecked() ? 2 : favFoldersImport;
            favCriteriaImport = favCriteriaImport == 1 && favCriteriaKeepChk.isChecked() ? 2 : favCriteriaImport;
            searchStringsImport = searchStringsImport == 1 && searchStringsKeepChk.isChecked() ? 2 : searchStringsImport;
            workspacesImport = workspacesImport == 1 && workspacesKeepChk.isChecked() ? 2 : workspacesImport;
            // Result code 2 marks a confirmed import; any other way out leaves the RESULT_CANCELED
            // set in onCreate.
            setResult(2);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        settingsChk = findViewById(R.id.import_settings_chk);
        favFoldersChk = findViewById(R.id.import_fav_folders_chk);
        favCriteriaChk = findViewById(R.id.import_fav_criteria_chk);
        searchStringsChk = findViewById(R.id.import_filename_search_chk);
        workspacesChk = findViewById(R.id.import_workspaces_chk);

        favFoldersKeepChk = findViewById(R.id.import_fav_folders_keep_chk);
        favCriteriaKeepChk = findViewById(R.id.import_fav_criteria_keep_chk);
        searchStringsKeepChk = findViewById(R.id.import_filename_search_keep_chk);
        workspacesKeepChk = findViewById(R.id.import_workspaces_keep_chk);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Set before the options are filled, so leaving through Up or back reports a cancellation.
        setResult(RESULT_CANCELED);
        populateOptions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.import_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_import_help) {
            MainActivity.showHelp("exportsettings", ImportActivity.this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
