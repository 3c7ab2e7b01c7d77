/*
 * Base for the app's Robolectric tests. Before each test it starts StubWebServer, empties
 * FileProvider's static root cache, registers MediaStoreProvider for the media authority, and
 * resets the static selection state in Utils. The helpers let a test run the main looper until
 * work from other threads lands. They also make gallery photos and movies, open the screen an
 * activity just started, and check share intents.
 */
package man.love.movie.maker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import man.love.movie.maker.utils.Utils;
import stubs.host.MediaStoreProvider;
import stubs.host.StubWebServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on the host's stand-ins (web server, MediaStore) with the shared screen state of
 * Utils reset, and helps follow the app from screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startHost() throws ReflectiveOperationException {
        StubWebServer.start();
        // FileProvider keeps the roots it read first, but each test has a new external storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so reflection opens it. Clearing it affects every
        // FileProvider authority, and the next lookup builds its roots again for the current
        // storage folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The lists and flags in Utils are static and shared by every screen, so values from an
        // earlier test are emptied or set back here.
        Utils.selectImageList.clear();
        Utils.selectTmpImageList.clear();
        Utils.cropSelection.clear();
        Utils.imageUri.clear();
        Utils.imageUri2.clear();
        Utils.listBid.clear();
        Utils.listImgid.clear();
        Utils.pos = -1;
        Utils.framePostion = -1;
        Utils.isFromPush = false;
        Utils.isFromOnlineFrame = false;
    }

    /** Runs the main looper until done holds; AsyncTasks and image loads finish on other threads. */
    public static void waitUntil(String what, BooleanSupplier done) {
        // The deadline is 60000 ms, one minute, after which the test fails naming what it waited
        // for.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling first runs posted callbacks, such as AsyncTask results, before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // A short sleep gives the background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static File appFolder() {
        return new File(Environment.getExternalStorageDirectory(), "LoveMovieMaker");
    }

    /** A photo of the gallery: a w x h JPEG in the given folder of external storage. */
    public static File photo(String folder, String name, int w, int h, int color) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour keeps the photos apart; the JPEG is written at quality 90.
        new Canvas(bitmap).drawColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** A real movie in the app folder: seconds of one colour at a frame a second, made with ffmpeg. */
    public static File encodeMovie(String name, int seconds) throws Exception {
        File file = new File(appFolder(), name);
        file.getParentFile().mkdirs();
        // Needs ffmpeg on the PATH. lavfi's color source makes a 64x64 red clip at one frame a
        // second that lasts the given number of seconds.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "color=c=red:s=64x64:r=1:d=" + seconds, "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
        // A non-zero exit code fails the test; inheritIO puts ffmpeg's errors in the test output.
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    /** The screen that from started last, opened as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent, so a second call returns the screen started
        // after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from, intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A share chooser whose video is a content Uri that the receiving app may read: the movie's bytes. */
    public static void assertSharesReadable(Intent chooser, File movie) throws IOException {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        // The grant flag is what lets the receiving app read the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            // Reading through the content resolver checks that the Uri resolves to exactly the
            // movie file's bytes.
            assertArrayEquals(Files.readAllBytes(movie.toPath()), in.readAllBytes());
        }
    }

    public static void grantStorage() {
        ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
