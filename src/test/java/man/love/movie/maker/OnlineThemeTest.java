/*
 * Tests the online theme screens: the list opened from the movie maker's More button, the list
 * opened with the "isPush" extra, and both screens with no network. The fields maker and more hold
 * the movie maker and its for-result request from openThemesFromMaker. assertMakerShows needs
 * both, so it must run after that helper in the same test. A download passes only when the theme's
 * frame.png and dimen.txt exist under VideoFrame in the files dir, the screen finishes with
 * RESULT_OK, and that result, handed back to the maker, puts the frame's bitmap into slide_frame.
 */
package man.love.movie.maker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import man.love.movie.maker.activity.AlbumListActivity;
import man.love.movie.maker.activity.MainActivity;
import man.love.movie.maker.activity.OnlineListThemeActivity;
import man.love.movie.maker.activity.OnlinePushListThemeActivity;
import man.love.movie.maker.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OnlineThemeTest extends AppTestCase {

    private VideoMakerActivity maker;
    /**
     * Replaced each time More is opened, so a result is always matched with the latest request.
     */
    private ShadowActivity.IntentForResult more;

    @Test
    public void moreDownloadsThemeAndMovieMakerShowsIt() throws Exception {
        OnlineListThemeActivity themes = openThemesFromMaker();
        ListView list = themeList(themes, 2);
        // With no theme installed, TV Frame comes first.
        assertEquals(List.of("TV Frame", "Wooden Frame"), titles(list));
        waitUntil("the thumbnails", () -> {
            // Thumbnail loads post to the main thread, so every poll advances the looper by 100
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return thumb(list, 0).getDrawable() != null && thumb(list, 1).getDrawable() != null;
        });

        downloadButton(list, "TV Frame").performClick();
        assertMakerShows(themes, "n_thumb_tv_1");
        // After the download, the maker's strip holds three entries and Utils.framePostion is 2.
        assertEquals(2, Utils.framePostion);
        assertEquals(3, ((LinearLayout) maker.findViewById(R.id.llhsList)).getChildCount());
    }

    @Test
    public void downloadedThemeIsListedToApplyAndTheNewOneIsSelected() throws Exception {
        // Pre-installs the wooden theme by copying stub files from the stub.root directory into
        // the same path a download would use.
        File theme = new File(RuntimeEnvironment.getApplication().getFilesDir(), "VideoFrame/n_thumb_wooodn_1");
        theme.mkdirs();
        for (String name : new String[] {"frame.png", "dimen.txt"}) {
            Files.copy(new File(System.getProperty("stub.root"), "moviemaker/themes/n_thumb_wooodn_1/" + name).toPath(),
                    new File(theme, name).toPath());
        }
        OnlineListThemeActivity themes = openThemesFromMaker();
        ListView list = themeList(themes, 2);
        // An installed theme moves to the front of the list.
        assertEquals(List.of("Wooden Frame", "TV Frame"), titles(list));
        downloadButton(list, "TV Frame").performClick();
        assertMakerShows(themes, "n_thumb_tv_1");

        // A second trip from the same maker: more is replaced so that the next result matches this
        // request.
        maker.findViewById(R.id.btnmore).performClick();
        more = shadowOf(maker).getNextStartedActivityForResult();
        themes = Robolectric.buildActivity(OnlineListThemeActivity.class, more.intent).setup().get();
        list = themeList(themes, 2);
        View wooden = list.getChildAt(titles(list).indexOf("Wooden Frame"));
        // An installed theme offers Apply instead of Download.
        assertEquals("Apply", ((TextView) wooden.findViewById(R.id.tvDownload)).getText().toString());
        // Resetting to -1 means the wait for a value other than -1 in assertMakerShows proves that
        // the Apply result was handled.
        Utils.framePostion = -1;
        wooden.findViewById(R.id.btndownload).performClick();
        assertMakerShows(themes, "n_thumb_wooodn_1");
    }

    @Test
    public void pushListDownloadsThemeAndOpensPhotoPicker() {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), OnlinePushListThemeActivity.class)
                .putExtra("isPush", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        OnlinePushListThemeActivity themes = Robolectric.buildActivity(OnlinePushListThemeActivity.class, push)
                .setup().get();
        ListView list = themeList(themes, 2);
        assertEquals(List.of("TV Frame", "Wooden Frame"), titles(list));
        downloadButton(list, "Wooden Frame").performClick();
        // The push screen finishes after downloading. With Utils.isFromPush set, it starts the
        // album picker instead of handing back a result.
        waitUntil("the download", themes::isFinishing);
        assertTrue(new File(themes.getFilesDir(), "VideoFrame/n_thumb_wooodn_1/frame.png").isFile());
        assertTrue(new File(themes.getFilesDir(), "VideoFrame/n_thumb_wooodn_1/dimen.txt").isFile());
        assertTrue(Utils.isFromPush);
        assertEquals(AlbumListActivity.class.getName(),
                shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineThemeScreensLeaveForHome() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, each screen must finish and start home.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : List.of(OnlineListThemeActivity.class, OnlinePushListThemeActivity.class)) {
            Activity themes = Robolectric.buildActivity(screen).setup().get();
            waitUntil("leaving " + screen.getSimpleName(), themes::isFinishing);
            assertEquals(MainActivity.class.getName(),
                    shadowOf(themes).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private OnlineListThemeActivity openThemesFromMaker() throws IOException {
        for (int i = 1; i <= 3; i++) {
            // Writes frame_00001.jpg to frame_00003.jpg in LoveMovieMaker/tmp, each in a different
            // colour, so the maker has slides to open.
            photo("LoveMovieMaker/tmp", String.format("frame_%05d.jpg", i), 480, 480, Color.rgb(60 * i, 90, 200));
        }
        maker = Robolectric.buildActivity(VideoMakerActivity.class).setup().get();
        maker.findViewById(R.id.btnmore).performClick();
        more = shadowOf(maker).getNextStartedActivityForResult();
        // Request code 101 is the one receiveResult later replays.
        assertEquals(101, more.requestCode);
        assertEquals(OnlineListThemeActivity.class.getName(), more.intent.getComponent().getClassName());
        return Robolectric.buildActivity(OnlineListThemeActivity.class, more.intent).setup().get();
    }

    /** The downloaded theme's result, handed back to the movie maker, selects and shows its frame. */
    private void assertMakerShows(OnlineListThemeActivity themes, String name) {
        waitUntil("the download", themes::isFinishing);
        File frame = new File(themes.getFilesDir(), "VideoFrame/" + name + "/frame.png");
        assertTrue(frame.isFile());
        assertTrue(new File(frame.getParentFile(), "dimen.txt").isFile());
        assertEquals(Activity.RESULT_OK, shadowOf(themes).getResultCode());
        // Replays onActivityResult on the maker with the original request intent and the screen's
        // code and data.
        shadowOf(maker).receiveResult(more.intent, shadowOf(themes).getResultCode(), shadowOf(themes).getResultIntent());
        waitUntil("the frame", () -> Utils.framePostion != -1);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) maker.findViewById(R.id.slide_frame)).getDrawable();
        assertNotNull(shown);
        // The shown bitmap must have been decoded from the downloaded file itself.
        assertEquals(frame.getPath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
    }

    private static ListView themeList(Activity themes, int rows) {
        ListView list = (ListView) themes.findViewById(R.id.listView1);
        waitUntil("the theme list", () -> list.getChildCount() == rows);
        return list;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static ImageView thumb(ListView list, int row) {
        return (ImageView) list.getChildAt(row).findViewById(R.id.icon);
    }

    private static View downloadButton(ListView list, String title) {
        // A missing title gives index -1, so getChildAt returns null and the lookup throws.
        View row = list.getChildAt(titles(list).indexOf(title));
        assertEquals("Download", ((TextView) row.findViewById(R.id.tvDownload)).getText().toString());
        return row.findViewById(R.id.btndownload);
    }
}
