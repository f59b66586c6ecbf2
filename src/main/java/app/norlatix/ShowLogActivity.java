/*
 * Shows the app's log as a list and lets the user copy or clear it. onCreate reads two files in
 * app-private storage into loadedEntries, the older file first, shows them through a LogAdapter
 * and scrolls to the last entry. The options menu offers help, clearing and copying the whole log.
 * Clearing empties the list and deletes both files. A long press on a row offers copying that
 * single message. Problems opening, reading or closing a file appear as extra list entries.
 */
package app.norlatix;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowLogActivity extends AppCompatActivity

{
    /**
     * Given to an adapter whenever the list must show nothing, so loadedEntries can be cleared and
     * refilled while no adapter is showing it.
     */
    private final List emptyEntries = new ArrayList();

    private ListView logListView;



    private void clearLog()

    {
        // The empty adapter goes in before loadedEntries is cleared, so the ListView is never
        // bound to a list that shrinks without a data-change notice.
        logListView.setAdapter(new LogAdapter(
                this, R.layout.log_list_item, emptyEntries)
        );

        loadedEntries.clear();

        final File filesDir = getFilesDir();

        final String fileName = "lightfe_log.txt";
        final File logFile = new File(filesDir, fileName);

        if (logFile.exists())

        logFile.delete();

        final String fileNameOld = "lightfe_log_old.txt";
        final File logFileOld = new File(filesDir, fileNameOld);

        if (logFileOld.exists())

        logFileOld.delete();
    }



    /**
     * Joins the messages of the adapter's current entries with a newline between them, so "a" and
     * "b" become "a\nb"; entries with a null message add nothing, including no separator.
     */
    private void copyEntireLog()

    {
        String message;

        final StringBuilder text = new StringBuilder();

        for (int i = 0; i < logListView.getAdapter().getCount(); i++)

        {
            final LogEntry logEntry =
                    (LogEntry) logListView.getAdapter().getItem(i);

            if (logEntry != null && logEntry.message != null)

            {
                message = logEntry.message;

                if (text.length() > 0)

                text.append("\n");

                text.append(message);
            }
        }

        AppUtils.copyToClipboard(this, text.toString(), "LightFE");
    }



    private void scrollToPosition(final int index)

    {
        // With an empty list, loadLog passes getCount() - 1 = -1, so the scroll is skipped.
        if (index < 0 || index >= logListView.getCount()) return;

        logListView.setSelection(index);
    }



    private void loadLog()

    {
        logListView.setAdapter(new LogAdapter(
                this, R.layout.log_list_item, emptyEntries)
        );

        loadedEntries.clear();

        // The old file is read before the current one, so entries come out oldest first and the
        // scroll to the last position shows the newest.
        readLogFile("lightfe_log_old.txt", loadedEntries);
        readLogFile("lightfe_log.txt", loadedEntries);

        logListView.setAdapter(new LogAdapter(
                this, R.layout.log_list_item, loadedEntries)
        );

        scrollToPosition(logListView.getCount() - 1);
    }

    /**
     * Holds the entries currently shown after a load; loadLog refills it and clearLog empties it.
     */
    List loadedEntries = new ArrayList();

    private void readLogFile(final String fileName, final List entries)

    {
        FileInputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        String line;
        int lineNum = 0;

        final File f = this.getFileStreamPath(fileName);

        // A missing file is not an error, so a first run or a cleared log simply adds no entries.
        if (!f.exists()) return;

        try
        {
            inputStream = openFileInput(fileName);
        }
        catch (Exception ex)

        {
            entries.add(new LogEntry(ex.toString()));

            return;
        }

        inputStreamReader = new InputStreamReader(inputStream);
        bufferedReader = new BufferedReader(inputStreamReader);

        try
        {
            while ((line = bufferedReader.readLine()) != null)

            {
                if (line.trim().length() == 0) continue;

                lineNum++;

                // A literal backslash followed by n becomes a real newline, so a multi-line
                // message stored on one line is shown on several.
                line = line.replace("\\n","\n");

                entries.add(new LogEntry(line));
            }
        }
        catch (Exception ex)

        {
            entries.add(new LogEntry(String.format(
                    Locale.US, "%s Line %d", ex.toString(), lineNum)
                    )
            );
        }

        try
        {
            // The readers are closed outer first; if one close throws, the closes after it are
            // skipped and one error entry is added.
            bufferedReader.close();

            inputStreamReader.close();

            inputStream.close();
        }
        catch (IOException ex)

        {
            entries.add(new LogEntry(String.format(
                        Locale.US,
                        "%s Close file failed %d.",
                        ex.toString(), lineNum
                    )
                )
            );
        }
    }



    @Override
    public boolean onContextItemSelected(final MenuItem item)

    // Handle item selection.

    {
        switch (item.getItemId())

        {
          case R.id.action_log_item_copy_to_clipboard:
          {
            // Without menu info no position is known; the item still counts as handled.
            if (item.getMenuInfo() == null) break;

            final int index = ((AdapterView.AdapterContextMenuInfo)
                    item.getMenuInfo()).position;

            // Guards against a position outside the current adapter, such as after the log was
            // cleared while the menu was open.
            if (index < 0 || index >= logListView.getAdapter().getCount()) break;

            AppUtils.copyToClipboard(
                    this,
                    ((LogEntry) logListView.getAdapter().getItem(index)).message,
                    "LightFE"
            );

            break;
          }

          default:
            return super.onContextItemSelected(item);
        }

        return true; // Handled.
    }



    @Override
    protected void onCreate(final Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_log);

        logListView = findViewById(R.id.log_list);

        // Show the Up button in the action bar ('Go Back'):
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)

        actionBar.setDisplayHomeAsUpEnabled(true);


        // The context menu is registered before loading, and onCreateContextMenu inflates it only
        // for the log list's id.
        registerForContextMenu(logListView);

        loadLog();
    }



    @Override
    public void onCreateContextMenu(final ContextMenu menu,
            final View listView, final ContextMenu.ContextMenuInfo menuInfo)

    {
        super.onCreateContextMenu(menu, listView, menuInfo);

        if (listView.getId() == R.id.log_list)

        {
          final MenuInflater inflater = getMenuInflater();

          inflater.inflate(R.menu.log_list_context_menu, menu);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(final Menu menu)

    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.show_log_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(final MenuItem item)

    // Handle options menu item selection.

    {
        switch (item.getItemId())

        {
          case R.id.action_show_log_help:
          {
            // Opens help at the log screen's topic key.
            MainActivity.showHelp("menureferenceshowlog", this);

            break;
          }

          case R.id.action_show_log_clear_log:
          {
            clearLog();

            break;
          }

          case R.id.action_copy_entire_log_list_to_clipboard:
          {
            copyEntireLog();

            break;
          }

          case android.R.id.home:
          {
            finish(); // "Go back".

            break;
          }

          default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

}
