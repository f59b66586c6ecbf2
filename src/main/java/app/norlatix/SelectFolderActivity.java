/*
 * Lets the user walk through folders, on the file system or through SAF, and hand one back to the
 * caller. onCreate reads the start folder, title, excluded path and extra info from the intent,
 * then calls showFolder. showFolder is the single place that sets currentPath and refills the
 * list. Taps on rows, the Up button and the select button all work from currentPath and rowPaths.
 * The select button returns RESULT_OK with the path, except for the excluded folder.
 */
package app.norlatix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import saf.SafDocument;

/**
 * Browses the subfolders of a file path or a SAF path and returns the shown folder as
 * SELECT_FOLDER_ACTIVITY_PATH, with SELECT_FOLDER_ACTIVITY_EXTRA_INFO echoed back unchanged.
 */
public class SelectFolderActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener
{
    /**
     * The folder on screen. Only showFolder sets it; it is what the select button returns and
     * where Up starts from.
     */
    private String currentPath;
    /**
     * May be null when the caller gives none; String.equals(null) is false, so then every folder
     * can be selected.
     */
    private String excludePath;
    /**
     * Passed back untouched, null included, so the caller can tell which request this result
     * answers.
     */
    private String extraInfo;

    private TextView pathView;
    private ListView listView;

    // Row paths, parallel to the rows shown; the ".." row, if any, comes first.
    private final List<String> rowPaths = new ArrayList<>();

    /**
     * Rebuilds rowPaths and the adapter together so that row i always opens rowPaths[i]. The order
     * is the ".." row when a parent exists, then the folders sorted by name.
     */
    private void showFolder(String path) {
        currentPath = path;
        rowPaths.clear();
        final List<String> rowNames = new ArrayList<>();
        final List<String[]> folders = new ArrayList<>(); // {name, path}

        // A SAF document that can't be resolved or listed adds no folders, so only the ".." row is
        // shown.
        if (MainActivity.isSafPath(path)) {
            final SafDocument doc = MainActivity.getSafDocument(this, path);
            final SafDocument[] children = (doc == null) ? null : doc.listChildren();
            if (children != null)
                for (SafDocument child : children)
                    if (child.isDirectory())
                        folders.add(new String[]{child.getName(), child.getUri().toString()});
        }
        else {
            // listFiles returns null for a folder it can't read, and that sends control down the
            // alternate and fallback listings.
            File[] children = new File(path).listFiles();
            // An unlistable folder shows the folders on its way to the roots, as MainActivity does;
            // those are folders even where they can't be looked at.
            final boolean onTheWay = children == null;
            if (onTheWay)
                children = MainActivity.listFilesAlternate(path);
            // Tried only after the alternate listing also gives null. If the fallback fails as
            // well, no folders are listed.
            if (children == null)
                children = MainActivity.listFilesFallback(path);
            if (children != null)
                for (File child : children)
                    if (onTheWay || child.isDirectory())
                        folders.add(new String[]{child.getName(), child.getPath()});
        }
        // Case-insensitive by display name, so "beta", "Alpha" become "Alpha", "beta". The sort is
        // stable, so names equal apart from case keep their listing order.
        Collections.sort(folders, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a[0], b[0]));

        // Null means path is at the top, and then no ".." row is added.
        final String parent = MainActivity.getParentPath(path);
        if (parent != null) {
            rowNames.add("..");
            rowPaths.add(parent);
        }
        for (String[] folder : folders) {
            rowNames.add(folder[0]);
            rowPaths.add(folder[1]);
        }

        pathView.setText(MainActivity.toReadablePath(path)
                + (MainActivity.isSafPath(path) ? " (SAF)" : ""));
        // A new adapter on every call; the row names line up index for index with rowPaths.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rowNames));
    }

    /**
     * Reacts only to sf_select_btn. The chosen folder is always the one shown, never a tapped row.
     */
    public void onButtonClicked(View v) {
        if (v.getId() == R.id.sf_select_btn) {
            // The excluded folder can't be returned, but its subfolders can.
            if (currentPath.equals(excludePath)) {
                Toast.makeText(this, "This folder cannot be selected", Toast.LENGTH_SHORT).show();
                return;
            }
            final Intent data = new Intent();
            data.putExtra("SELECT_FOLDER_ACTIVITY_PATH", currentPath);
            data.putExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO", extraInfo);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);
        pathView = findViewById(R.id.sf_path);
        listView = findViewById(R.id.sf_list);
        listView.setOnItemClickListener(this);

        final Intent intent = getIntent();
        final String title = intent.getStringExtra("SELECT_FOLDER_ACTIVITY_TITLE");
        excludePath = intent.getStringExtra("SELECT_FOLDER_ACTIVITY_EXCLUDE_PATH");
        extraInfo = intent.getStringExtra("SELECT_FOLDER_ACTIVITY_EXTRA_INFO");
        // An empty or missing start path falls back to the external storage root.
        String path = intent.getStringExtra("SELECT_FOLDER_ACTIVITY_CURRENT_PATH");
        // No start folder given: begin at the external storage root.
        if (path == null || path.isEmpty())
            path = Environment.getExternalStorageDirectory().getPath();

        // Show the Up button in the action bar; it goes up one folder.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (title != null)
                actionBar.setTitle(title);
        }

        // Runs last, because showFolder writes to pathView and listView, which must already be
        // found.
        showFolder(path);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Guards against a position outside rowPaths; the ".." row is index 0 when present.
        if (i >= 0 && i < rowPaths.size())
            showFolder(rowPaths.get(i));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes to the parent folder; at the top it closes the picker with no result.
            final String parent = MainActivity.getParentPath(currentPath);
            if (parent != null)
                showFolder(parent);
            else
                finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
