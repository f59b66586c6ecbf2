/*
 * Lets the user rename, repath, delete and reorder favourite folders. loadItems turns each map
 * entry into a FavEntry holding the name, the folder path as key, and a label with the display
 * path, a SAF mark and an availability status. The static FavEntry.selected holds the chosen row
 * index, with -1 for none, and each action checks it against items. Edits set dirty and repaint
 * the visible rows, and onPause copies items back into the shared map. Path edits go through a
 * choice dialog or through SelectFolderActivity, with the row index passed there and back as text.
 */
package app.norlatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Editor for MainActivity.favouriteFolders. Edits stay in the local list and replace the shared map, in
 * list order, only in onPause.
 */
public class FavMgrActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {
    /**
     * Action buttons whose enabled state updateButtonStates ties to the selection.
     */
    private Button renameButton;
    private Button editPathButton;
    private Button deleteButton;
    private Button moveUpButton;
    private Button moveDownButton;
    private ListView listView;
    private ArrayAdapter adapter;
    /**
     * Raised by each edit and cleared by onCreate and saveChanges; without it, onPause leaves the
     * stored map untouched.
     */
    private boolean dirty = false;

    /**
     * Raw list of FavEntry rows; loadItems passes this same list to the adapter.
     */
    private final List items = new ArrayList<>();

    /**
     * Removes the selected row and selects its successor, or the new last row. With 5 rows and row
     * 4 deleted, position 4 equals the new size and drops to 3; with a single row, position ends
     * at -1 and nothing is selected.
     */
    private void deleteSelected() {
        int position = FavEntry.selected;

        if (position >= 0 && position < items.size()) {
            // Reset first so that, when nothing is reselected, no stale index remains.
            FavEntry.selected = -1;
            items.remove(position);
            adapter.notifyDataSetChanged();
            dirty = true;

            if (position >= items.size()) {
                position--;
            }

            if (position >= 0 && position < items.size()) {
                selectItem(position);
            }

            // Runs even without a reselect so the buttons are disabled when the list is empty.
            updateButtonStates();
        } else {
            Toast.makeText(this, R.string.str_no_item_selected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers folder choices for the selected row's path; picking one stores the plain path and a
     * label from describePath, which lacks the status line that loadItems adds. The last option
     * defers to SelectFolderActivity.
     */
    private void editPath() {
        int position = FavEntry.selected;

        if (position >= 0 && position < items.size()) {
            String currentPath = ((FavEntry) items.get(position)).path;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Select path");

            final List<String> labels = new ArrayList<>();
            // Fills labels with one path per option, so which indexes both arrays alike.
            final SpannableString[] options = MainActivity.buildFolderChoices(
                    null, currentPath, true, labels, getApplicationContext());

            builder.setItems(
                    options,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();

                            String selected = labels.get(which);

                            // The last option opens the folder picker
                            if (which == options.length - 1) {
                                launchFolderPicker(
                                        "Select path", "", currentPath, String.valueOf(position));
                            } else if (!currentPath.equals(selected)) {
                                ((FavEntry) items.get(position)).path = selected;
                                ((FavEntry) items.get(position)).label = MainActivity.describePath(selected);
                                refreshList();
                                dirty = true;
                            }
                        }
                    }
            );

            builder.show();
        } else {
            Toast.makeText(this, R.string.str_no_item_selected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enables the row actions only for an in-range index and resets any other index to -1. With 1
     * row selected at 0, both 0 > 0 and 0 < 0 are false, so neither move button is enabled.
     */
    private void updateButtonStates() {
        boolean selected = FavEntry.selected >= 0;

        if (selected) {
            selected = FavEntry.selected >= 0 && FavEntry.selected < items.size();

            if (!selected) {
                FavEntry.selected = -1;
            }
        }

        renameButton.setEnabled(selected);
        editPathButton.setEnabled(selected);
        deleteButton.setEnabled(selected);
        moveUpButton.setEnabled(selected && FavEntry.selected > 0);
        moveDownButton.setEnabled(selected && FavEntry.selected < items.size() - 1);
    }

    /**
     * Rebuilds items from the shared map and attaches a new adapter, dropping the selection and
     * any unsaved edits.
     */
    private void loadItems() {
        FavEntry.selected = -1;
        items.clear();

        Iterator it = MainActivity.favouriteFolders.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();
            String label = MainActivity.getDisplayPath(getApplicationContext(), key);
            boolean isSaf = MainActivity.isSafPath(key);

            // The 18 characters cut off here are exactly the prefix tested for, so "Unavailable
            // path! /a" on a SAF path becomes "/a (SAF)" with a "Status: Not available" line.
            if (label.startsWith("Unavailable path! ")) {
                label = label.substring(18) + (isSaf ? " (SAF)" : "")
                        + "\nStatus: Not available";
            } else {
                label += (isSaf ? " (SAF)" : "") + "\nStatus: " +
                        "Available";
            }

            String value = MainActivity.favouriteFolders.get(key);

            items.add(new FavEntry(value, key, label));
        }

        adapter = new FavAdapter(this, R.layout.conf_fav_list_item, items);
        listView.setAdapter(adapter);
        updateButtonStates();
    }

    /**
     * Swaps name, path and label between the selected row and its neighbour, leaving the objects
     * in place, then moves the selection along. Moving the last row down yields an index equal to
     * the size, so only the toast is shown.
     */
    private void moveItem(boolean up) {
        int position = FavEntry.selected;

        if (position >= 0 && position < items.size()) {
            int secondPos;

            if (up) {
                secondPos = position - 1;
            } else {
                secondPos = position + 1;
            }

            if (secondPos >= 0 && secondPos < items.size()) {
                String n = ((FavEntry) items.get(position)).name;
                String p = ((FavEntry) items.get(position)).path;
                String t = ((FavEntry) items.get(position)).label;

                ((FavEntry) items.get(position)).name = ((FavEntry) items.get(secondPos)).name;
                ((FavEntry) items.get(position)).path = ((FavEntry) items.get(secondPos)).path;
                ((FavEntry) items.get(position)).label = ((FavEntry) items.get(secondPos)).label;
                ((FavEntry) items.get(secondPos)).name = n;
                ((FavEntry) items.get(secondPos)).path = p;
                ((FavEntry) items.get(secondPos)).label = t;
                // Repaints the swapped rows; selectItem repaints once more with the new selection.
                refreshList();
                dirty = true;
                selectItem(secondPos);
                updateButtonStates();
            } else {
                Toast.makeText(this, R.string.str_no_item_selected, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.str_no_item_selected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts SelectFolderActivity under request code 105, the code onActivityResult checks; info
     * holds the row index as text.
     */
    private void launchFolderPicker(String title, String excludePath, String currentPath, String info) {
        Intent intent = new Intent(this, SelectFolderActivity.class);

        intent.putExtra("SELECT_FOLDER_ACTIVITY_TITLE", title);
        intent.putExtra("SELECT_FOLDER_ACTIVITY_EXCLUDE_PATH", excludePath == null ? "" : excludePath);
        // Null paths go out as empty strings.
        intent.putExtra("SELECT_FOLDER_ACTIVITY_CURRENT_PATH", currentPath == null ? "" : currentPath);
        intent.putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO", info);
        startActivityForResult(intent, 105);
    }

    /**
     * Changes only the display name, capped at 250 characters; an unchanged name or a cancel
     * leaves dirty as it was.
     */
    private void renameItem() {
        final int position = FavEntry.selected;

        if (position >= 0 && position < items.size()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.str_rename);

            final EditText input = new EditText(this);

            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});

            final String original = ((FavEntry) items.get(position)).name;

            input.setText(original);
            builder.setView(input);
            builder.setPositiveButton(
                    R.string.str_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            if (!original.equals(input.getText().toString())) {
                                ((FavEntry) items.get(position)).name = input.getText().toString();
                                refreshList();
                                dirty = true;
                            }
                        }
                    }
            );
            builder.setNegativeButton(
                    R.string.str_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.cancel();
                        }
                    }
            );
            builder.show();
        } else {
            Toast.makeText(this, R.string.str_no_item_selected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Redraws only the rows on screen by handing each existing child back to getView. The child
     * index is the row minus the first visible row: with rows 5 to 9 shown, row 7 is child 2.
     */
    private void refreshList() {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        // A row removed just before is still a child until the next layout, so rows past the
        // list's end are skipped.
        for (int i = first; i <= last && i < items.size(); i++) {
            View view = listView.getChildAt(i - first);

            if (view != null) {
                listView.getAdapter().getView(i, view, listView);
            }
        }
    }

    /**
     * Replaces the shared map's contents with items and persists it through saveFavouriteFolders,
     * so an emptied list saves no favourites.
     */
    private void saveChanges() {
        if (dirty) {
            MainActivity.favouriteFolders.clear();

            for (int i = 0; i < items.size(); i++) {
                MainActivity.favouriteFolders.put(((FavEntry) items.get(i)).path, ((FavEntry) items.get(i)).name);
            }

            // The StringBuilder passed in is not read afterwards.
            MainActivity.saveFavouriteFolders(this, new StringBuilder());
            dirty = false;
        }
    }

    /**
     * Single entry point for selection changes: it stores the index in the shared static, then
     * repaints rows and buttons.
     */
    private void selectItem(int position) {
        FavEntry.selected = position;
        refreshList();
        updateButtonStates();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        if (request == 105) {
            if (result == RESULT_OK && data != null) {
                if (data.hasExtra("SELECT_FOLDER_ACTIVITY_PATH")) {
                    int position = -1;
                    String selected = data.getStringExtra("SELECT_FOLDER_ACTIVITY_PATH");
                    String info = data.getStringExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO");

                    if (info != null) {
                        try {
                            // Any parse failure is swallowed and leaves position at -1.
                            position = Integer.parseInt(info);
                        } catch (Exception ex) {
                        }
                    }

                    if (!selected.trim().isEmpty() && position >= 0) {
                        ((FavEntry) items.get(position)).path = selected;
                        ((FavEntry) items.get(position)).label = MainActivity.describePath(selected);
                        refreshList();
                        dirty = true;
                    }
                }
            }
        }
    }

    /**
     * Routes each action button to its handler by view id; unknown ids are ignored.
     */
    public void onButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.conf_move_fav_down_btn:
                moveItem(false);
                break;
            case R.id.conf_move_fav_up_btn:
                moveItem(true);
                break;
            case R.id.conf_delete_fav_btn:
                deleteSelected();
                break;
            case R.id.conf_rename_fav_btn:
                renameItem();
                break;
            case R.id.conf_edit_path_fav_btn:
                editPath();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.favourites_manager);
        listView = findViewById(R.id.conf_fav_list);
        listView.setOnItemClickListener(this);
        renameButton = findViewById(R.id.conf_rename_fav_btn);
        editPathButton = findViewById(R.id.conf_edit_path_fav_btn);
        deleteButton = findViewById(R.id.conf_delete_fav_btn);
        moveUpButton = findViewById(R.id.conf_move_fav_up_btn);
        moveDownButton = findViewById(R.id.conf_move_fav_down_btn);

        ActionBar action = getSupportActionBar();

        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
        }

        loadItems();
        // Reset after loading so that loading by itself never causes a save.
        dirty = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu whose help item onOptionsItemSelected handles.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favourites_manager_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // A tap only selects the row; changes come from the buttons.
        selectItem(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.action_fav_conf_help) {
            // Opens the help under the "managefavourites" key and consumes the event.
            MainActivity.showHelp("managefavourites", this);
            return true;
        }

        if (id == android.R.id.home) {
            // Finishing still passes through onPause, so pending edits are saved.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Saving on pause covers every way out of the screen; saveChanges checks dirty again
        // itself.
        if (dirty) {
            saveChanges();
        }

        super.onPause();
    }
}
