/*
 * Copies the folder named by the system property "folder", or the working directory by default,
 * into the emulated external storage, serves that storage through LocalDocumentsProvider and
 * starts MainActivity at its root. After the list thread and the main looper are done, the window
 * is drawn into a bitmap saved as a PNG, and the path line and every row's text are printed.
 */
package app.norlatix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import app.norlatix.stubs.LocalDocumentsProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. The folder given as -Dfolder is copied into the emulated
 * external storage, the documents provider stand-in serves that storage, and MainActivity opens at
 * its root. The screen goes to target/start-screen.png and the rows' texts to standard output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        Path source = Paths.get(System.getProperty("folder", "."));
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk yields a directory before anything inside it, so each directory exists
            // before files are copied into it.
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Each path is made relative to the source and resolved against storage, so the
                // source root maps onto the storage root itself.
                Path target = storage.toPath().resolve(source.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        // Registered before the activity is built, so MainActivity can reach the storage through
        // the provider from its first listing.
        LocalDocumentsProvider.register(storage);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Joined before the looper is drained so the rows the list thread posts are applied before
        // the screenshot.
        if (MainActivity.listThread != null)
            MainActivity.listThread.join();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size after setup() has laid it out;
        // Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so its target folder must already exist
        // or the stream fails to open.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Folder: " + ((TextView) activity.findViewById(R.id.main_path)).getText());
        ListView list = activity.findViewById(R.id.main_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("Row " + i + ": " + ((FileEntry) list.getAdapter().getItem(i)).displayText.toString().replace('\n', '|'));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
