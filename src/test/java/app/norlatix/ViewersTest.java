/*
 * Starts the text viewer, text editor, image viewer and help page the way their callers do: static
 * fields on each activity class are set, then the activity is built. setUp clears that static
 * state, which otherwise lasts from one test to the next. The text screens load on a worker
 * thread, so loaded() waits for their progress bar to go. Menu actions go through menu() and
 * click(), which rebuild and prepare the options menu so enabled and checked states are as the
 * activity set them; dialog(), info() and press() work on the newest AlertDialog.
 */
package app.norlatix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;

import app.norlatix.stubs.LocalDocumentsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J18-J21: text viewer, text editor, image viewer and help, started as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
    private final File storage = Environment.getExternalStorageDirectory();

    @Before
    public void setUp() {
        TextViewerActivity.resetState();
        TextViewerActivity.lineWrap = false;
        TextEditorActivity.resetState(true);
        ImageViewerActivity.clearState();
        // The settings that viewer() and editor() copy are set false so each test starts from
        // plain, unwrapped, light text.
        AppSettings.internalMonospace = AppSettings.internalLineWrap = AppSettings.darkMode = false;
    }

    private File write(String name, String text) throws Exception {
        File f = new File(storage, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the main looper's clock, so runnables posted with a delay up to ms are run too.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screens start loading 100 ms after onCreate, on a worker thread. */
    private static <T extends Activity> T loaded(ActivityController<T> c, int progressId) throws Exception {
        // 150 ms gets past the 100 ms start delay; then it polls up to 500 times, 10 ms apart,
        // draining the looper each time so the worker's posted result is applied, and returns
        // after that even if the bar still shows.
        idleFor(150);
        for (int i = 0; i < 500 && c.get().findViewById(progressId).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        return c.get();
    }

    /** The options menu as the action bar builds and prepares it. */
    private static Menu menu(Activity a) {
        // MenuBuilder keeps the checked and enabled flags that onPrepareOptionsMenu sets, so the
        // flags can be read back after the call.
        Menu m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    private static void click(Activity a, int id) {
        a.onOptionsItemSelected(menu(a).findItem(id));
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String info() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** As MainActivity.openFile and AboutActivity.openTextViewer start the viewer. */
    private static ActivityController<TextViewerActivity> viewer(String path, String title) {
        // State is cleared before the fields are set, so nothing from an earlier viewer is left
        // over.
        TextViewerActivity.resetState();
        TextViewerActivity.filePath = path;
        TextViewerActivity.title = title;
        TextViewerActivity.monospace = AppSettings.internalMonospace;
        TextViewerActivity.lineWrap = AppSettings.internalLineWrap;
        TextViewerActivity.nightMode = AppSettings.darkMode;
        return Robolectric.buildActivity(TextViewerActivity.class).setup();
    }

    private static String shown(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_text_viewer)).getText().toString();
    }

    private static void find(TextViewerActivity a, String text) {
        click(a, R.id.action_text_viewer_find);
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static int highlight(TextView tv) {
        Spanned s = (Spanned) tv.getText();
        BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
        // Start of the single highlight, or -1 when there is none or more than one.
        return spans.length == 1 ? s.getSpanStart(spans[0]) : -1;
    }

    private static boolean state(Activity a, int id, boolean checked) {
        // The menu is rebuilt on each call, so the flag read is the current one.
        return checked ? menu(a).findItem(id).isChecked() : menu(a).findItem(id).isEnabled();
    }

    @Test
    public void textViewerShowsFindsScrollsWrapsAndTellsFileInfo() throws Exception {
        // Worked layout: "needle" at offset 0, and on the line for i == 200 a capital "Needle" and
        // then a lowercase "needle"; a case-sensitive search skips the capital one.
        StringBuilder sb = new StringBuilder("needle at the top\n");
        for (int i = 0; i < 300; i++)
            sb.append("line ").append(i).append(i == 200 ? " Needle needle\n" : "\n");
        String text = sb.toString();
        File f = write("notes.txt", text);
        ActivityController<TextViewerActivity> c = viewer(f.getPath(), "notes.txt");
        TextViewerActivity a = loaded(c, R.id.progress_bar_text_viewer);
        TextView tv = a.findViewById(R.id.tv_text_viewer);
        ScrollView sv = a.findViewById(R.id.scrollview_text_viewer);
        assertEquals(text, shown(a));
        assertEquals("notes.txt", a.getSupportActionBar().getTitle());
        // Find next is disabled until a search has been made.
        assertFalse(state(a, R.id.action_text_viewer_find_next, false));
        assertFalse(state(a, R.id.action_text_viewer_monospace, true));
        assertFalse(state(a, R.id.action_text_viewer_line_wrap, true));

        // Case sensitive: "needle" at 0, then the one after "Needle" far down; after a miss, the top.
        find(a, "needle");
        assertEquals(0, highlight(tv));
        assertTrue(state(a, R.id.action_text_viewer_find_next, false));
        click(a, R.id.action_text_viewer_find_next);
        // The second hit is far down, so the view has scrolled to show it.
        assertEquals(text.indexOf("needle", 1), highlight(tv));
        assertTrue(sv.getScrollY() > 0);
        click(a, R.id.action_text_viewer_find_next);
        assertEquals("\"needle\" not found", ShadowToast.getTextOfLatestToast());
        // After the miss, the next search starts over from the top and finds offset 0 again.
        click(a, R.id.action_text_viewer_find_next);
        assertEquals(0, highlight(tv));
        find(a, "haystack");
        assertEquals("\"haystack\" not found", ShadowToast.getTextOfLatestToast());

        click(a, R.id.action_text_viewer_scroll_bottom);
        // Lets the smooth scroll run; computeScroll then applies its last frame.
        idleFor(1000);
        sv.computeScroll(); // the frame that ends the smooth scroll
        assertTrue(sv.getScrollY() > 0);
        click(a, R.id.action_text_viewer_scroll_top);
        assertEquals(0, sv.getScrollY());

        click(a, R.id.action_text_viewer_monospace);
        // The typeface changes at once and the menu shows the item checked.
        assertSame(Typeface.MONOSPACE, tv.getTypeface());
        assertTrue(state(a, R.id.action_text_viewer_monospace, true));
        click(a, R.id.action_text_viewer_file_info);
        assertTrue(info(), info().startsWith("Name: notes.txt\nPath: " + f.getPath() + "\nType: File\nSize: "));

        click(a, R.id.action_text_viewer_line_wrap);
        a = c.get();
        idle();
        // The wrapped text lives in a separate TextView, and the monospace choice made before
        // carries over to it.
        tv = a.findViewById(R.id.tv_text_viewer_wrap);
        assertEquals(text, tv.getText().toString());
        assertTrue(state(a, R.id.action_text_viewer_line_wrap, true));
        assertSame(Typeface.MONOSPACE, tv.getTypeface());

        // A rotation keeps the text, and so does a recreation.
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(turned);
        idle();
        assertEquals(text, ((TextView) c.get().findViewById(R.id.tv_text_viewer_wrap)).getText().toString());
        c.recreate();
        assertEquals(text, ((TextView) c.get().findViewById(R.id.tv_text_viewer_wrap)).getText().toString());
    }

    @Test
    public void textViewerReadsContentUriAndStringAndTruncatesAt100000() throws Exception {
        StringBuilder big = new StringBuilder();
        // 17-character lines are added until there are at least 150000 characters.
        while (big.length() < 150000)
            big.append("0123456789abcdef\n");
        write("big.txt", big.toString());
        // A content URI for the same file through the provider registered on storage, so the
        // viewer reads it as a document and not as a path.
        String uri = DocumentsContract.buildDocumentUriUsingTree(LocalDocumentsProvider.register(storage), "primary:big.txt").toString();
        // Recreated while it loads, the viewer still shows the text.
        TextViewerActivity a = loaded(viewer(uri, "big.txt").recreate(), R.id.progress_bar_text_viewer);
        String shown = shown(a);
        // A read through the URI may run past 100000 characters by less than 4096 before the
        // 17-character "\n<Text truncated>" marker is added.
        assertTrue(shown.length() > 100000 && shown.length() < 100000 + 4096 + 17);
        // What is shown before the marker is an exact prefix of the file.
        assertTrue(shown.endsWith("\n<Text truncated>") && big.indexOf(shown.substring(0, shown.length() - 17)) == 0);
        assertEquals("File too large for this viewer. Shown text is truncated.", ShadowToast.getTextOfLatestToast());
        click(a, R.id.action_text_viewer_file_info);
        // File info for the content URI still reports the file's path in storage.
        assertTrue(info(), info().startsWith("Name: big.txt\nPath: " + storage + "/big.txt\n"));

        TextViewerActivity.resetState();
        TextViewerActivity.content = big.toString();
        a = loaded(Robolectric.buildActivity(TextViewerActivity.class).setup(), R.id.progress_bar_text_viewer);
        // A text passed in as a string is cut at exactly 100000 characters.
        assertEquals(big.substring(0, 100000) + "\n<Text truncated>", shown(a));
    }

    @Test
    public void findHistoryKeepsNewestFirstCappedAt20AndOffersIt() throws Exception {
        TextViewerActivity.content = "abc s22";
        TextViewerActivity a = loaded(Robolectric.buildActivity(TextViewerActivity.class).setup(), R.id.progress_bar_text_viewer);
        // Worked: after s1..s22 the list is s22 down to s3, as only 20 are kept; adding s10 again
        // moves it to the front with no duplicate, and the empty string is ignored, giving s10,
        // s22, ..., s3.
        for (int i = 1; i <= 22; i++)
            a.addToFindHistory("s" + i);
        a.addToFindHistory("s10");
        a.addToFindHistory("");
        String[] lines = read(a.getFileStreamPath("text_find_history.txt")).split("\n");
        assertEquals(20, lines.length);
        assertEquals("s10 s22 s3", lines[0] + " " + lines[1] + " " + lines[19]);

        // A new viewer reads the file back and offers it through "History".
        TextViewerActivity.resetState();
        TextViewerActivity.content = "abc s22";
        a = loaded(Robolectric.buildActivity(TextViewerActivity.class).setup(), R.id.progress_bar_text_viewer);
        click(a, R.id.action_text_viewer_find);
        // The neutral button opens the history; item 1 is s22, which occurs at offset 4 of "abc
        // s22".
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("s10", shadowOf(dialog()).getItems()[0]);
        shadowOf(dialog()).clickOnItem(1);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, highlight(a.findViewById(R.id.tv_text_viewer)));
    }

    /** As MainActivity.openFile starts the editor. */
    private static TextEditorActivity editor(File f) throws Exception {
        TextEditorActivity.filePath = f.getPath();
        TextEditorActivity.fileName = f.getName();
        return loaded(Robolectric.buildActivity(TextEditorActivity.class).setup(), R.id.progress_bar_text_editor);
    }

    private static void type(TextEditorActivity a, String text) {
        EditText et = a.findViewById(R.id.et_text_editor);
        // Focus comes first, as when a user types, before the text is replaced.
        et.requestFocus();
        et.setText(text);
    }

    @Test
    public void textEditorSavesOrDiscardsAndKeepsMonospace() throws Exception {
        File f = write("edit.txt", "first version, rather long\n");
        TextEditorActivity.filePath = f.getPath();
        TextEditorActivity.fileName = f.getName();
        // Recreated while it loads, the editor still shows the file, so a save writes it whole.
        TextEditorActivity a = loaded(Robolectric.buildActivity(TextEditorActivity.class).setup().recreate(), R.id.progress_bar_text_editor);
        assertEquals("first version, rather long\n", ((EditText) a.findViewById(R.id.et_text_editor)).getText().toString());
        assertEquals("edit.txt", a.getSupportActionBar().getTitle());
        type(a, "grün");
        a.onBackPressed();
        idle();
        assertEquals("Text has changed.\nSave changes?", info());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // The file is written in UTF-8 and reads back as "grün".
        assertEquals("grün", read(f));

        AppSettings.internalMonospace = true;
        a = editor(f);
        EditText et = a.findViewById(R.id.et_text_editor);
        assertSame(Typeface.MONOSPACE, et.getTypeface());
        assertTrue(state(a, R.id.action_text_editor_monospace, true));
        click(a, R.id.action_text_editor_monospace);
        // Turning monospace off stores false both in the default preferences and in AppSettings.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("prefkey_internal_monospace", true) || AppSettings.internalMonospace);
        assertSame(Typeface.DEFAULT, et.getTypeface());
        click(a, R.id.action_text_editor_file_info);
        // Worked: "grün" is 4 characters but ü takes two bytes in UTF-8, so the size is 5 bytes.
        assertTrue(info(), info().startsWith("Name: edit.txt\nPath: " + f.getPath() + "\nType: File\nSize: 5 bytes"));
        // Up with an edit, then No: the file stays as it is.
        type(a, "discarded");
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        // Negative means don't save: the activity still finishes and the file keeps its old text.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals("grün", read(f));
    }

    @Test
    public void editorIsModifiedOnlyByTheUsersEdits() throws Exception {
        File f = write("plain.txt", "text");
        TextEditorActivity a = editor(f);
        // Loading the file does not count as an edit, so Back finishes without asking.
        assertFalse(TextEditorActivity.modified);
        a.onBackPressed();
        assertTrue(a.isFinishing());

        a = editor(f);
        type(a, "edited");
        assertTrue(TextEditorActivity.modified);
        a.onBackPressed();
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        // The next file opened after a save is not taken as changed.
        a = editor(write("other.txt", "other"));
        assertFalse(TextEditorActivity.modified);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * Writes a one-colour image and appends it to the static lists, so the order of the calls
     * gives the images their indexes.
     */
    private void image(String name, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(storage, name))) {
            b.compress(format, 90, out);
        }
        // As MainActivity.openFile lists every image of the folder.
        ImageViewerActivity.filePaths.add(new File(storage, name).getPath());
        ImageViewerActivity.fileTitles.add(name);
    }

    private static void touch(View v, int action, float... xy) {
        // xy holds x,y pairs, one per pointer; pointer ids are 0 to n-1 in the same order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static String shows(ImageViewerActivity a) {
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.fullscreen_content)).getDrawable()).getBitmap();
        // Title, bitmap size and four digits telling whether first, prev, next and last are
        // enabled.
        StringBuilder s = new StringBuilder(a.getSupportActionBar().getTitle() + " " + b.getWidth() + "x" + b.getHeight() + " ");
        for (int id : new int[]{R.id.action_image_viewer_first, R.id.action_image_viewer_prev, R.id.action_image_viewer_next, R.id.action_image_viewer_last})
            s.append(state(a, id, false) ? 1 : 0);
        return s.toString();
    }

    @Test
    public void imageViewerBrowsesPicksTellsSizeZoomsAndPans() throws Exception {
        image("a.png", 40, 30, Color.RED, Bitmap.CompressFormat.PNG);
        image("b.jpg", 64, 48, Color.BLUE, Bitmap.CompressFormat.JPEG);
        image("c.png", 20, 10, Color.GREEN, Bitmap.CompressFormat.PNG);
        ImageViewerActivity.currentIndex = 1;
        ImageViewerActivity a = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        // Index 1 is the middle image, so all four moves are enabled; at the first image only next
        // and last are (0011), at the last only first and prev (1100).
        assertEquals("b.jpg 64x48 1111", shows(a));
        click(a, R.id.action_image_viewer_file_info);
        assertTrue(info(), info().startsWith("Name: b.jpg\n") && info().endsWith("\n\nImage size, w x h: 64 x 48"));
        click(a, R.id.action_image_viewer_first);
        assertEquals("a.png 40x30 0011", shows(a));
        click(a, R.id.action_image_viewer_next);
        assertEquals("b.jpg 64x48 1111", shows(a));
        click(a, R.id.action_image_viewer_last);
        assertEquals("c.png 20x10 1100", shows(a));
        click(a, R.id.action_image_viewer_prev);
        assertEquals("b.jpg 64x48 1111", shows(a));
        click(a, R.id.action_image_viewer_list);
        assertEquals("c.png", shadowOf(dialog()).getItems()[2]);
        shadowOf(dialog()).clickOnItem(2);
        idle();
        assertEquals("c.png 20x10 1100", shows(a));

        // A tap hides the bars, the next one brings them back.
        ImageView iv = a.findViewById(R.id.fullscreen_content);
        touch(iv, MotionEvent.ACTION_DOWN, 50, 50);
        touch(iv, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(a.getSupportActionBar().isShowing());
        touch(iv, MotionEvent.ACTION_DOWN, 50, 50);
        touch(iv, MotionEvent.ACTION_UP, 50, 50);
        // The clock is advanced 400 ms before the check, so delayed work from the second tap has
        // run.
        idleFor(400);
        assertTrue(a.getSupportActionBar().isShowing());

        // Fingers going from 100 px to 200 px apart double the scale; a drag pans by its distance.
        float[] v = new float[9];
        // Puts pointer index 1 into the action bits, so the pointer-down and pointer-up refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(iv, MotionEvent.ACTION_DOWN, 100, 100);
        // The fingers start 100 px apart and the move spreads them to 200 px, from 50 to 250 on x.
        touch(iv, MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 100);
        touch(iv, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        touch(iv, MotionEvent.ACTION_POINTER_UP | second, 50, 100, 250, 100);
        touch(iv, MotionEvent.ACTION_UP, 50, 100);
        iv.getImageMatrix().getValues(v);
        assertEquals(2f, v[Matrix.MSCALE_X], 0.001f);
        float tx = v[Matrix.MTRANS_X];
        // Worked: a drag from (10,10) to (60,40) moves x by 50, so the translation grows by 50 at
        // the doubled scale.
        touch(iv, MotionEvent.ACTION_DOWN, 10, 10);
        touch(iv, MotionEvent.ACTION_MOVE, 30, 20);
        touch(iv, MotionEvent.ACTION_MOVE, 60, 40);
        touch(iv, MotionEvent.ACTION_UP, 60, 40);
        iv.getImageMatrix().getValues(v);
        assertEquals(tx + 50, v[Matrix.MTRANS_X], 0.001f);
        assertTrue(a.getSupportActionBar().isShowing());

        // Recreated with the list gone, as after its process was killed, the viewer closes.
        ImageViewerActivity.clearState();
        // With the lists cleared there is nothing to show, so the new viewer finishes at once.
        assertTrue(Robolectric.buildActivity(ImageViewerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void helpOpensTheShippedPageAtItsTopic() throws Exception {
        TextEditorActivity a = editor(write("h.txt", "h"));
        click(a, R.id.action_text_editor_help);
        // The help activity is built from the intent the editor actually started.
        Web1Activity w = Robolectric.buildActivity(Web1Activity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/help.html#menuref_internaltexteditor", shadowOf((WebView) w.findViewById(R.id.web_view1)).getLastLoadedUrl());
        // The \A delimiter makes Scanner return the whole asset as one token, and the anchor must
        // be in it so the URL's fragment finds its topic.
        String html = new Scanner(a.getAssets().open("help.html"), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("id=\"menuref_internaltexteditor\""));
    }
}
