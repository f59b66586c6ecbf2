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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Edits the single file whose path is in the static filePath, which must be set before this
 * activity starts. The state is kept in static fields so it survives a recreation on a config
 * change. resetState() clears it on every exit path.
 */
public class TextEditorActivity extends AppCompatActivity {

    //Stores filePath for last file opened
    static String filePath = "";
    /**
     * Set only by the text watcher, for user edits. Back and the toolbar arrow read it to decide
     * whether to offer the save dialog. resetState(false) leaves it as it is.
     */
    static boolean modified = false;

    //True while the file still has to be loaded into the editor.
    //Set to false once the loaded text is shown and back to true by resetState()
    static boolean firstOpen = true;
    //Stores the full parent path of the last file opened
    static String parentPath = "";
    //Stores name (not full path) of the file being opened/saved
    static String fileName = "";
    //Stores the error messages generated while reading/writing the file
    static StringBuffer errorLog = new StringBuffer();

    EditText editText;

    ScrollView scrollView;


    private ProgressBar progressBar = null;
    private Uri fileUri = null;
    //Stores the file's text when getting it from the editText for saving
    private StringBuilder textBuffer = new StringBuilder();

    private AtomicBoolean loading = new AtomicBoolean(false);

    // Shared by all instances: a load that a recreated editor starts waits for the one still
    // running, and no idle thread is left behind per instance.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        scrollView = findViewById(R.id.scrollview_text_editor);
        editText = findViewById(R.id.et_text_editor);
        progressBar = findViewById(R.id.progress_bar_text_editor);
        setLoading(false);
        loading.set(false);

        //Get the URI from the file path
        fileUri = null;
        if(MainActivity.isContentUri(filePath)) {
            //File is a content URI
            parentPath = MainActivity.getParentPath(filePath);
            fileUri = Uri.parse(filePath);
        }
        else {
            File editorFile = new File(filePath);
            File parentFile = editorFile.getParentFile();
            // A bare name such as "a.txt" has no parent. The rest of setup is skipped, so there is
            // no text watcher and no load, and the error is already in errorLog for the save
            // dialog.
            if(parentFile == null) {
                resetState(true);
                FileUtils.appendLineToBuffer(errorLog, getString(R.string.failed_loading_file_decorated));
                Toast.makeText(this, getString(R.string.failed_loading_file_decorated), Toast.LENGTH_LONG).show();
                return;
            }
            parentPath = parentFile.getAbsolutePath();
            fileUri = Uri.fromFile(editorFile);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(FileUtils.getFileName(fileName));
        }



        //Set monospace typeface if the settings say so
        editText.setTypeface(AppSettings.internalMonospace? Typeface.MONOSPACE:Typeface.DEFAULT);

        if(AppSettings.darkMode) {
            editText.setTextColor(Color.WHITE);
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        }


        // Every onCreate loads the file until a live instance has shown its text. A later
        // recreation finds firstOpen false and keeps the text that the EditText restores.
        if(firstOpen) {
            // Setting the contents of the EditText triggers the text changed listener;
            // the loading flag keeps that from marking the text as modified
            //Focus on the editText
            editText.requestFocus();

            // The load starts 100 ms later on the main thread, and the actual reading then runs on
            // the single-thread executor.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLoading();
                }
            }, 100);
        }

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both conditions must hold, so text set by code while loading, or while the
                // editor has no focus, is not counted as a change.
                if(editText.isFocused() && !loading.get())
                    modified = true;
            }
        });
    }

    private void showSaveDialog() {
        // Snapshot of the editor text taken when the user leaves. saveFile() writes this buffer,
        // not the live EditText.
        textBuffer.setLength(0);
        textBuffer.append(editText.getText());
        //Show the error if needed and drop the changes
        if(errorLog.length() > 0) {
            showMessage(this, "Error", errorLog.toString() );
            resetState(true);
            textBuffer.setLength(0);
            return;
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Edit text file");
        builder1.setMessage("Text has changed.\nSave changes?");
        builder1.setPositiveButton(R.string.str_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveFile();
                    }
                });

        builder1.setNegativeButton(R.string.str_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        discardAndExit();
                    }
                });
        builder1.show();
    }

    //Resets all static vars used by this activity.
    // Call this at the point the activity is exiting, instead of an onFinish() override in case a
    // config change is coming
    static void resetState(boolean setModifiedFalse) {
        filePath = "";
        fileName = "";
        if(setModifiedFalse)
            modified = false;
        errorLog.setLength(0);
        firstOpen = true;
    }

    private void copyToClipboard(String s) {
        AppUtils.copyToClipboard(this, s, "LightFE");
    }

    /**
     * The view is looked up again, and nothing happens if it is not found.
     */
    private void scrollToEdge(boolean toTop) {
        ScrollView sv = findViewById(R.id.scrollview_text_editor);
        if(sv != null )
            sv.fullScroll(toTop? ScrollView.FOCUS_UP:ScrollView.FOCUS_DOWN);
    }

    private void discardAndExit() {
        resetState(true);
        finish();
    }

    private void showLoadedText() {
        supportInvalidateOptionsMenu();
        displayText();
    }

    /**
     * Runs on the executor. textBuffer is filled here, then display is posted to the main thread,
     * which reads and clears it.
     */
    private void loadInBackground() {
        readFile();
        handler.post(this::showLoadedText);
    }

    private void readFile() {
        // Set on the executor thread and cleared on the main thread in displayText() after
        // setText(). It is atomic because both threads touch it, and setting it here makes the
        // watcher ignore the text being put in.
        loading.set(true);
        textBuffer.setLength(0);
        try {
            InputStream inputStream = getContentResolver().openInputStream(fileUri);
            if(inputStream != null ) {
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                try {
                    char data[] = new char[1024];
                    while (true) {
                        int n = r.read(data);
                        if(n==-1)
                            break;
                        textBuffer.append(data,0, n);
                    }
                } finally {
                    // Closing the reader closes the stream too.
                    r.close();
                }
            }
            else {
                FileUtils.appendLineToBuffer(errorLog, "Null stream!");
            }
        }
        catch (Exception e) {
            FileUtils.appendLineToBuffer(errorLog, e.toString());
        }
    }

    private void displayText() {
        // A load that ends on an instance already closed or recreated leaves the loading to the
        // next one.
        if(!isFinishing() && !isDestroyed())
            firstOpen = false;
        setLoading(false);
        try {
            // On a read error the editor keeps whatever it had and textBuffer is not cleared here.
            if(errorLog.length() > 0 ) {
                showMessage(this, "Error", errorLog.toString());
            }
            else {
                editText.setText(textBuffer);
                //Release this ASAP
                textBuffer.setLength(0);
            }
            //Clear the loading state when the loading and setting the editText contents are done
            // so the text set above is not taken as a modification
            loading.set(false);
        }
        catch (Exception e) {
            FileUtils.appendLineToBuffer(errorLog, e.toString());
        }

    }

    private void saveFile() {
        OutputStream outputStream;

        try {
            //"rwt" truncates the existing file before writing
            outputStream = getContentResolver().openOutputStream(fileUri, "rwt");
            if(outputStream != null) {
                OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
                try {
                    // Writes the snapshot taken in showSaveDialog(), encoded as UTF-8.
                    writer.write(textBuffer.toString());
                } finally {
                    // Closing the writer closes the stream too.
                    writer.close();
                }
            }
            else {
                FileUtils.appendLineToBuffer(errorLog, "outputStream null!");
            }
        }
        catch (Exception e) {
            FileUtils.appendLineToBuffer(errorLog, e.toString());
        }

        // On failure the activity stays open with errorLog kept. The next back press still finds
        // modified true, and showSaveDialog() then shows the errors and drops the changes.
        if(errorLog.length() > 0) {
            showMessage(this, "Error", errorLog.toString() );
        }
        else {
            resetState(true);
            textBuffer.setLength(0);
            finish();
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

    private void showTextDialog(final String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        // Set up the buttons
        builder.setPositiveButton(R.string.str_copy_text_to_clipboard,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        copyToClipboard(text);
                    }
                }
        );

        builder.setNegativeButton(R.string.str_close,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        builder.show();
    }

    private void setLoading(boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

    }

    private void startLoading() {
        setLoading(true);
        executor.execute(this::loadInBackground);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if(modified) {
            showSaveDialog();
        }
        else {
            // Clear the static state before leaving so the next opened file starts from a first
            // load.
            resetState(false);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.text_editor_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_text_editor_monospace).setChecked(AppSettings.internalMonospace);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        if (itemId == R.id.action_text_editor_file_info) {
            StringBuilder properties = new StringBuilder();
            MainActivity.getFileProperties(this, filePath, properties);
            FileUtils.trimTrailingNewlines(properties);
            showTextDialog(properties.toString());
            return true;
        }
        else if(itemId == R.id.action_text_editor_scroll_top ) {
            scrollToEdge(true);
            return true;
        }
        else if(itemId == R.id.action_text_editor_scroll_bottom ) {
            scrollToEdge(false);
            return true;
        }
        else if(itemId == R.id.action_text_editor_monospace ) {
            item.setChecked( !item.isChecked());
            AppSettings.setInternalMonospace(this, item.isChecked());
            editText.setTypeface(AppSettings.internalMonospace? Typeface.MONOSPACE:Typeface.DEFAULT);
            return true;
        }
        else if(itemId == android.R.id.home) { //Toolbar back arrow
            // Same rule as onBackPressed(): ask only when the text was changed by the user.
            if(modified) {
                showSaveDialog();
            }
            else {
                resetState(false);
                finish();
            }
            return true;
        }
        else if(itemId == R.id.action_text_editor_help ) {
            MainActivity.showHelp("menuref_internaltexteditor", this);
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }
}
