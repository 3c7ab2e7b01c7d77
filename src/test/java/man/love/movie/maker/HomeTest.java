package man.love.movie.maker;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import man.love.movie.maker.activity.AlbumListActivity;
import man.love.movie.maker.activity.MainActivity;
import man.love.movie.maker.activity.PrivacyPolicyActivity;
import man.love.movie.maker.activity.SettingsActivity;
import man.love.movie.maker.activity.VideoViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestCase {

    @Test
    public void firstStartPreparesFolderAndSongsAndOffersCreate() throws Exception {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertTrue(appFolder().isDirectory());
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
        assertEquals(View.VISIBLE, home.findViewById(R.id.llCreateStroy).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rvAlubmPhotos).getVisibility());
        for (int button : new int[] {R.id.ivBtnCreate, R.id.myMovie}) {
            home.findViewById(button).performClick();
            assertEquals(AlbumListActivity.class.getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void listsMoviesAndToolbarMenuStartsItsScreens() throws Exception {
        movie("First Love.mp4", 1000);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.llCreateStroy).getVisibility());
        assertEquals("First Love", title(home, 0));

        assertEquals(SettingsActivity.class.getName(), menu(home, R.id.action_settings).getComponent().getClassName());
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

        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(menu(home, R.id.action_rateus));
        assertEquals("Please connect to Internet...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movieRowPlaysSharesAndDeletes() throws Exception {
        File old = movie("Old.mp4", 1000);
        File recent = movie("Recent.mp4", 2000);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvAlubmPhotos);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Recent", title(home, 0));

        row(home, 0).findViewById(R.id.ivVideoThumb).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(recent.getAbsolutePath(), play.getStringExtra("videourl"));

        row(home, 0).findViewById(R.id.ivBtnShare1).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertEquals(Uri.parse(recent.getAbsolutePath()), send.getParcelableExtra(Intent.EXTRA_STREAM));

        row(home, 0).findViewById(R.id.ivBtnDelete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recent.exists());
        assertTrue(old.exists());
        assertEquals("Video Deleted Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Old", title(home, 0));
    }

    static File movie(String name, long seconds) throws Exception {
        File file = new File(appFolder(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        file.setLastModified(seconds * 1000);
        return file;
    }

    private static Intent menu(MainActivity home, int item) {
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.maintoolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        return shadowOf(home).getNextStartedActivity();
    }

    private static View row(MainActivity home, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rvAlubmPhotos);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(MainActivity home, int position) {
        return ((TextView) row(home, position).findViewById(R.id.tvVideoTitle)).getText().toString();
    }
}
