/*
 * Shows a text read-only in a TextView, either loaded through a file path or content URI or copied
 * from the static content string, with find, scroll, monospace and line-wrap options. Input comes
 * from static fields that onCreate reads; onCreate posts startLoading, which shows the progress
 * bar and runs loadInBackground on the shared single-thread executor. readContent fills the static
 * contentBuffer, cut off at about 100000 characters, and the result is posted back to the main
 * thread, where displayContent shows the text or the error. Because firstLoad and contentBuffer
 * are static, a recreation, such as the line-wrap toggle, shows the buffer again without reading.
 * Find keeps the last match offset and a history of up to 20 strings in a private file.
 */
package app.norlatix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextViewerActivity extends AppCompatActivity {

    /**
     * When empty, the text comes from content instead of a file, and fileUri stays null.
     */
    static String filePath = "";
    static String content = "";
    static String title = "";

    static boolean monospace = false;
    /**
     * Chooses between two layouts with their own view ids; changing it only takes effect through
     * recreate().
     */
    static boolean lineWrap = false;
    static boolean nightMode = false;


    //True while the text still has to be loaded; cleared once it is shown
    static boolean firstLoad=true;

    //The text shown in the viewer: read from the file, or copied from content
    // when no file path is set
    static StringBuilder contentBuffer = new StringBuilder();

    private ProgressBar progressBar = null;
    private TextView textView;
    private ScrollView scrollView;
    private Uri fileUri = null;
    /**
     * Filled by readContent on the executor thread and checked in displayContent; a non-empty
     * buffer means an error dialog is shown instead of the text.
     */
    private final StringBuffer errorBuffer = new StringBuffer();
    //True if max allowed size has been reached while loading
    private boolean truncated = false;

    /**
     * Most recent first, at most 20 entries, read lazily from the private history file the first
     * time the Find dialog opens with an empty list.
     */
    private final List findHistory = new ArrayList();
    //The last text searched for in the Find dialog
    private String searchText = "";
    //Character position in contentBuffer of the last match
    private int matchOffset = 0;

    // Shared by all instances: a load that a recreated viewer starts waits for the one still
    // running, and no idle thread is left behind per instance.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so the executor thread can hand the loaded text back to the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of the four ids below is picked the same way, so the views always come from the
        // layout that lineWrap selected.
        int id = lineWrap ? R.layout.activity_text_viewer_wrap : R.layout.activity_text_viewer;
        setContentView(id);
        id = lineWrap ? R.id.tv_text_viewer_wrap : R.id.tv_text_viewer;
        textView = findViewById(id);
        id = lineWrap ? R.id.progress_bar_text_viewer_wrap :R.id.progress_bar_text_viewer ;
        progressBar = findViewById(id);
        id = lineWrap? R.id.scrollview_text_viewer_wrap:R.id.scrollview_text_viewer;
        scrollView = findViewById(id);


        // Hides the progress bar until startLoading shows it; isBusy relies on its visibility.
        setLoading(false);
        errorBuffer.setLength(0);
        if(!filePath.isEmpty()) {
            if(MainActivity.isContentUri(filePath)) {
                fileUri = Uri.parse(filePath);
            }
            else fileUri = Uri.fromFile(new File(filePath));
        }

        if(monospace) {
            textView.setTypeface(Typeface.MONOSPACE);
        }
        else {
            textView.setTypeface(Typeface.DEFAULT);
        }

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
        else {
            MainActivity.logMessage("TB-TVA","actionBar null");
        }


        if(nightMode) {
            textView.setBackgroundColor(Color.BLACK);
            textView.setTextColor(Color.WHITE);
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        }


        // Until a live instance has shown the text, every creation loads it. A recreation after
        // that (a line wrap toggle or a configuration change) shows contentBuffer again.
        if(firstLoad) {
            //First load
            findHistory.clear();

            // Delays the load by 100 ms; this Handler uses the looper of the thread running
            // onCreate, which is the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoading();
                }
            }, 100);
        }
        else {
            // Shows the buffer kept from the earlier load, without any find highlight, and
            // refreshes the menu so the checkable items match.
            textView.setText(contentBuffer);
            supportInvalidateOptionsMenu();
        }
    }

    private void loadFindHistory() {
        findHistory.clear();
        // Both this path and openFileInput refer to the app's private files directory, so the
        // existence check covers the file that is then read.
        File historyFile = getBaseContext().getFileStreamPath("text_find_history.txt");
        if( historyFile.exists() ) {
            try {
                FileInputStream fis = getApplicationContext().openFileInput ("text_find_history.txt");
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader reader = new BufferedReader(isr);
                String line;
                while( (line = reader.readLine()) != null) {
                    // Blank or whitespace-only lines are skipped; on any exception the list keeps
                    // the lines read before it.
                    if(line.trim().length() == 0)
                        continue;
                    findHistory.add(line);
                }
                reader.close();
                isr.close();
                fis.close();
            }
            catch (Exception e) {
            }
        }
    }

    private void displayContent() {
        try {
            setLoading(false);
            // On an error firstLoad stays true, so the next creation of the viewer tries the load
            // again.
            if(errorBuffer.length() > 0 ) {
                showMessage(this, "Error", errorBuffer.toString());
            }
            else {
                // A load that ends on an instance already closed or recreated leaves the loading
                // to the next one.
                if(!isFinishing() && !isDestroyed())
                    firstLoad = false;
                // Shows the full buffer, including the truncation marker when the limit was hit.
                textView.setText(contentBuffer);
                if(truncated)
                    Toast.makeText(this, "File too large for this viewer. Shown text is truncated.", Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e) {
            MainActivity.logMessage("TB-TVA", e.toString());

        }

    }

    private void saveFindHistory() {
        try {
            // MODE_PRIVATE replaces the previous file, so it always holds the current list, one
            // entry per line, most recent first.
            FileOutputStream fos = getApplicationContext().openFileOutput ("text_find_history.txt", Context.MODE_PRIVATE);
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osw);
            for(Iterator it = findHistory.iterator(); it.hasNext(); ) {
                bw.write( (String)it.next() + "\n");
            }
            bw.close();
            osw.close();
            fos.close();
        }
        catch (IOException e) {
        }

    }

    private static void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        // Set up the buttons
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);

        builder.create().show();
    }

    /**
     * The close button's listener does nothing; the dialog closes by itself after any button.
     */
    private void showFileInfo(final String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        // Set up the buttons
        builder.setPositiveButton(R.string.str_copy_text_to_clipboard,
                (dialog, which) -> onCopyClicked(text, dialog, which));

        builder.setNegativeButton(R.string.str_close,
                (dialog, which) -> ignoreClick(dialog, which));
        builder.show();
    }

    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * The executor has a single thread, so this load runs only after any earlier load, from this
     * or an older instance, has finished.
     */
    private void startLoading() {
        setLoading(true);
        executor.execute(this::loadInBackground);
    }

    /**
     * lineWrap is the only static option not reset here, so the wrap choice carries over to the
     * next text shown.
     */
    static void resetState() {
        firstLoad = true;
        filePath = "";
        title = "";
        content = "";
        monospace = false;
        nightMode = false;
        contentBuffer.setLength(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.text_viewer_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Set the checkable options
        MenuItem item = menu.findItem(R.id.action_text_viewer_monospace);
        if(item!= null) {
            // Reads the state from the actual typeface rather than the monospace field.
            item.setChecked(textView.getTypeface() == Typeface.MONOSPACE);

        }
        item = menu.findItem(R.id.action_text_viewer_line_wrap);
        if(item != null)
            item.setChecked(lineWrap);
        // Find next needs a previous search string, so it stays disabled until one has been
        // entered.
        item = menu.findItem(R.id.action_text_viewer_find_next);
        if(item != null) {
            item.setEnabled(!searchText.isEmpty());
        }

        return true;
    }

    private void copyToClipboard(String s) {
        AppUtils.copyToClipboard(this, s, "LightFE");
    }

    private void scrollToEdge(boolean toTop) {
        if(toTop)
            scrollView.scrollTo(0,0);
        else {
            // Scrolls by the distance between the content's bottom edge and the viewport's bottom.
            // For a child bottom of 5000, no padding, scrollY 1000 and height 800, delta is 5000 -
            // 1800 = 3200, so the view ends at scrollY 4200 with the last line at the bottom.
            View lastChild = scrollView.getChildAt(scrollView.getChildCount() - 1);
            int bottom = lastChild.getBottom() + scrollView.getPaddingBottom();
            int sy = scrollView.getScrollY();
            int sh = scrollView.getHeight();
            int delta = bottom - (sy + sh);

            scrollView.smoothScrollBy(0, delta);
        }

    }

    private void showFindDialog(final String defaultText) {

        // Loads from the file only while the list is empty; after that the in-memory list is
        // reused.
        if(findHistory.size() == 0)
            loadFindHistory();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Find");
        builder.setMessage("Enter string to search for. The search is case sensitive.");

        // Create EditText for user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Input is limited to 20 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

        //Set last search
        input.setText(defaultText);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> performFind(input, dialog, which));

        builder.setNegativeButton("Cancel", (dialog, which) -> cancelDialog(dialog, which));

        // The History button appears only when there is at least one saved string.
        if(findHistory.size() > 0) {
            builder.setNeutralButton("History", (dialog, which) -> showHistoryDialog(dialog, which));
        }
        builder.show();
    }

    private boolean isBusy() {
        // A visible progress bar means a load is running between startLoading and displayContent.
        if(progressBar.getVisibility() == View.VISIBLE) {
            Toast.makeText(this, "App is busy - wait!", Toast.LENGTH_SHORT).show();
            return true;
        }
        else return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading, every item, the back arrow included, is passed to the superclass instead
        // of handled here.
        if(isBusy())
            return super.onOptionsItemSelected(item);

        // Handle item selection
        int itemId = item.getItemId();

        if (itemId == R.id.action_text_viewer_file_info) {
            StringBuilder properties = new StringBuilder();
            MainActivity.getFileProperties(this, filePath, properties);
            FileUtils.trimTrailingNewlines(properties);
            showFileInfo(properties.toString());
            return true;
        }
        else if (itemId == R.id.action_text_viewer_scroll_top) {
            scrollToEdge(true);
            return true;
        }
        else if (itemId == R.id.action_text_viewer_scroll_bottom) {
            scrollToEdge(false);
            return true;
        }
        else if(itemId == R.id.action_text_viewer_monospace ) {
            item.setChecked( !item.isChecked());
            // Stored in the static field so a recreation after a line-wrap toggle keeps the
            // typeface.
            monospace = item.isChecked();
            textView.setTypeface(monospace ? Typeface.MONOSPACE : Typeface.DEFAULT);
            return true;
        }
        else if(itemId == R.id.action_text_viewer_line_wrap ) {
            item.setChecked( !item.isChecked());
            lineWrap = item.isChecked();
            // onCreate then inflates the other layout and, with firstLoad false, shows
            // contentBuffer without reading the file again.
            recreate();
            return true;
        }
        else if(itemId == R.id.action_text_viewer_find ) {
            showFindDialog(searchText);
            return true;
        }
        else if(itemId == R.id.action_text_viewer_find_next ) {
            findText(true);
            return true;
        }
        else if(itemId == android.R.id.home) { //Toolbar back arrow
            finish();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void performFind(EditText input, DialogInterface dialog, int which) {
        // A new search always starts from the top; an empty string neither searches nor changes
        // the history.
        searchText = input.getText().toString();
        matchOffset = 0;
        if (searchText.length() > 0) {
            findText(false);
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Closes the Find dialog and opens the history list in its place.
     */
    private void showHistoryDialog(DialogInterface dialog, int which) {
        showHistoryChooser();
        dialog.cancel();
    }

    private void onHistorySelected(String[] items, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Reopens the Find dialog with the chosen string prefilled, so the user still confirms
        // with OK.
        showFindDialog(items[which]);
    }

    private void onCopyClicked(String text, DialogInterface dialog, int which) {
        copyToClipboard(text);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
        //do nothing
    }

    /**
     * Runs on the main thread after the background read; the menu is refreshed first so the items
     * match the loaded state.
     */
    private void showLoadedContent() {
        supportInvalidateOptionsMenu();
        displayContent();
    }

    private void loadInBackground() {
        readContent();
        handler.post(this::showLoadedContent);
    }

    private void readContent() {
        // Cleared first, so a repeated load does not append to an earlier text.
        contentBuffer.setLength(0);
        if(filePath.isEmpty()) {
            //Read from the content string
            if(content.length() > 100000) {
                // For a 150000-character content string, the first 100000 characters are kept and
                // the marker is added after them.
                truncated = true;
                contentBuffer.append(content, 0, 100000 ).append("\n<Text truncated>");
            }
            else
                contentBuffer.append(content);
        }
        else {
            try {
                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                if(inputStream != null ) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    try {
                        char data[] = new char[4096];
                        while (true) {
                            int n = r.read(data);
                            if(n==-1)
                                break;
                            // Checked before appending each chunk, so the buffer can pass 100000
                            // by up to one chunk. With full 4096-character reads, 25 chunks give
                            // 102400; the 26th read is dropped and the marker added. A text of
                            // exactly 102400 characters ends on the -1 read instead and is not
                            // marked truncated.
                            if (contentBuffer.length() > 100000) {
                                contentBuffer.append("\n<Text truncated>");
                                truncated = true;
                                break;
                            }
                            contentBuffer.append(data, 0, n);
                        }
                    } finally {
                        // Closing the reader closes the stream too.
                        r.close();
                    }
                }
                else {
                    errorBuffer.append("Null stream!");
                }

            }
            catch (Exception e) {
                // Appends the exception's toString, which displayContent shows in the error
                // dialog.
                errorBuffer.append(e);
            }
        }

    }

    //Scrolls the view so the line containing the given character offset is at the top
    void scrollToOffset( int offset) {
        if (textView.isFocused()) {
            textView.clearFocus();
        }
        Layout textLayout = textView.getLayout();
        // The layout is null until the TextView has been laid out, which is why findText calls
        // this from a global layout listener.
        if (textLayout != null) {
            // Get the line at the specified character offset
            int line = textLayout.getLineForOffset(offset);
            int y = textLayout.getLineTop(line);
            // Scroll to the Y position
            scrollView.scrollTo(0, y);
        } else {
            Toast.makeText(this, "Unexpected error!", Toast.LENGTH_LONG).show();
        }

    }

    void showHistoryChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose string");
        // The array is a snapshot for the dialog; the chosen index is looked up in it, not in the
        // live list.
        final String[] items = new String[findHistory.size()];
        findHistory.toArray(items);

        builder.setItems(items, (dialog, which) -> onHistorySelected(items, dialog, which));
        builder.show();
    }

    //Adds a text to the history if different from top item
    // Automatically saves history to file if needed
    void addToFindHistory(String text) {
        boolean save = false;
        if(text.length() > 0){
            //Empty texts aren't saved into the history
            if(!findHistory.contains(text)) {
                // New strings go to the front; the loop below then drops the oldest until 20
                // remain.
                findHistory.add(0, text);
                save = true;
                //Limit history size
                while(findHistory.size() > 20)
                    findHistory.remove(findHistory.size() - 1);
            }
            else {
                if(! ((String)findHistory.get(0)).equals(text)){
                    // Adding first and then removing the last index keeps one copy. For [a, b, c]
                    // and c, the list becomes [c, a, b, c], lastIndexOf gives 3, and removing it
                    // leaves [c, a, b].
                    findHistory.add(0,text); //Moves the text to the head of the list
                    int pos = findHistory.lastIndexOf(text);
                    if(pos > 0) {
                        findHistory.remove(pos);
                        save = true;
                    }
                }
            }
        }
        if(save) {
            saveFindHistory();
        }
    }

    void findText(boolean findNext) {
        // Find next continues just past the previous match. For "abc" found at 10, the search
        // resumes at 13, so overlapping matches are skipped. After a miss it starts at the top.
        if(findNext)
            matchOffset = matchOffset < 0 ? 0 : matchOffset + searchText.length();
        else
            addToFindHistory(searchText);
        // Returns -1 on a miss, which the next find next turns back into a search from the start.
        matchOffset = contentBuffer.indexOf(searchText, matchOffset);
        if(matchOffset >= 0) {
            // Highlights a copy of contentBuffer, so the buffer itself never holds spans and a
            // later search shows only the new match.
            Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(contentBuffer);
            wordToSpan.setSpan(new BackgroundColorSpan(Color.YELLOW), matchOffset, matchOffset + searchText.length(), 0);
            textView.setText(wordToSpan);
            // Wait for the layout pass to complete before scrolling
            textView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Reads matchOffset when the layout pass happens, so it scrolls to the
                            // current field value.
                            scrollToOffset(matchOffset);
                            // Remove the listener to prevent multiple calls
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
            );
        }
        else {
            // matchOffset is now -1, so the next find next starts again from the top.
            Toast.makeText(this,"\"" + searchText + "\" not found", Toast.LENGTH_LONG).show();
        }
    }

}
