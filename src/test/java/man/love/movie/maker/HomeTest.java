/*
 * Exercises the home screen under Robolectric in four cases: a first start with no movies, a list
 * of movies encoded beforehand together with its toolbar menu, the play, share and delete actions
 * on one row, and two movies made one after another from the same kept home screen. Test movies
 * come from movie(), which encodes a clip through encodeMovie and sets the file's modification
 * time so the list order is known in advance. row() and title() idle the main looper before
 * reading a RecyclerView row, so they see rows bound by the latest posted work. menu() fires a
 * toolbar item and returns the intent that was started. create() walks from the Create button
 * through the album picker and the arrange screen to the movie maker.
 */
package man.love.movie.maker;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import man.love.movie.maker.activity.AlbumListActivity;
import man.love.movie.maker.activity.MainActivity;
import man.love.movie.maker.activity.PrivacyPolicyActivity;
import man.love.movie.maker.activity.SelectImageActivity;
import man.love.movie.maker.activity.SettingsActivity;
import man.love.movie.maker.activity.VideoViewActivity;
import man.love.movie.maker.adapter.VideoListAdapter;
import man.love.movie.maker.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    @Test
    public void firstStartPreparesFolderAndSongsAndOffersCreate() throws Exception {
        // setupActivity runs create, start and resume, so the app folder must already exist by the
        // time it returns.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertTrue(appFolder().isDirectory());
        // Every bundled track under assets/music must be copied whole into the music folder. The
        // copy may still be running, so the test polls until the copy's length equals the asset's
        // byte count instead of only checking that the file exists.
        String[] songs = home.getAssets().list("music");
        assertTrue(songs.length > 0);
        for (String song : songs) {
            long size;
            try (InputStream in = home.getAssets().open("music/" + song)) {
                size = in.readAllBytes().length;
            }
            File copy = new File(appFolder(), "music/" + song);
            waitUntil("the copy of " + song, () -> copy.length() == size);
        }
        // With no movies on disk, the create-story panel shows and the movie list stays hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.llCreateStroy).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rvAlubmPhotos).getVisibility());
        // Both buttons must open the album picker. getNextStartedActivity consumes each start, so
        // the second check sees only its own click.
        for (int button : new int[] {R.id.ivBtnCreate, R.id.myMovie}) {
            home.findViewById(button).performClick();
            assertEquals(AlbumListActivity.class.getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * NATIVE graphics gives bitmaps real pixel data, which the thumbnail's centre-colour check
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsMoviesAndToolbarMenuStartsItsScreens() throws Exception {
        // At 1000 s, "First Love" is newer than "Second" at 500 s and is expected in row 0, so the
        // list runs newest first and shows titles without the extension.
        movie("First Love.mp4", 1000);
        movie("Second.mp4", 500);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.llCreateStroy).getVisibility());
        assertEquals("First Love", title(home, 0));
        ImageView thumb = (ImageView) row(home, 0).findViewById(R.id.ivVideoThumb);
        waitUntil("the movie's thumbnail", () -> thumb.getDrawable() instanceof BitmapDrawable);
        Bitmap frame = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        int pixel = frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        // The thresholds allow for lossy encoding: the frame only has to be strongly red, with red
        // above 200 and green below 60.
        assertTrue("the movie's red frame", Color.red(pixel) > 200 && Color.green(pixel) < 60);

        // A row rebound before its earlier thumbnail load ends keeps the thumbnail of its new row.
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvAlubmPhotos);
        ImageView secondThumb = (ImageView) row(home, 1).findViewById(R.id.ivVideoThumb);
        // Both rows must finish loading first, so the bitmap captured next is the second row's
        // final one.
        waitUntil("both thumbnails", () -> ((ImageView) row(home, 0).findViewById(R.id.ivVideoThumb)).getDrawable() != null
                && secondThumb.getDrawable() != null);
        Bitmap second = ((BitmapDrawable) secondThumb.getDrawable()).getBitmap();
        Cursor movies = ((VideoListAdapter) list.getAdapter()).getCursor();
        movies.moveToFirst();
        // Rebuilds the content URI the adapter loads for the first movie, which is the video base
        // URI plus the row's _id, so its memory-cache entry can be found.
        String first = MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + movies.getLong(movies.getColumnIndexOrThrow("_id"));
        // Evicting the first movie's bitmap makes the rebind to position 0 start a real load
        // instead of hitting the cache.
        MemoryCacheUtils.removeFromCache(first, ImageLoader.getInstance().getMemoryCache());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        // Binding the second holder to position 0 and at once back to 1 leaves a first-movie load
        // running for a holder that now belongs to row 1.
        list.getAdapter().bindViewHolder(holder, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        // The bitmap reappearing in the cache shows that the late load has finished.
        waitUntil("the first movie's late thumbnail",
                () -> !MemoryCacheUtils.findCachedBitmapsForImageUri(first, ImageLoader.getInstance().getMemoryCache()).isEmpty());
        // An extra 100 ms of main-looper time lets any posted display of the late bitmap run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // assertSame demands the very same bitmap object, so the late result must have been
        // dropped rather than drawn into row 1.
        assertSame(second, ((BitmapDrawable) secondThumb.getDrawable()).getBitmap());

        assertEquals(SettingsActivity.class.getName(), menu(home, R.id.action_settings).getComponent().getClassName());
        // Tell a Friend wraps an ACTION_SEND in a chooser. The inner intent's text must contain
        // the app's package id.
        Intent tell = menu(home, R.id.action_tellasfriend);
        assertEquals(Intent.ACTION_CHOOSER, tell.getAction());
        Intent send = tell.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=man.love.movie.maker"));
        Intent dev = menu(home, R.id.action_morebydev);
        assertEquals(Intent.ACTION_VIEW, dev.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Sample+Studio", dev.getDataString());
        assertEquals("market://details?id=man.love.movie.maker", menu(home, R.id.action_rateus).getDataString());
        assertEquals(PrivacyPolicyActivity.class.getName(),
                menu(home, R.id.action_privacypolicy).getComponent().getClassName());

        // With no active network, Rate Us starts nothing (menu returns null) and shows a toast
        // instead.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(menu(home, R.id.action_rateus));
        assertEquals("Please connect to Internet...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movieRowPlaysSharesAndDeletes() throws Exception {
        // Recent (2000 s) is newer than Old (1000 s), so it sits in row 0.
        File old = movie("Old.mp4", 1000);
        File recent = movie("Recent.mp4", 2000);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvAlubmPhotos);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Recent", title(home, 0));

        // Tapping the thumbnail hands the player the file's absolute path in the "videourl" extra.
        row(home, 0).findViewById(R.id.ivVideoThumb).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(recent.getAbsolutePath(), play.getStringExtra("videourl"));

        row(home, 0).findViewById(R.id.ivBtnShare1).performClick();
        assertSharesReadable(shadowOf(home).getNextStartedActivity(), recent);

        row(home, 0).findViewById(R.id.ivBtnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // An 8 dp margin on this narrow screen, as the fraction of its width that a window takes.
        assertEquals(Utils.dpToPx(8), confirm.getWindow().getAttributes().horizontalMargin * Utils.getScreenWidth(), 1);
        // Confirming deletes the file. The idle runs the posted list refresh, after which only
        // Recent is gone, the count drops to 1 and Old moves up to row 0.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recent.exists());
        assertTrue(old.exists());
        assertEquals("Video Deleted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Old", title(home, 0));
    }

    @Test
    public void secondMovieAfterComingHomeStartsEmpty() throws Exception {
        // Storage is granted before home starts, so the picker can read the photos.
        grantStorage();
        File a = photo("DCIM/Camera", "a.jpg", 640, 480, Color.RED);
        File b = photo("DCIM/Camera", "b.jpg", 640, 480, Color.GREEN);
        File c = photo("DCIM/Camera", "c.jpg", 640, 480, Color.BLUE);
        // Keeping the controller lets the same home instance be stopped, restarted and resumed, as
        // on a real return.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();

        VideoMakerActivity maker = create(home, a, b, c);
        assertEquals("3 Slides", VideoMakerTest.text(maker, R.id.tvNoofSlide));
        // Opens the frame strip, waits for its two entries and picks the first one.
        maker.findViewById(R.id.imgbtn_birthdayframe).performClick();
        LinearLayout frames = (LinearLayout) maker.findViewById(R.id.llhsList);
        waitUntil("the frames strip", () -> frames.getChildCount() == 2);
        frames.getChildAt(0).findViewById(R.id.llThumb).performClick();
        VideoMakerTest.encode(maker, VideoMakerTest.nameDialog(maker), "First", "temp");
        VideoViewActivity player = next(maker, VideoViewActivity.class);
        // Going back from the player and pressing Cancel in its dialog must lead to the home
        // screen.
        player.findViewById(R.id.ivBtnBack).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        // restart().resume() replays the return to the kept home, which must then list the new
        // movie in row 0.
        home.restart().resume();
        assertEquals("First", title(home.get(), 0));

        // The second movie uses only two photos, so "2 Slides" shows that nothing was left over
        // from the first run.
        maker = create(home, a, b);
        assertEquals("2 Slides", VideoMakerTest.text(maker, R.id.tvNoofSlide));
        File second = VideoMakerTest.encode(maker, VideoMakerTest.nameDialog(maker), "Second", "tmp");
        // ffprobe from the PATH prints only the container's duration, in seconds, as plain text.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", second.getPath()).start();
        String seconds = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Slides 2 s apart, the last one held for one output frame (0.5 s): three would give 4.5 s.
        assertEquals(2.5, Double.parseDouble(seconds), 0.2);
    }

    /** Create on the kept home, the photos picked, Next on the arrange screen: the movie maker. */
    private static VideoMakerActivity create(ActivityController<MainActivity> home, File... photos) {
        // Pausing and stopping home after the click mirrors the lifecycle of a screen covered by
        // the picker.
        home.get().findViewById(R.id.ivBtnCreate).performClick();
        home.pause().stop();
        // pickAndNext picks the given photos and presses Next, returning the arrange screen.
        SelectImageActivity arrange = AlbumListTest.pickAndNext(next(home.get(), AlbumListActivity.class), photos);
        arrange.findViewById(R.id.ivBtnNext).performClick();
        // The maker is started only after background work, so the test polls for the start rather
        // than reading it at once.
        waitUntil("the movie maker", () -> shadowOf(arrange).peekNextStartedActivity() != null);
        return next(arrange, VideoMakerActivity.class);
    }

    /**
     * The modification time is seconds × 1000 ms after the epoch; for example, 2000 gives
     * 2,000,000 ms. The home list orders rows by it.
     */
    static File movie(String name, long seconds) throws Exception {
        File file = encodeMovie(name, 1);
        file.setLastModified(seconds * 1000);
        return file;
    }

    private static Intent menu(MainActivity home, int item) {
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.maintoolbar);
        // performIdentifierAction must report the item as handled. The returned intent is null
        // when the item started nothing.
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        return shadowOf(home).getNextStartedActivity();
    }

    private static View row(MainActivity home, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvAlubmPhotos);
        // Returns null, and so throws, for a position that is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(MainActivity home, int position) {
        return ((TextView) row(home, position).findViewById(R.id.tvVideoTitle)).getText().toString();
    }
}
