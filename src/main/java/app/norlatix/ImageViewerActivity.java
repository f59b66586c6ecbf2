/*
 * Shows one image at a time from a shared static list of paths and titles, with menu navigation, a
 * picker dialog, a file info dialog and drag and pinch zooming. showCurrentImage is the central
 * path: it derives a Uri from the current path, sets the title, refreshes the menu, decodes the
 * bitmap into a field through loadImage, then either displays it or reports the errors collected
 * in errorBuffer through showImage. Touches become translate and scale changes on one Matrix
 * applied to the ImageView. A short tap toggles the action bar and system bars through delayed
 * Runnables posted on one Handler.
 */
package app.norlatix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageViewerActivity extends AppCompatActivity implements View.OnTouchListener {
    /**
     * Delay in milliseconds between hiding the action bar and hiding the system bars, or between
     * showing the system bars and showing the action bar.
     */
    private static final int ANIM_DELAY = 300;
    private final Handler handler = new Handler();
    /**
     * Paths and titles are parallel lists indexed by currentIndex. Being static, they outlive any
     * single viewer instance and are reset only by clearState. Entries are cast to String or
     * CharSequence when read.
     */
    static List filePaths = new ArrayList();
    static List fileTitles = new ArrayList();
    static int currentIndex = 0;
    /**
     * When set, reaching the first entry through the menu (or, for hitEndLimit, the last entry)
     * shows a toast saying more images might exist beyond the list.
     */
    static boolean hitStartLimit = false;
    static boolean hitEndLimit = false;
    private ImageView imageView;
    private Bitmap bitmap;
    /**
     * Size text shown in the file info dialog; loadImage resets it at the start of each load.
     */
    private String imageSizeInfo = "";
    /**
     * Collects load failures for the current image; it is cleared before each load and again after
     * it is reported.
     */
    private StringBuffer errorBuffer = new StringBuffer();

    /**
     * showCurrentImage sets this before loadImage, which opens it when the path is a content URI.
     */
    private Uri currentUri = null;

    /**
     * hideControls posts this after ANIM_DELAY, and showControls removes it so a pending hide
     * can't undo a quick show.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            imageView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    };

    /**
     * showControls posts this after ANIM_DELAY, and hideControls cancels it.
     */
    private final Runnable showActionBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    /**
     * Records whether hideControls or showControls ran last, so toggleControls knows which to call
     * next; onCreate starts it as true.
     */
    private boolean controlsVisible;

    /**
     * Resets the shared list and both limit flags so a new viewing session starts at index 0 with
     * no limit toasts.
     */
    static void clearState() {
        filePaths.clear();
        fileTitles.clear();
        currentIndex = 0;
        hitStartLimit = false;
        hitEndLimit = false;
    }

    // Builds a debug description of the event; the result is not used.
    private void logTouchEvent(MotionEvent event) {
        String dump = "";
        String names[] = { "DOWN" , "UP" , "MOVE" , "CANCEL" , "OUTSIDE" ,
                "POINTER_DOWN" , "POINTER_UP" , "7?" , "8?" , "9?" };
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        dump += "event ACTION_" + names[actionCode];
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN
                || actionCode == MotionEvent.ACTION_POINTER_UP) {
            // For pointer down and up, the bits above ACTION_POINTER_ID_SHIFT hold the index of
            // the pointer that changed.
            dump += "(pid " + (action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            dump += ")";
        }
        dump += "[";
        for (int i = 0;
             i < event.getPointerCount(); i++) {
            dump += "#" + i;
            dump += "(pid" + event.getPointerId(i);
            dump += ")=" + (int) event.getX(i);
            dump += "," + (int) event.getY(i);
            if (i + 1 < event.getPointerCount()) dump += "; ";
        }
        dump += "]";
    }

    /**
     * Decodes in two passes: first only the bounds, to learn the full size, then the pixels with a
     * sample size chosen from the pixel count.
     */
    private void loadImageFromPath(String _filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(_filePath, options);
        imageSizeInfo = String.format(Locale.US, "Image size, w x h: %d x %d",
                options.outWidth, options.outHeight);

        // downsample very large images
        if (options.outWidth * options.outHeight > 32576544) {
            options.inSampleSize = 4;
        } else if (options.outWidth * options.outHeight > 15925248) {
            options.inSampleSize = 2;
        } else {
            options.inSampleSize = 1;
        }
        // This must be cleared before the second decode, otherwise decodeFile again reads only the
        // bounds and returns no bitmap.
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(_filePath, options);
        if (options.inSampleSize > 1) {
            imageSizeInfo += String.format(Locale.US, "\nIn viewer: %d x %d",
                    bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /**
     * Hides the action bar at once and cancels any pending action bar show, then hides the system
     * bars after ANIM_DELAY.
     */
    private void hideControls() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        controlsVisible = false;
        handler.removeCallbacks(showActionBarRunnable);
        handler.postDelayed(hideSystemUiRunnable, ANIM_DELAY);
    }

    /**
     * Content URIs are decoded through a file descriptor with no downsampling, while plain paths
     * go through loadImageFromPath. Exceptions are not thrown on; they are appended to
     * errorBuffer for showImage to report.
     */
    private void loadImage() {
        try {
            imageSizeInfo = "";
            if (MainActivity.isContentUri((String) filePaths.get(currentIndex))) {
                ParcelFileDescriptor parcelFileDescriptor =
                        getContentResolver().openFileDescriptor(currentUri, "r");

                if (parcelFileDescriptor != null) {
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    // The descriptor is closed once decoding is done, and the size text comes from
                    // the decoded bitmap itself.
                    parcelFileDescriptor.close();
                    imageSizeInfo = String.format(Locale.US, "Image size (w x h): %d x %d",
                            bitmap.getWidth(), bitmap.getHeight());
                } else {
                    errorBuffer.append("Parcel desc null!");
                }
            } else {
                loadImageFromPath((String) filePaths.get(currentIndex));
            }
        } catch (Exception e) {
            errorBuffer.append(e.toString());
        }
    }

    /**
     * If loading left error text, the text is shown in a dialog and the buffer is cleared, and the
     * view keeps the bitmap it showed before; otherwise the newly decoded bitmap is set.
     */
    private void showImage() {
        try {
            if (errorBuffer.length() > 0) {
                showMessage("Error", errorBuffer.toString());
                errorBuffer.setLength(0);
            } else {
                imageView.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            showMessage("Error", e.toString());
        }
    }

    /**
     * The order matters: currentUri must be set before loadImage opens it for content paths, and
     * errorBuffer is cleared so that only this image's errors are reported.
     */
    void showCurrentImage() {
        currentUri = MainActivity.isContentUri((String) filePaths.get(currentIndex)) ?
                Uri.parse((String) filePaths.get(currentIndex)) :
                Uri.fromFile(new File((String) filePaths.get(currentIndex)));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle((CharSequence) fileTitles.get(currentIndex));
        }
        // Makes the system call onPrepareOptionsMenu again, so the navigation items match the new
        // index.
        invalidateOptionsMenu();
        errorBuffer.setLength(0);
        loadImage();
        showImage();
    }

    /**
     * Plain dialog whose OK button only dismisses it; showImage also uses it for load errors.
     */
    public void showMessage(String _title, String _text) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(_text);
        alertDialogBuilder.setTitle(_title);

        // set positive button: OK
        alertDialogBuilder.setPositiveButton("OK",null);
        alertDialogBuilder.setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated after its process was killed, the viewer has no image list left to show.
        if (filePaths.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_image_viewer);
        // Controls start out visible, so the first tap hides them.
        controlsVisible = true;

        imageView = findViewById(R.id.fullscreen_content);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        showCurrentImage();
        imageView.setOnTouchListener(this);
        // The matrix scale type makes the setImageMatrix calls in onTouch take effect.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer_menu, menu);
        return true;
    }

    private void copyToClipboard(String aText) {
        AppUtils.copyToClipboard(this, aText, "LightFE");
    }

    /**
     * The positive button copies the message to the clipboard through copyToClipboard, and the
     * close button relies on the dialog's default dismissal.
     */
    private void showFileInfo(final String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message);

        // set positive button: Copy message
        alertDialogBuilder.setPositiveButton(R.string.str_copy_text_to_clipboard,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        copyToClipboard(message);
                    }
                });

        // set negative button: Close
        alertDialogBuilder.setNegativeButton(R.string.str_close,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // close message window
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Lists every title; picking one jumps straight to that index and reloads through
     * showCurrentImage.
     */
    private void showFileList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select file");
        CharSequence[] titlesList = (CharSequence[]) fileTitles.toArray(new String[0]);
        builder.setItems(titlesList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
                currentIndex = index;
                showCurrentImage();
            }
        });
        builder.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_image_viewer_file_info) {
            StringBuilder info = new StringBuilder();
            // The file properties fill the builder first, and trailing newlines are trimmed so the
            // size text, when present, follows after exactly one blank line.
            MainActivity.getFileProperties(this, (String) filePaths.get(currentIndex), info);
            FileUtils.trimTrailingNewlines(info);
            if (imageSizeInfo != null && !imageSizeInfo.isEmpty()) {
                info.append("\n\n").append(imageSizeInfo);
            }
            showFileInfo(info.toString());
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else if ((id == R.id.action_image_viewer_prev) || (id == R.id.action_image_viewer_first)) {
            // Prev and first do nothing at index 0 but still report the item as handled. Example:
            // at index 3, prev gives 2 and first gives 0.
            if (currentIndex > 0) {
                if (id == R.id.action_image_viewer_first) {
                    currentIndex = 0;
                } else {
                    currentIndex--;
                }
                showCurrentImage();
                if (currentIndex == 0 && hitStartLimit) {
                    Toast.makeText(this, "Files limit reached. There might be more images.",
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        } else if ((id == R.id.action_image_viewer_next) || (id == R.id.action_image_viewer_last)) {
            // Example with 5 files at index 1: next gives 2 and last gives 4; at index 4 neither
            // changes anything.
            if (currentIndex < filePaths.size() - 1) {
                currentIndex = id == R.id.action_image_viewer_last ? filePaths.size() - 1 : currentIndex + 1;
                showCurrentImage();
                if (currentIndex == filePaths.size() - 1 && hitEndLimit) {
                    Toast.makeText(this, "Files limit reached. There might be more images.",
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        } else if (id == R.id.action_image_viewer_list) {
            showFileList();
            return true;
        }  else if (id == R.id.action_image_viewer_help) {
            MainActivity.showHelp("menuref_internalimageviewer", this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.action_image_viewer_prev).setEnabled(currentIndex > 0);
        menu.findItem(R.id.action_image_viewer_first).setEnabled(currentIndex > 0);
        menu.findItem(R.id.action_image_viewer_next).setEnabled(currentIndex < filePaths.size() - 1);
        menu.findItem(R.id.action_image_viewer_last).setEnabled(currentIndex < filePaths.size() - 1);
        // The list item is enabled only with more than one file, and the end items are disabled at
        // their ends to match the guards in onOptionsItemSelected.
        menu.findItem(R.id.action_image_viewer_list).setEnabled(filePaths.size() > 1);

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void showControls() {
        imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        controlsVisible = true;
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showActionBarRunnable, ANIM_DELAY);
    }

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Both helpers read pointers 0 and 1, so they are called only once a second pointer is down.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * matrix is the live transform, and savedMatrix is its snapshot at the start of a gesture.
     * Each move rebuilds matrix from the snapshot instead of adding to it, so the steps do not
     * compound.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Gesture state: NONE between gestures, DRAG after a finger goes down, and ZOOM after a second
     * finger lands far enough away.
     */
    int mode = NONE;

    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    /**
     * Finger spacing when zoom started; the scale factor is the current spacing divided by this.
     */
    float oldDist = 1;
    /**
     * downX, downY and moveCount detect a tap: where the gesture began and how many drag moves
     * followed.
     */
    float downX;
    float downY;
    int moveCount;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView view = (ImageView) v;
        // dump touch event
        logTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                // The tap origin is recorded only when no gesture is active, so a DOWN that
                // arrives mid-gesture doesn't move it.
                if (mode == NONE) {
                    moveCount = 0;
                    downX = event.getX();
                    downY = event.getY();
                }
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Pointers closer than 10 pixels are ignored, which keeps oldDist well above zero
                // and avoids huge scale jumps.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(midPoint, event);
                    mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A tap toggles the controls when the gesture is still in DRAG mode, had at most
                // one move, and ends within 4 pixels of the down point on both axes. Example: down
                // at (100,100) and up at (102,99) toggles; up at (110,100) does not.
                if (mode == DRAG && moveCount <= 1 &&
                        Math.abs(downX - event.getX()) < 4 &&
                        Math.abs(downY - event.getY()) < 4) {
                    toggleControls();
                }
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    ++moveCount;
                    matrix.set(savedMatrix);
                    float dx = event.getX() - startPoint.x;
                    float dy = event.getY() - startPoint.y;
                    matrix.postTranslate(dx, dy);
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Example: fingers 200 pixels apart at the start and 300 now give a scale
                        // of 1.5 around the midpoint saved at POINTER_DOWN.
                        float scale = (newDist / oldDist);
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }

        // The matrix is applied after every event, even when it is unchanged. Returning true keeps
        // the rest of the gesture coming to this listener.
        view.setImageMatrix(matrix);
        return true;
    }
}
