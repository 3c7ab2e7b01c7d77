/*
 * Tests the music pickers. AudioSelectH is opened from VideoMakerActivity's add-music button. Its
 * love-song list merges the songs in the app's music folder with the server's list and hides the
 * download button for songs on disk. It returns a song's path and name only once that song is
 * stored. Other tests cover a failed download, the device's audio gallery, the offline case, and
 * AudioSelect's two pages under sliding tabs. Lists are found by adapter type anywhere in the
 * window.
 */
package man.love.movie.maker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import man.love.movie.maker.audio.AudioSelect;
import man.love.movie.maker.audio.AudioSelectH;
import man.love.movie.maker.audio.FreeAudioListAdapter;
import man.love.movie.maker.adapter.AudioListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioSelectTest extends AppTestCase {

    /**
     * The folder holding the server's song files, given by the stub.root system property; it is
     * read to copy songs and compare sizes.
     */
    private static final File SERVER_SONGS = new File(System.getProperty("stub.root"), "lovemoviemaker/songs");

    @Test
    public void loveSongListsLocalAndServerSongsDownloadsOneAndReturnsIt() throws Exception {
        File music = bundledSongs();
        // Copying sweet_melody in makes one server song already local.
        Files.copy(new File(SERVER_SONGS, "sweet_melody.mp3").toPath(), new File(music, "sweet_melody.mp3").toPath());
        AudioSelectH picker = openPicker();
        RecyclerView songs = list(picker, FreeAudioListAdapter.class);
        waitUntil("the server's songs", () -> songs.getAdapter().getItemCount() == 4);
        // Each song appears once, even sweet_melody, which is both on disk and on the server. The
        // names are sorted because row order isn't asserted.
        assertEquals(List.of("first_love.mp3", "forever_tune.mp3", "sweet_melody.mp3", "true_love.mp3"), sorted(songs));
        // Songs on disk show no download button.
        assertFalse(download(songs, "sweet_melody.mp3").isShown());
        assertFalse(download(songs, "true_love.mp3").isShown());

        // Tapping a song that isn't downloaded yet keeps the picker open.
        row(songs, "forever_tune.mp3").performClick();
        assertFalse(picker.isFinishing());
        download(songs, "forever_tune.mp3").performClick();
        File song = new File(music, "forever_tune.mp3");
        // The button hides once the file is complete; the size check then compares the file with
        // the server's copy.
        waitUntil("the download", () -> !download(songs, "forever_tune.mp3").isShown());
        assertEquals(new File(SERVER_SONGS, "forever_tune.mp3").length(), song.length());

        row(songs, "forever_tune.mp3").performClick();
        assertResult(picker, song.getPath(), "forever_tune");
    }

    @Test
    public void loveSongsComeBackOnTheRecreatedPickerAndABrokenDownloadLeavesNoFile() throws Exception {
        File music = bundledSongs();
        VideoMakerActivity maker = Robolectric.buildActivity(VideoMakerActivity.class).setup().get();
        maker.findViewById(R.id.ivBtnAddMusic).performClick();
        ActivityController<AudioSelectH> controller = Robolectric.buildActivity(AudioSelectH.class,
                shadowOf(maker).getNextStartedActivity()).setup();
        controller.recreate();
        RecyclerView songs = list(controller.get(), FreeAudioListAdapter.class);
        waitUntil("the server's songs", () -> songs.getAdapter().getItemCount() == 4);

        // A server that sends the first kilobyte of the song and then resets the connection.
        try (ServerSocket cut = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Port 0 gave the ServerSocket a free loopback port, with a queue of 5 pending
            // connections. This thread serves every connection the same cut-off reply until accept
            // fails.
            Thread server = new Thread(() -> {
                while (true) {
                    try (Socket client = cut.accept()) {
                        // Reads the request once without parsing it, only so the reply follows it.
                        client.getInputStream().read(new byte[4096]);
                        // The headers promise 100000 bytes but only 1024 are sent, so the body
                        // can't finish normally.
                        client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n"
                                + "x".repeat(1024)).getBytes(StandardCharsets.US_ASCII));
                        Thread.sleep(300);
                        // Linger on with timeout 0 makes the close at the end of this try send a
                        // reset instead of a normal close.
                        client.setSoLinger(true, 0);
                    } catch (IOException | InterruptedException e) {
                        // accept throws once the ServerSocket is closed at the end of the outer
                        // try, which ends this thread.
                        return;
                    }
                }
            });
            server.start();
            String proxyPort = System.getProperty("http.proxyPort");
            // Swapping http.proxyPort, which the run already sets, sends the app's download to
            // this socket. The old value is put back in finally.
            System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
            try {
                download(songs, "forever_tune.mp3").performClick();
                waitUntil("the failed download", () -> "File Download Error".equals(ShadowToast.getTextOfLatestToast()));
            } finally {
                System.setProperty("http.proxyPort", proxyPort);
            }
        }
        // The partial file is gone and the button is back, so the song can be downloaded again.
        assertFalse(new File(music, "forever_tune.mp3").exists());
        assertTrue(download(songs, "forever_tune.mp3").isShown());
    }

    @Test
    public void audioGalleryReturnsDeviceSong() throws Exception {
        // A song in the device's Music folder; the gallery tab is expected to list it by name
        // without the extension.
        File song = new File(Environment.getExternalStorageDirectory(), "Music/sweet_melody.mp3");
        song.getParentFile().mkdirs();
        Files.copy(new File(SERVER_SONGS, "sweet_melody.mp3").toPath(), song.toPath());
        AudioSelectH picker = openPicker();
        picker.findViewById(R.id.tvTabSecond).performClick();
        // Waits for the pager to settle on page 1 before its list is read.
        waitUntil("the audio gallery", () -> ((ViewPager) picker.findViewById(R.id.viewpager)).getCurrentItem() == 1);
        RecyclerView songs = list(picker, AudioListAdapter.class);
        assertEquals(List.of("sweet_melody"), names(songs));
        row(songs, "sweet_melody").performClick();
        assertResult(picker, song.getPath(), "sweet_melody");
    }

    @Test
    public void offlineLoveSongShowsLocalSongsAndAsksForInternet() throws Exception {
        bundledSongs();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the picker is expected to show only the bundled songs and the
        // connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioSelectH picker = openPicker();
        assertEquals(List.of("first_love.mp3", "true_love.mp3"), sorted(list(picker, FreeAudioListAdapter.class)));
        assertEquals("Please connect to Internet...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioSelectShowsTheTwoPagesUnderSlidingTabs() throws Exception {
        bundledSongs();
        AudioSelect select = Robolectric.buildActivity(AudioSelect.class).setup().get();
        RecyclerView songs = list(select, FreeAudioListAdapter.class);
        waitUntil("the love songs", () -> songs.getAdapter().getItemCount() == 4);
        // The tab views sit in the first child of sliding_tabs, one TextView per page.
        ViewGroup strip = (ViewGroup) ((ViewGroup) select.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals("Birthday Song", ((TextView) strip.getChildAt(0)).getText().toString());
        assertEquals("Audio Gallery", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(1).performClick();
        // Idling lets the tab click's work finish before the pager is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) select.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(List.of("first_love", "true_love"), names(list(select, AudioListAdapter.class)));
    }

    private static File bundledSongs() throws IOException {
        File music = new File(appFolder(), "music");
        music.mkdirs();
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Copies every file under the music assets. Files.copy throws if a target already exists,
        // so this helper runs at most once per test.
        for (String name : assets.list("music")) {
            try (InputStream in = assets.open("music/" + name)) {
                Files.copy(in, new File(music, name).toPath());
            }
        }
        return music;
    }

    private static AudioSelectH openPicker() {
        VideoMakerActivity maker = Robolectric.buildActivity(VideoMakerActivity.class).setup().get();
        maker.findViewById(R.id.ivBtnAddMusic).performClick();
        return next(maker, AudioSelectH.class);
    }

    /**
     * Checks that the picker finished with RESULT_OK and the expected audiopath and audioname
     * extras.
     */
    private static void assertResult(Activity picker, String path, String name) {
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(path, result.getStringExtra("audiopath"));
        assertEquals(name, result.getStringExtra("audioname"));
    }

    /** The shown list whose adapter is of the given kind. */
    private static RecyclerView list(Activity activity, Class<?> adapter) {
        return find(activity.getWindow().getDecorView(), adapter);
    }

    /**
     * Searches depth-first from the given view. The first match in child order wins, and null
     * comes back when no list with that adapter is in the tree.
     */
    private static RecyclerView find(View view, Class<?> adapter) {
        if (view instanceof RecyclerView && adapter.isInstance(((RecyclerView) view).getAdapter())) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = find(((ViewGroup) view).getChildAt(i), adapter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Only laid-out rows are read, in screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvDisplayName)).getText().toString());
        }
        return names;
    }

    private static List<String> sorted(RecyclerView list) {
        return names(list).stream().sorted().toList();
    }

    private static View row(RecyclerView list, String name) {
        // Row lookups go by the displayed name, so a name not currently shown finds no view.
        return list.getChildAt(names(list).indexOf(name)).findViewById(R.id.rlGridCell);
    }

    private static View download(RecyclerView list, String name) {
        return list.getChildAt(names(list).indexOf(name)).findViewById(R.id.ivBtnDownload);
    }
}
