/*
 * Lets the user rename, repath, delete and reorder saved criteria favourites. loadItems copies
 * each map entry into a CriFavEntry holding the name, the compact key as path, and a label that
 * FolderView builds from that key. The static CriFavEntry.selected holds the chosen row index,
 * with -1 for none, and every action checks it against items before use. Edits set dirty and
 * repaint the visible rows through refreshList, and onPause writes items back through saveChanges.
 * A path edit either takes a choice from a dialog or goes to SelectFolderActivity, and the row
 * index travels there and back as text in the extra-info field.
 */
package app.norlatix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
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
 * Editor for the criteria favourites held in MainActivity.favouriteCriteria. Edits stay in the
 * local list until onPause, when they replace the shared map in list order.
 */
public class CriFavMgrActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {
    /**
     * Action buttons whose enabled state updateButtonStates keeps in step with the selection.
     */
    private Button renameButton;
    private Button editPathButton;
    private Button deleteButton;
    private Button moveUpButton;
    private Button moveDownButton;
    private ListView listView;
    private ArrayAdapter adapter;
    /**
     * Set by each edit and cleared by onCreate and saveChanges; onPause writes back only when it
     * is set, so a session with no edits leaves the stored favourites alone.
     */
    private boolean dirty = false;

    /**
     * Raw list of CriFavEntry rows; loadItems hands this same list to the adapter, so edits made
     * here show once the rows are redrawn.
     */
    private final List items = new ArrayList<>();
    /**
     * Reused parser for compact criteria keys: parseCompact loads a key, then path, describe and
     * serialize read or rebuild it. Each use parses first, so nothing carries over between rows.
     */
    private FolderView pathHelper = new FolderView();

    /**
     * Removes the selected row and selects the row that slid into its place, or the new last row.
     * With 3 rows and row 2 deleted, position 2 equals the new size, so it drops to 1; deleting
     * the only row leaves position at -1 and nothing selected.
     */
    private void deleteSelected() {
        int position = CriFavEntry.selected;

        if (position >= 0 && position < items.size()) {
            // Cleared before the removal so that, when no row is reselected, no index is left
            // pointing past the end.
            CriFavEntry.selected = -1;
            items.remove(position);
            adapter.notifyDataSetChanged();
            dirty = true;

            if (position >= items.size()) {
                position--;
            }

            if (position >= 0 && position < items.size()) {
                selectItem(position);
            }

            // Still needed when selectItem ran above, because with no row left the buttons must be
            // disabled here.
            updateButtonStates();
        } else {
            Toast.makeText(this, R.string.str_no_item_selected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers folder choices for the selected row. Picking one rewrites only the path part of the
     * compact key and rebuilds the label; the last option hands off to SelectFolderActivity, and
     * onActivityResult finishes that edit.
     */
    private void editPath() {
        int position = CriFavEntry.selected;

        if (position >= 0 && position < items.size()) {
            // Parsed only to get the current path, which is passed as the current choice to
            // buildFolderChoices.
            pathHelper.parseCompact(((CriFavEntry) items.get(position)).path);
            final String currentPath = pathHelper.path;
            final Context ctx = this;

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Select path");

            final List<String> labels = new ArrayList<>();
            // Fills labels with one plain path per option, index for index, so the click handler
            // maps which back to a path.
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
                                // Parsed again so the other parts of the key come from this row,
                                // not from whatever the helper last held.
                                pathHelper.parseCompact(((CriFavEntry) items.get(position)).path);
                                pathHelper.path = selected;
                                ((CriFavEntry) items.get(position)).label =
                                        pathHelper.describe(ctx, false);
                                ((CriFavEntry) items.get(position)).path = pathHelper.serialize();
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
     * Enables the row actions only for an index inside items, and resets an out-of-range index to
     * -1. Move up needs a row above and move down a row below: with 4 rows and row 3 selected, 3 <
     * 3 is false, so only move up is enabled.
     */
    private void updateButtonStates() {
        boolean selected = CriFavEntry.selected >= 0;

        if (selected) {
            selected = CriFavEntry.selected >= 0 && CriFavEntry.selected < items.size();

            if (!selected) {
                CriFavEntry.selected = -1;
            }
        }

        renameButton.setEnabled(selected);
        editPathButton.setEnabled(selected);
        deleteButton.setEnabled(selected);
        moveUpButton.setEnabled(selected && CriFavEntry.selected > 0);
        moveDownButton.setEnabled(selected && CriFavEntry.selected < items.size() - 1);
    }

    /**
     * Rebuilds items from the shared map and attaches a new adapter, dropping the selection and
     * any local edits.
     */
    private void loadItems() {
        CriFavEntry.selected = -1;
        items.clear();

        Iterator it = MainActivity.favouriteCriteria.keySet().iterator();

        while (it.hasNext()) {
            String key = (String) it.next();

            // describe reads the parsed key, so each entry must be parsed before its label is
            // built.
            pathHelper.parseCompact(key);

            String value = MainActivity.favouriteCriteria.get(key);

            items.add(new CriFavEntry(value, key, pathHelper.describe(this, false)));
        }

        adapter = new CriFavAdapter(this, R.layout.conf_fav_list_item, items);
        listView.setAdapter(adapter);
        updateButtonStates();
    }

    /**
     * Swaps the fields of the selected row and its neighbour rather than the objects, then moves
     * the selection with the row. Moving row 0 up gives secondPos -1, so only the toast is shown.
     */
    private void moveItem(boolean up) {
        int position = CriFavEntry.selected;

        if (position >= 0 && position < items.size()) {
            int secondPos;

            if (up) {
                secondPos = position - 1;
            } else {
                secondPos = position + 1;
            }

            if (secondPos >= 0 && secondPos < items.size()) {
                String n = ((CriFavEntry) items.get(position)).name;
                String t = ((CriFavEntry) items.get(position)).label;
                String p = ((CriFavEntry) items.get(position)).path;

                ((CriFavEntry) items.get(position)).name = ((CriFavEntry) items.get(secondPos)).name;
                ((CriFavEntry) items.get(position)).label = ((CriFavEntry) items.get(secondPos)).label;
                ((CriFavEntry) items.get(position)).path = ((CriFavEntry) items.get(secondPos)).path;
                ((CriFavEntry) items.get(secondPos)).name = n;
                ((CriFavEntry) items.get(secondPos)).label = t;
                ((CriFavEntry) items.get(secondPos)).path = p;
                // Repaints both swapped rows; selectItem then repaints again with the new
                // selection.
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
     * Starts SelectFolderActivity with request code 105, which onActivityResult matches. info
     * carries the row index as text and is read back from the result.
     */
    private void launchFolderPicker(String title, String excludePath, String currentPath, String info) {
        Intent intent = new Intent(this, SelectFolderActivity.class);

        intent.putExtra("SELECT_FOLDER_ACTIVITY_TITLE", title);
        // Null paths are sent as empty strings.
        intent.putExtra("SELECT_FOLDER_ACTIVITY_EXCLUDE_PATH", excludePath == null ? "" : excludePath);
        intent.putExtra("SELECT_FOLDER_ACTIVITY_CURRENT_PATH", currentPath == null ? "" : currentPath);
        intent.putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO", info);
        startActivityForResult(intent, 105);
    }

    /**
     * Edits only the display name; the key and label stay as they are. Input is capped at 250
     * characters, and an unchanged or cancelled entry leaves dirty unset.
     */
    private void renameItem() {
        final int position = CriFavEntry.selected;

        if (position >= 0 && position < items.size()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.str_rename);

            final EditText input = new EditText(this);

            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});

            final String original = ((CriFavEntry) items.get(position)).name;

            input.setText(original);
            builder.setView(input);
            builder.setPositiveButton(
                    R.string.str_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            if (!original.equals(input.getText().toString())) {
                                ((CriFavEntry) items.get(position)).name = input.getText().toString();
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

    private void refreshList() {
        // Rebinds only the rows on screen by handing each existing child view back to getView,
        // which updates it in place. Child indexes start at the first visible row: with rows 5 to
        // 9 shown, row 5 is child 0. Right after a delete the list still shows the removed last
        // row until its next layout, so rows past the end of items are skipped.
        int first = listView.getFirstVisiblePosition();
        int last = Math.min(listView.getLastVisiblePosition(), items.size() - 1);

        for (int i = first; i <= last; i++) {
            View view = listView.getChildAt(i - first);

            if (view != null) {
                listView.getAdapter().getView(i, view, listView);
            }
        }
    }

    /**
     * Clears the shared map and refills it from items, then persists it through
     * saveFavouriteCriteria. An empty list therefore clears every stored criteria favourite.
     */
    private void saveChanges() {
        if (dirty) {
            MainActivity.favouriteCriteria.clear();

            for (int i = 0; i < items.size(); i++) {
                MainActivity.favouriteCriteria.put(((CriFavEntry) items.get(i)).path, ((CriFavEntry) items.get(i)).name);
            }

            // A fresh StringBuilder is passed in and is not read afterwards.
            MainActivity.saveFavouriteCriteria(this, new StringBuilder());
            dirty = false;
        }
    }

    /**
     * The one place that changes the selection: it stores the index in the shared static, repaints
     * the visible rows and refreshes the buttons.
     */
    private void selectItem(int position) {
        CriFavEntry.selected = position;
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
                            // Parse failures are swallowed, leaving position at -1.
                            position = Integer.parseInt(info);
                        } catch (Exception ex) {
                        }
                    }

                    if (!selected.trim().isEmpty() && position >= 0) {
                        pathHelper.parseCompact(((CriFavEntry) items.get(position)).path);
                        pathHelper.path = selected;
                        ((CriFavEntry) items.get(position)).label = pathHelper.describe(this, false);
                        ((CriFavEntry) items.get(position)).path = pathHelper.serialize();
                        refreshList();
                        dirty = true;
                    }
                }
            }
        }
    }

    /**
     * Sends each action button to its handler by view id; any other id does nothing.
     */
    public void onButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.conf_delete_crifav_btn:
                deleteSelected();
                break;
            case R.id.conf_move_crifav_up_btn:
                moveItem(true);
                break;
            case R.id.conf_move_crifav_down_btn:
                moveItem(false);
                break;
            case R.id.conf_edit_path_crifav_btn:
                editPath();
                break;
            case R.id.conf_rename_crifav_btn:
                renameItem();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_criteria_fav_manager);
        listView = findViewById(R.id.conf_crifav_list);
        listView.setOnItemClickListener(this);
        renameButton = findViewById(R.id.conf_rename_crifav_btn);
        editPathButton = findViewById(R.id.conf_edit_path_crifav_btn);
        deleteButton = findViewById(R.id.conf_delete_crifav_btn);
        moveUpButton = findViewById(R.id.conf_move_crifav_up_btn);
        moveDownButton = findViewById(R.id.conf_move_crifav_down_btn);

        ActionBar action = getSupportActionBar();

        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
        }

        loadItems();
        // Cleared after loading so that loading alone never leads to a save.
        dirty = false;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // A tap only selects a row; editing happens through the buttons.
        selectItem(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            // Finishing still runs onPause, so pending edits are saved on the way out.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Saving here covers every way of leaving, such as back, up or switching away; saveChanges
        // checks dirty again itself.
        if (dirty) {
            saveChanges();
        }

        super.onPause();
    }
}
