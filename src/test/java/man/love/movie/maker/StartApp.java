/*
 * Fills the external storage with a few photos and a song, then launches the app the way the
 * launcher would and saves screenshots of the splash and home screens. The launcher activity is
 * looked up from the package manager, not named, so the test follows whatever the manifest
 * declares. Native graphics mode makes drawing produce real pixels. The qualifiers fix a 360 by
 * 640 dp screen at xhdpi, which is 720 by 1280 pixels.
 */
package man.love.movie.maker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import man.love.movie.maker.activity.MainActivity;

/**
 * The start command (README): a small gallery, the host's stand-ins, then the app from its
 * launcher to the home screen, with screenshots in target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        photo("DCIM/Camera", "IMG_0001.jpg", 640, 480, Color.rgb(230, 80, 120));
        photo("DCIM/Camera", "IMG_0002.jpg", 480, 640, Color.rgb(80, 160, 230));
        photo("Pictures/Holiday", "beach.jpg", 800, 600, Color.rgb(250, 200, 60));
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // Files.copy without options throws if the target already exists, so this relies on a
        // fresh external storage for each run.
        Files.copy(new File(System.getProperty("stub.root"), "lovemoviemaker/songs/sweet_melody.mp3").toPath(),
                new File(music, "sweet_melody.mp3").toPath());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The permission is granted before the launcher is built, so the splash goes straight on
        // toward home.
        grantStorage();
        final Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        screenshot(splash, "1-splash");

        waitUntil("the splash to end", () -> splash.isFinishing());
        final MainActivity main = next(splash, MainActivity.class);
        // Home is screenshotted only once a bundled song has been copied into the app folder, so
        // the capture shows the screen after that setup.
        waitUntil("the bundled songs", () -> new File(appFolder(), "music/true_love.mp3").exists());
        screenshot(main, "2-home");
    }

    static void screenshot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so this needs an activity that has been
        // set up and measured.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        // For PNG the quality argument is ignored, and the stream is closed only when compress
        // returns normally.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
