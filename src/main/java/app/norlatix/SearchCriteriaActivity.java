/*
 * Lets the user edit a set of file search criteria, kept in a FolderView that onCreate fills by
 * parsing the static savedCriteria string. updateViewsFromCriteria copies the criteria into the
 * controls, and the listeners, buttons and dialogs set the dirty flag when the user changes
 * something. readUiIntoCriteria runs on back, pause, Up, search and add-favourite; when dirty, it
 * copies the controls back into the FolderView, sets the static criteriaChanged flag and
 * reserializes the criteria into savedCriteria. Search validates the criteria and finishes with
 * RESULT_OK, while every other way out leaves the RESULT_CANCELED set in onCreate. Favourites live
 * in MainActivity.favouriteCriteria, which maps serialized criteria to a user-given name.
 */
package app.norlatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
   The search criteria are kept in a FolderView object while this Activity is shown,
   and serialized into savedCriteria so they survive between uses of this Activity.
 */

public class SearchCriteriaActivity extends AppCompatActivity
{

    /*
       Variables
     */

    public static String savedCriteria = "";
    /**
     * Set to true by readUiIntoCriteria whenever changed controls are written back. Nothing in
     * this class sets it back to false, so the code that reads it must clear it.
     */
    public static boolean criteriaChanged = false;
    /**
     * Spinner positions 0 to 7 in both name spinners map to stored match modes 10 to 17. The same
     * offset is subtracted when showing a mode and added back when reading it.
     */
    private final int nameMatchModeOffset = 10; // Used for Name Match Mode

    // Controls
    private TextView folderValue;
    private CheckBox includeSubfoldersChk;
    private Spinner filesOrFoldersSpinner;
    private CheckBox searchWithinFoundFoldersChk;
    private Spinner sortingSpinner;
    private CheckBox useName1Chk;
    private Spinner name1Spinner;
    private EditText name1Value;
    private CheckBox useName2Chk;
    private Spinner name2Spinner;
    private EditText name2Value;
    private CheckBox useTimeChk;
    /**
     * timeTypeSpinner picks the comparison (stored as timeComparison) and timeSpinner picks the
     * unit (stored as timeUnit).
     */
    private Spinner timeTypeSpinner, timeSpinner;
    private EditText timeValue;
    private CheckBox useSizeChk;
    private Spinner sizeSpinner;
    private EditText sizeValue;
    private CheckBox usePermissionChk;
    /**
     * permissionTypeSpinner's position is stored as attributeNegated (0 "Item is", 1 "Item is
     * not"), and permissionValueSpinner's as attributeKind (0 readable, 1 writable, 2 executable).
     */
    private Spinner permissionTypeSpinner, permissionValueSpinner;
    private CheckBox useHiddenChk;
    private Spinner hiddenSpinner;
    private CheckBox useRestrictedChk;
    private Spinner restrictedSpinner;

    /**
     * Set by the listeners, buttons and dialog handlers, and cleared at the end of onCreate and
     * after each save. It decides whether readUiIntoCriteria writes anything.
     */
    private boolean dirty = false; // To track if any criteria changed

    // Class to hold temporary copy of Folder View properties
    private FolderView criteria = new FolderView();

    /*
       Virtual Methods: onActivityResult
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 105 is the request code that openFolderPicker passes, so only the folder picker's answer
        // is handled here. Only a successful result whose path is not blank replaces the search
        // folder and marks the screen dirty.
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == 105) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("SELECT_FOLDER_ACTIVITY_PATH")) {
                    String newPath = data.getStringExtra("SELECT_FOLDER_ACTIVITY_PATH");
                    // A blank path is ignored, so the folder shown before the picker opened stays
                    // selected.
                    if (!newPath.trim().isEmpty()) {
                        setFolderPath(newPath);
                        dirty = true;
                    }
                }
            }
        }
    }

    /*
       Virtual Methods: onBackPressed, onPause
     */

    // The main purpose here is to make sure the temp Folder Properties object
    // 1) gets updated to the dialog state, and 2) is copied to the persistent
    // global savedCriteria string.
    @Override
    public void onBackPressed()
    {
        // Save dialog settings
        readUiIntoCriteria();
        // The criteria are saved before super finishes the Activity, so savedCriteria already
        // holds the latest entries when the caller resumes.
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        // Save dialog settings in case we are activity-dismissed (e.g. by window manager)
        readUiIntoCriteria();
        // This also runs after onBackPressed, Up or a search has already saved. Those paths clear
        // dirty, so this second call returns at once unless something changed in between.
        super.onPause();
    }



    /*
       Public Methods
     */

    public void onButtonClicked(View view)
    {
        // Views wired to this handler are told apart by id. Any other id does nothing.
        int btnID = view.getId();

        if (btnID == R.id.search_button_up_folder) {
            String currentPath = getFolderPath();
            // Only paths longer than one character can go up, so an empty path or "/" stays put.
            // SAF paths use MainActivity.getParentPath, which gives null at the top. Plain paths
            // use File.getParentFile; for example, /storage/emulated/0/Download becomes
            // /storage/emulated/0.
            if (currentPath.length() > 1) {
                String newPath;
                if (MainActivity.isSafPath(currentPath)) {
                    newPath = MainActivity.getParentPath(currentPath);
                    if (newPath == null) {
                        // No parent path
                        return;
                    }
                } else {
                    File folder = new File(currentPath);
                    if (folder.getParentFile() == null) {
                        // No parent folder
                        return;
                    }
                    newPath = folder.getParentFile().getAbsolutePath();
                }
                setFolderPath(newPath);
                dirty = true;
            }
        } else if (btnID == R.id.search_button_choose_folder) {
            chooseFolder();
        } else if (btnID == R.id.search_button_choose_name1) {
            chooseName(true);
        } else if (btnID == R.id.search_button_choose_name2) {
            chooseName(false);
        }
    }

    /**
     * Every checkbox click marks the screen dirty, even one that returns a box to its first state,
     * so the criteria are then rewritten even if nothing really changed.
     */
    public void onCheckboxClicked(View view)
    {
        dirty = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_criteria);
        // The result defaults to cancelled, so leaving by back, Up or being dismissed reports no
        // search. Only performSearch replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // Parse per saved criteria
        criteria.parseCompact(SearchCriteriaActivity.savedCriteria);

        // Get controls
        folderValue = findViewById(R.id.search_folder_value);
        // The controls are looked up once here and used by every other method. They must exist
        // before updateViewsFromCriteria runs further down.
        includeSubfoldersChk = findViewById(R.id.search_include_subfolders_chk);
        filesOrFoldersSpinner = findViewById(R.id.search_files_or_folders_spinner);
        searchWithinFoundFoldersChk = findViewById(R.id.search_search_within_found_folders_chk);
        sortingSpinner = findViewById(R.id.search_sorting_spinner);
        useName1Chk = findViewById(R.id.search_use_name1_chk);
        name1Spinner = findViewById(R.id.search_name1_spinner);
        name1Value = findViewById(R.id.search_name1_value);
        useName2Chk = findViewById(R.id.search_use_name2_chk);
        name2Spinner = findViewById(R.id.search_name2_spinner);
        name2Value = findViewById(R.id.search_name2_value);
        useTimeChk = findViewById(R.id.search_use_time_chk);
        timeTypeSpinner = findViewById(R.id.search_time_type_spinner);
        timeValue = findViewById(R.id.search_time_value);
        timeSpinner = findViewById(R.id.search_time_spinner);
        useSizeChk = findViewById(R.id.search_use_size_chk);
        sizeSpinner = findViewById(R.id.search_size_spinner);
        sizeValue = findViewById(R.id.search_size_value);
        usePermissionChk = findViewById(R.id.search_use_permission_chk);
        permissionTypeSpinner = findViewById(R.id.search_permission_type_spinner);
        permissionValueSpinner = findViewById(R.id.search_permission_value_spinner);
        useHiddenChk = findViewById(R.id.search_use_hidden_chk);
        hiddenSpinner = findViewById(R.id.search_hidden_spinner);
        useRestrictedChk = findViewById(R.id.search_use_restricted_chk);
        restrictedSpinner = findViewById(R.id.search_restricted_spinner);

        // Show the Up (Home) button in the action bar
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar no Up button is shown; the Up handling in onOptionsItemSelected
        // then simply never fires.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This tracks if any dialog entry changed
        filesOrFoldersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each spinner listener marks dirty only when the new position differs from the value
            // already held in criteria. So the selections set by updateViewsFromCriteria, which
            // match criteria, do not count as changes even when the callback arrives after
            // onCreate has cleared dirty.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // Positions are 0 Files, 1 Folders, 2 Files and folders. Position 0 also disables
                // the within-found-folders box, the same rule updateViewsFromCriteria applies.
                if (pos != criteria.searchTargets) {
                    dirty = true;
                }
                // DISABLE "Search in found folders" if search type is "Files"
                searchWithinFoundFoldersChk.setEnabled(pos != 0);
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing
            }
        });
        sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // criteria holds a sort mode rather than a position, so it is converted with
                // sortModeToPosition before comparing.
                if (pos != MainActivity.sortModeToPosition(criteria.displayMode)) {
                    dirty = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing
            }
        });
        name1Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // A stored nameMatchMode of 13 gives position 3, so picking position 3 leaves
                // dirty unchanged and picking any other position sets it.
                if (pos != criteria.nameMatchMode - nameMatchModeOffset) {
                    dirty = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing
            }
        });
        name2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // The same rule as the first name spinner, applied to nameNotMatchMode.
                if (pos != criteria.nameNotMatchMode - nameMatchModeOffset) {
                    dirty = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing
            }
        });
        timeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // The position indexes the two-entry list built below (0 newer than, 1 older than)
                // and is stored as-is.
                if (pos != criteria.timeComparison) {
                    dirty = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing
            }
        });
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // The unit position runs 0 seconds, 1 minutes, 2 hours, 3 days, stored as-is in
                // timeUnit.
                if (pos != criteria.timeUnit) {
                    dirty = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing
            }
        });
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // The position indexes the two entries of sizeTypeSpinnerArray and is stored
                // unchanged in sizeComparison.
                if (pos != criteria.sizeComparison) {
                    dirty = true;
                }
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Nothing
            }
        });
        // The text watchers mark dirty on any text change, including setText calls from
        // updateViewsFromCriteria and chooseName. That is why onCreate clears dirty after filling
        // the controls.
        name1Value.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count)
            {
                dirty = true;
            }
        });
        // The same rule for the second name field.
        name2Value.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count)
            {
                dirty = true;
            }
        });
        // Any edit of the time number marks dirty, even one that leaves text readUiIntoCriteria
        // cannot parse.
        timeValue.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count)
            {
                dirty = true;
            }
        });
        // The same rule for the size number.
        sizeValue.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s)
            {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start,
                    int before, int count)
            {
                dirty = true;
            }
        });
        // The three remaining spinners follow the same compare-with-criteria rule as the ones
        // above.
        permissionTypeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                    {
                        // Position 0 ("Item is") corresponds to attributeNegated 0, and position 1
                        // to the negated form.
                        if (pos != criteria.attributeNegated) {
                            dirty = true;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        // Nothing
                    }
                });
        permissionValueSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                    {
                        // Compared with attributeKind: 0 readable, 1 writable, 2 executable.
                        if (pos != criteria.attributeKind) {
                            dirty = true;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        // Nothing
                    }
                });
        hiddenSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                    {
                        // Compared with hiddenState: 0 hidden, 1 not hidden.
                        if (pos != criteria.hiddenState) {
                            dirty = true;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        // Nothing
                    }
                });
        restrictedSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                    {
                        // Compared with restrictedState: 0 restricted, 1 not restricted.
                        if (pos != criteria.restrictedState) {
                            dirty = true;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent)
                    {
                        // Nothing
                    }
                });

        // Define filters
        InputFilter nameFilter1 = new InputFilter() {
            // If any inserted character is one of * ? / :, the whole insertion is rejected by
            // returning an empty string. For example, typing "a" is kept but pasting "a*b" inserts
            // nothing. Returning null accepts the text as typed.
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend)
            {
                String invalidChars = "*?/:";
                for (int i = start; i < end; i++) {
                    if (invalidChars.indexOf(src.charAt(i)) >= 0) {
                        return "";
                    }
                }
                return null; // keep original
            }

        };
        // setFilters replaces the field's filter array, so this filter is the only one on the
        // field.
        name1Value.setFilters(new InputFilter[]{nameFilter1});
        // A separate instance with the same rule, for the second name field.
        InputFilter nameFilter2 = new InputFilter() {
            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend)
            {
                String invalidChars = "*?/:";
                for (int i = start; i < end; i++) {
                    if (invalidChars.indexOf(src.charAt(i)) >= 0) {
                        return "";
                    }
                }
                return null; // keep original
            }

        };
        // Like the first field, the second name field ends up with only this filter.
        name2Value.setFilters(new InputFilter[]{nameFilter2});

        // Populate searchTargets spinner
        List<String> filesOrFoldersSpinnerArray = new ArrayList<>();
        // The list order sets the stored searchTargets values 0, 1 and 2. The listener and
        // updateViewsFromCriteria both rely on 0 meaning Files.
        filesOrFoldersSpinnerArray.add(getResources().getString(R.string.object_type_files));
        filesOrFoldersSpinnerArray.add(getResources().getString(R.string.object_type_folders));
        filesOrFoldersSpinnerArray.add(getResources().getString(R.string.object_type_files_and_folders));
        ArrayAdapter<String> options = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, filesOrFoldersSpinnerArray);
        options.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filesOrFoldersSpinner.setAdapter(options);

        // Populate display sort fields
        List<String> displaySortSpinnerArray = new ArrayList<>();
        // Eight positions, four ascending then four descending. MainActivity.sortPositionToMode
        // and sortModeToPosition convert between these positions and stored modes, so the order
        // must match theirs.
        displaySortSpinnerArray.add(getResources().getString(R.string.sorting_name_asc));
        displaySortSpinnerArray.add(getResources().getString(R.string.sorting_modtime_asc));
        displaySortSpinnerArray.add(getResources().getString(R.string.sorting_size_asc));
        displaySortSpinnerArray.add(getResources().getString(R.string.sorting_ext_asc));
        displaySortSpinnerArray.add(getResources().getString(R.string.sorting_name_desc));
        displaySortSpinnerArray.add(getResources().getString(R.string.sorting_modtime_desc));
        displaySortSpinnerArray.add(getResources().getString(R.string.sorting_size_desc));
        displaySortSpinnerArray.add(getResources().getString(R.string.sorting_ext_desc));
        ArrayAdapter<String> displaySortOptions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, displaySortSpinnerArray);
        displaySortOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortingSpinner.setAdapter(displaySortOptions);

        // Populate name spinners
        List<String> name1SpinnerArray = new ArrayList<>();
        // The order of these eight entries sets the stored modes: position plus
        // nameMatchModeOffset.
        name1SpinnerArray.add(getResources().getString(R.string.str_search_name_equals));
        // Insertion order fixes each entry's position and therefore its stored mode; for example,
        // contains is position 1 and stored as 11.
        name1SpinnerArray.add(getResources().getString(R.string.str_search_name_contains));
        name1SpinnerArray.add(getResources().getString(R.string.str_search_name_begins));
        name1SpinnerArray.add(getResources().getString(R.string.str_search_name_ends));
        name1SpinnerArray.add(getResources().getString(R.string.str_search_name_not_equals));
        name1SpinnerArray.add(getResources().getString(R.string.str_search_name_not_contains));
        name1SpinnerArray.add(getResources().getString(R.string.str_search_name_not_begins));
        name1SpinnerArray.add(getResources().getString(R.string.str_search_name_not_ends));
        ArrayAdapter<String> nameOptions1 = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, name1SpinnerArray);
        nameOptions1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        name1Spinner.setAdapter(nameOptions1);
        // Must list the same eight entries in the same order as name1SpinnerArray, since both
        // spinners use the same offset to store their modes.
        List<String> name2SpinnerArray = new ArrayList<>();
        name2SpinnerArray.add(getResources().getString(R.string.str_search_name_equals));
        name2SpinnerArray.add(getResources().getString(R.string.str_search_name_contains));
        name2SpinnerArray.add(getResources().getString(R.string.str_search_name_begins));
        name2SpinnerArray.add(getResources().getString(R.string.str_search_name_ends));
        name2SpinnerArray.add(getResources().getString(R.string.str_search_name_not_equals));
        name2SpinnerArray.add(getResources().getString(R.string.str_search_name_not_contains));
        name2SpinnerArray.add(getResources().getString(R.string.str_search_name_not_begins));
        name2SpinnerArray.add(getResources().getString(R.string.str_search_name_not_ends));
        ArrayAdapter<String> nameOptions2 = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, name2SpinnerArray);
        nameOptions2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        name2Spinner.setAdapter(nameOptions2);

        // Populate Time Type
        List<String> timeTypeSpinnerArray = new ArrayList<>();
        // Position 0 is newer-than and 1 is older-than, stored directly as timeComparison.
        timeTypeSpinnerArray.add(getResources().getString(R.string.str_newer_than));
        timeTypeSpinnerArray.add(getResources().getString(R.string.str_older_than));
        ArrayAdapter<String> timeTypeOptions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, timeTypeSpinnerArray);
        timeTypeOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeTypeSpinner.setAdapter(timeTypeOptions);

        // Populate Time
        List<String> timeSpinnerArray = new ArrayList<>();
        // Positions 0 to 3 run from seconds to days, stored directly as timeUnit.
        timeSpinnerArray.add(getResources().getString(R.string.str_search_time_seconds));
        timeSpinnerArray.add(getResources().getString(R.string.str_search_time_minutes));
        timeSpinnerArray.add(getResources().getString(R.string.str_search_time_hours));
        timeSpinnerArray.add(getResources().getString(R.string.str_search_time_days));
        ArrayAdapter<String> timeOptions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, timeSpinnerArray);
        timeOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(timeOptions);

        // Populate Size Type
        List<String> sizeTypeSpinnerArray = new ArrayList<>();
        // Two comparisons, stored by position in sizeComparison.
        sizeTypeSpinnerArray.add(getResources().getString(R.string.str_search_size_lte));
        sizeTypeSpinnerArray.add(getResources().getString(R.string.str_search_size_gte));
        ArrayAdapter<String> sizeTypeOptions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sizeTypeSpinnerArray);
        sizeTypeOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(sizeTypeOptions);

        // Populate Permission Type and Value
        // Permission
        List<String> permissionTypeSpinnerArray = new ArrayList<>();
        // Position 0 or 1 is stored directly as attributeNegated.
        permissionTypeSpinnerArray.add("Item is");
        permissionTypeSpinnerArray.add("Item is not");
        ArrayAdapter<String> permissionTypeOptions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, permissionTypeSpinnerArray);
        permissionTypeOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        permissionTypeSpinner.setAdapter(permissionTypeOptions);
        List<String> permissionValueSpinnerArray = new ArrayList<>();
        // Position 0, 1 or 2 is stored directly as attributeKind.
        permissionValueSpinnerArray.add("readable");
        permissionValueSpinnerArray.add("writable");
        permissionValueSpinnerArray.add("executable");
        ArrayAdapter<String> permissionValueOptions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, permissionValueSpinnerArray);
        permissionValueOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        permissionValueSpinner.setAdapter(permissionValueOptions);

        // Populate Hidden
        List<String> hiddenSpinnerArray = new ArrayList<>();
        // Position 0 or 1 is stored directly as hiddenState.
        hiddenSpinnerArray.add("Item is hidden");
        hiddenSpinnerArray.add("Item is not hidden");
        ArrayAdapter<String> hiddenOptions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, hiddenSpinnerArray);
        hiddenOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hiddenSpinner.setAdapter(hiddenOptions);

        // Populate Restricted
        List<String> restrictedSpinnerArray = new ArrayList<>();
        // Position 0 or 1 is stored directly as restrictedState.
        restrictedSpinnerArray.add("Item is restricted");
        restrictedSpinnerArray.add("Item is not restricted");
        ArrayAdapter<String> restrictedOptions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, restrictedSpinnerArray);
        restrictedOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        restrictedSpinner.setAdapter(restrictedOptions);

        // Put variables into controls
        updateViewsFromCriteria();

        // Enable the name choose buttons only if there are saved names
        findViewById(R.id.search_button_choose_name1).setEnabled(MainActivity.savedNames.size() > 0);
        // With no saved names both pick buttons stay disabled, so chooseName is never offered an
        // empty list. The dirty reset after this clears the marks left by the text watchers while
        // the controls were filled.
        findViewById(R.id.search_button_choose_name2).setEnabled(MainActivity.savedNames.size() > 0);

        // Reset dirty flag
        dirty = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_critera_menu, menu);
        // The menu provides help, search, favourites, plus the Up button handled in
        // onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // The help topic key is passed to MainActivity.showHelp exactly as written.
        if (itemId == R.id.action_search_criteria_help) {
            MainActivity.showHelp("searchcriteria", this);
            return true;
        }

        // Search validates the criteria and finishes only if they pass; otherwise the screen stays
        // open.
        if (itemId == R.id.action_search_criteria_search) {
            // Do Search
            performSearch();
            return true;
        }

        // Opens the list of saved favourites, which also offers adding one and opening the
        // manager.
        if (itemId == R.id.action_search_criteria_fav) {
            showFavouritesDialog();
            return true;
        }

        // Up keeps the edits but does not change the result, which stays RESULT_CANCELED unless a
        // search succeeded.
        if (itemId == android.R.id.home) {
            // The "Up" button: keep the current state and close this Activity
            readUiIntoCriteria();
            finish();
            return true;
        }

        // Any item not handled above goes to the default handling.
        return super.onOptionsItemSelected(item);
    }



    /*
       Private Methods
     */

    // This writes the display items to the temp Folder Properties object
    // WARNING: Dialog items can have invalid values and nothing is validated here.
    private void readUiIntoCriteria()
    {
        // Nothing to do if no control changed
        if (!dirty) {
            // Returning early leaves savedCriteria and criteriaChanged untouched when no control
            // changed since the last save.
            return;
        }

        // We must set dirty flag so that caller knows criteria changed
        criteriaChanged = true;

        // Read each control into the correct "criteria" variable
        // Read Search Folder
        criteria.path = getFolderPath();

        // Read Search Options
        criteria.includeSubfolders = (includeSubfoldersChk.isChecked());
        // The raw position 0, 1 or 2 is stored as searchTargets.
        criteria.searchTargets = (filesOrFoldersSpinner.getSelectedItemPosition());
        criteria.searchInFoundFolders = (searchWithinFoundFoldersChk.isChecked());
        // The sort spinner is the only control whose position is converted to a mode before
        // storing.
        criteria.displayMode = MainActivity.sortPositionToMode((sortingSpinner.getSelectedItemPosition()));
        criteria.nameEnabled = (useName1Chk.isChecked());
        // Adds nameMatchModeOffset back in. The third entry (position 2) is saved as
        // nameMatchMode 12.
        criteria.nameMatchMode = name1Spinner.getSelectedItemPosition() + nameMatchModeOffset;
        // The name texts are stored as entered; the input filters have already kept out * ? / and
        // :.
        criteria.nameValue = (name1Value.getText().toString());
        criteria.nameNotEnabled = (useName2Chk.isChecked());
        criteria.nameNotMatchMode = name2Spinner.getSelectedItemPosition() + nameMatchModeOffset;
        criteria.nameNotValue = (name2Value.getText().toString());

        criteria.timeEnabled = (useTimeChk.isChecked());
        criteria.timeComparison = timeTypeSpinner.getSelectedItemPosition();
        criteria.timeUnit = timeSpinner.getSelectedItemPosition();
        // Reads back text that updateViewsFromCriteria wrote with Locale.US, so the digits are
        // plain ASCII. A field the user emptied keeps the value it had, which it shows again when
        // the screen is opened next.
        try {
            criteria.timeValue = Integer.parseInt(timeValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        criteria.sizeEnabled = (useSizeChk.isChecked());
        criteria.sizeComparison = sizeSpinner.getSelectedItemPosition();
        try {
            // As with the time value, text that does not parse leaves the previous sizeValue.
            // Because Long.parseLong is used, sizes beyond the int range are accepted, while a
            // number beyond the long range throws and is ignored the same way.
            criteria.sizeValue = Long.parseLong(sizeValue.getText().toString());
        } catch (NumberFormatException e) {
        }
        // Each of the permission, hidden and restricted pairs is stored as a checkbox flag plus a
        // raw spinner position.
        criteria.attributeEnabled = (usePermissionChk.isChecked());
        criteria.attributeNegated = permissionTypeSpinner.getSelectedItemPosition();
        criteria.attributeKind = permissionValueSpinner.getSelectedItemPosition();
        criteria.hiddenEnabled = (useHiddenChk.isChecked());
        criteria.hiddenState = hiddenSpinner.getSelectedItemPosition();
        criteria.restrictedEnabled = (useRestrictedChk.isChecked());
        criteria.restrictedState = restrictedSpinner.getSelectedItemPosition();

        // Now serialize the Folder Properties object into the global Saved Criteria
        SearchCriteriaActivity.savedCriteria = criteria.serialize();
        // Clearing dirty after saving makes the next call, such as onPause after onBackPressed,
        // return early.
        dirty = false;
    }



    /**
     * Reads the controls first so validation sees the latest entries. Those entries are saved to
     * savedCriteria even if they then fail validation.
     */
    private void performSearch()
    {
        readUiIntoCriteria();

        // Check validity of per-entered values
        StringBuilder errMsg = new StringBuilder();
        // validate appends the reasons for failure to errMsg, and that text is shown in the toast.
        if (criteria.validate(getApplicationContext(), errMsg)) {
            AppUtils.hideKeyboard(this);
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, errMsg.toString(), Toast.LENGTH_LONG).show();
        }
    }

    // Add one favourite criteria
    private void addFavourite()
    {
        // Save current criteria
        readUiIntoCriteria();
        // The serialized criteria are the map key, so two favourites with identical criteria
        // cannot both exist. Adding an existing one only reports the name it is already saved
        // under.
        final String key = criteria.serialize();

        // Check if this value has already been saved
        if (MainActivity.favouriteCriteria.containsKey(key)) {
            String message = String.format("This criteria already exists as a favourite, %s.",
                    MainActivity.favouriteCriteria.get(key));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
        } else {
            // Prompt the user to enter a name
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Add favourite criteria");
            builder.setMessage(
                    "Current criteria will be saved as a favourite criteria.\n" +
                            "Enter a name for this criteria");
            // The name field accepts up to 100 characters. An empty name is accepted and is shown
            // as an empty label by buildFavouriteItems.
            final EditText nameEdit = new EditText(this);
            nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
            nameEdit.setText("");
            builder.setView(nameEdit);
            builder.setPositiveButton(getResources().getString(R.string.str_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Stores the key captured when the dialog opened, so later edits to
                            // the controls do not change what is saved.
                            storeFavourite(key, nameEdit.getText().toString());
                        }
                    }
            );

            builder.setNegativeButton(getResources().getString(R.string.str_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Cancelling stores nothing.
                            dialog.cancel();
                        }
                    });

            builder.show();
        }
    }

    // Use a saved favourite criteria setting
    private void loadFavourite(String key)
    {
        // parseCompact replaces the working criteria, which are then reserialized into
        // savedCriteria and shown. The text watchers fired by updateViewsFromCriteria mark the
        // screen dirty, so the next readUiIntoCriteria saves again and sets criteriaChanged.
        criteria.parseCompact(key);
        // Save the settings and show them in the dialog
        SearchCriteriaActivity.savedCriteria = criteria.serialize();
        updateViewsFromCriteria();
    }

    private String getFolderPath()
    {
        String path;
        // The full path is kept in the view's tag and only a readable form is shown as text. A
        // view with no tag reads as an empty path.
        if (folderValue.getTag() == null) {
            path = "";
        } else {
            path = folderValue.getTag().toString();
        }
        return path;
    }

    private void setFolderPath(String path)
    {
        // The tag is set first because getFolderPath reads only the tag, never the displayed text.
        folderValue.setTag(path);
        folderValue.setText(MainActivity.toReadablePath(path));
    }

    // Store a favourite under its name and save the favourites
    private void storeFavourite(String compactCriteria, String name)
    {
        // Save the item and write the favourites
        MainActivity.favouriteCriteria.put(compactCriteria, name);
        // The new entry goes into the in-memory map before writing. If the write fails, the entry
        // stays in the map and an error dialog shows the message.
        StringBuilder errMsg = new StringBuilder();
        if (!MainActivity.saveFavouriteCriteria(this, errMsg)) {
            showError(errMsg.toString());
        }
    }

    private void chooseFolder()
    {
        // buildFolderChoices fills paths in step with the returned items, so a tapped index picks
        // the matching path.
        String currentPath = getFolderPath();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select folder to search in");
        final List<String> paths = new ArrayList<>();
        final SpannableString[] items = MainActivity.buildFolderChoices(null, currentPath, true, paths,
                getApplicationContext());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();

                String newPath = paths.get(which);
                // The last item opens SelectFolderActivity. Its answer arrives later in
                // onActivityResult with request code 105, and the folder shown here is passed as
                // the starting point.
                if (which == items.length - 1) {
                    // The last item opens the folder picker
                    openFolderPicker("Select folder to search in", null , currentPath);
                } else {
                    setFolderPath(newPath);
                    dirty = true;
                }
            }
        });

        builder.show();
    }

    // Select name from this list
    private void chooseName(final boolean forName1)
    {
        // Let the user pick one of the saved names
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose string");

        // A copy of savedNames is taken when the dialog is built, so the index in onClick always
        // matches the list shown.
        final String[] items = MainActivity.savedNames.toArray(new String[0]);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                String item = items[which];
                if (forName1) {
                    // setText also fires the field's text watcher, and dirty is set explicitly
                    // below as well.
                    name1Value.setText(item);
                } else {
                    name2Value.setText(item);
                }
                dirty = true;
            }
        });

        builder.show();
    }

    // Show the favourite criteria list
    private void showFavouritesDialog()
    {
        // Build the popup menu and display it

        // Build menu items as an Array of SpannableStrings
        final SpannableString[] favouriteItems = buildFavouriteItems();

        // The items are the favourites in map iteration order followed by "Add favourite" and
        // "Manage favourites".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.favourite_criterias_caption);
        builder.setItems(favouriteItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                // The last two indices are fixed actions. For example, with 3 favourites there are
                // 5 items: 4 opens the manager, 3 adds the current criteria, and 0 to 2 load a
                // favourite.
                if (which == favouriteItems.length - 1) {
                    openFavouriteManager();
                } else if (which == favouriteItems.length - 2) {
                    // Add current criteria as a favourite
                    addFavourite();
                } else {
                    // Load the chosen item from MainActivity.favouriteCriteria
                    int i = 0;
                    // Walks the entries to the tapped index. This finds the right favourite only
                    // because the map is iterated in the same order as when buildFavouriteItems
                    // made the labels.
                    for (Map.Entry<String, String> entry : MainActivity.favouriteCriteria.entrySet()) {
                        if (i == which) {
                            loadFavourite(entry.getKey());
                            break;
                        }
                        i++;
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * One tmpCriteria is reused for every entry. Each key is parsed into it so describe can
     * produce that favourite's text, which becomes the label together with the name (or "" when
     * there is none).
     */
    public SpannableString[] buildFavouriteItems()
    {
        List<SpannableString> menuEntries = new ArrayList<>();
        FolderView tmpCriteria = new FolderView();
        for (Map.Entry<String, String> entry : MainActivity.favouriteCriteria.entrySet()) {
            String compactCriteria = entry.getKey();

            // Name
            String name = "";
            tmpCriteria.parseCompact(compactCriteria);
            // A null or empty name leaves name as "".
            if (MainActivity.favouriteCriteria.get(compactCriteria) != null
                    && MainActivity.favouriteCriteria.get(compactCriteria).length() > 0) {
                // There is an alias
                name = MainActivity.favouriteCriteria.get(compactCriteria);
            }

            // Value
            String value = tmpCriteria.describe(this, false);
            // The two fixed action entries added after this loop must stay last, because
            // showFavouritesDialog finds them by their distance from the end.
            menuEntries.add(LabelFormatter.makeLabel(name, compactCriteria, value));
        }
        menuEntries.add(LabelFormatter.makeLabel("Add favourite", "", ""));
        menuEntries.add(LabelFormatter.makeLabel("Manage favourites", "", ""));
        // Convert list to array
        return menuEntries.toArray(new SpannableString[menuEntries.size()]);
    }

    private void openFolderPicker(String promptText, String excludePath, String curPath)
    {
        // A null exclude or current path is sent as "", so the extras always hold a string.
        Intent myIntent = new Intent(this, SelectFolderActivity.class);

        myIntent.putExtra("SELECT_FOLDER_ACTIVITY_TITLE", promptText);
        myIntent.putExtra("SELECT_FOLDER_ACTIVITY_EXCLUDE_PATH",
                (excludePath == null ? "" : excludePath));
        myIntent.putExtra("SELECT_FOLDER_ACTIVITY_CURRENT_PATH",
                (curPath == null ? "" : curPath));

        // 105 must match the request code checked in onActivityResult.
        startActivityForResult(myIntent, 105);
    }



    // Start the Favourites Manager
    private void openFavouriteManager()
    {
        // Tell the manager which list to manage
        Intent myIntent = new Intent(this, GenMgr1Activity.class);
        // The static listType is set before the manager starts.
        GenMgr1Activity.listType = 2;
        startActivity(myIntent);
    }

    private void updateViewsFromCriteria()
    {
        // Put each criteria value in the appropriate control
        setFolderPath(criteria.path);
        includeSubfoldersChk.setChecked(criteria.includeSubfolders);
        filesOrFoldersSpinner.setSelection(criteria.searchTargets);
        searchWithinFoundFoldersChk.setChecked(criteria.searchInFoundFolders);

        // DISABLE "Search in found folders" if search type is "Files"
        searchWithinFoundFoldersChk.setEnabled(criteria.searchTargets != 0);
        // The sort spinner is the only one set through a mode-to-position conversion; the other
        // spinners take the stored value as their position.
        sortingSpinner.setSelection(MainActivity.sortModeToPosition(criteria.displayMode));
        useName1Chk.setChecked(criteria.nameEnabled);
        // Stored mode minus nameMatchModeOffset gives the spinner position. A stored 15
        // selects entry 5.
        name1Spinner.setSelection(criteria.nameMatchMode - nameMatchModeOffset);
        // This setText, like the other text fields here, fires its text watcher and marks dirty.
        name1Value.setText(criteria.nameValue);

        // The second name row is filled like the first, using the same offset.
        useName2Chk.setChecked(criteria.nameNotEnabled);
        name2Spinner.setSelection(criteria.nameNotMatchMode - nameMatchModeOffset);
        name2Value.setText(criteria.nameNotValue);
        useTimeChk.setChecked(criteria.timeEnabled);
        timeTypeSpinner.setSelection(criteria.timeComparison);
        // Locale.US keeps the digits ASCII so Integer.parseInt can read them back in
        // readUiIntoCriteria.
        timeValue.setText(String.format(Locale.US, "%d", (criteria.timeValue)));
        timeSpinner.setSelection(criteria.timeUnit);
        useSizeChk.setChecked(criteria.sizeEnabled);
        sizeSpinner.setSelection(criteria.sizeComparison);
        // The size is formatted the same way for Long.parseLong.
        sizeValue.setText(String.format(Locale.US, "%d", (criteria.sizeValue)));
        usePermissionChk.setChecked(criteria.attributeEnabled);
        permissionTypeSpinner.setSelection(criteria.attributeNegated);
        permissionValueSpinner.setSelection(criteria.attributeKind);
        useHiddenChk.setChecked(criteria.hiddenEnabled);
        hiddenSpinner.setSelection(criteria.hiddenState);
        useRestrictedChk.setChecked(criteria.restrictedEnabled);
        restrictedSpinner.setSelection(criteria.restrictedState);
    }

    /**
     * Shows a cancelable dialog with a single OK button and no action on press.
     */
    public void showMessage(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);
        builder.create().show();
    }

    private void showError(String message)
    {
        // A fixed "Error" title. Used when the favourites cannot be written.
        showMessage("Error", message);
    }


}
