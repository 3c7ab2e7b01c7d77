/*
 * Puts pagers, adapters and a database helper that no screen uses yet to work, each called
 * directly the way a screen would call it. The page helper hosts an adapter in a ViewPager
 * attached to MainActivity's content view and waits until its first page shows list rows. The
 * tests then check row counts, a song copy to disk, and an add, find and delete round trip in
 * AssetsDataBaseHelper.
 */
package man.love.movie.maker;

import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import man.love.movie.maker.activity.MainActivity;
import man.love.movie.maker.dbhelper.AssetsDataBaseHelper;
import man.love.movie.maker.fragment.ViewPagerAdapter;
import man.love.movie.maker.fragment.ViewPagerAudioAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Parts that no screen uses yet still work when a screen calls them. */
public class SparePartsTest extends AppTestCase {

    @Test
    public void pagersListTheMoviesAndTheBundledSongs() throws Exception {
        // One movie file is prepared before the home screen opens, so the movies page is expected
        // to list exactly one row.
        HomeTest.movie("First Love.mp4", 1000);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);

        RecyclerView movies = page(home, new ViewPagerAdapter(home.getSupportFragmentManager(), 1, home,
                ImageLoader.getInstance()));
        assertEquals(1, movies.getAdapter().getItemCount());

        RecyclerView songs = page(home, new ViewPagerAudioAdapter(home.getSupportFragmentManager(), 1, home));
        // The song rows must match the files under the bundled assets folder "music" one for one.
        assertEquals(home.getAssets().list("music").length, songs.getAdapter().getItemCount());
        songs.getChildAt(0).findViewById(R.id.rlGridCell).performClick();
        File song = new File(appFolder(), "song/first_love.mp3");
        // Clicking the first song copies it into the app folder's song directory off the main
        // thread. The test therefore polls until the copy has content.
        waitUntil("the copied song", () -> song.length() > 0);
    }

    @Test
    public void instaImagesAreStoredFoundAndDeleted() throws Exception {
        AssetsDataBaseHelper db = new AssetsDataBaseHelper(RuntimeEnvironment.getApplication());
        db.addInstaImageDetail("http://insta.example/a.jpg");
        assertTrue(db.getInstaImage("http://insta.example/a.jpg"));
        // A lookup for an address that was never added must come back false, so a true result
        // cannot come from a lookup that always matches.
        assertFalse(db.getInstaImage("http://insta.example/b.jpg"));
        db.deleteInstaImage("http://insta.example/a.jpg");
        assertFalse(db.getInstaImage("http://insta.example/a.jpg"));
    }

    private static RecyclerView page(MainActivity home, FragmentStatePagerAdapter adapter) {
        ViewPager pager = new ViewPager(home);
        // Fragment adapters place pages into their container by view id, so the new pager needs a
        // unique id before the adapter is set.
        pager.setId(View.generateViewId());
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(pager);
        pager.setAdapter(adapter);
        // Pages and rows appear only after layout and fragment transactions run, so both are
        // polled rather than read at once.
        waitUntil("the page", () -> pager.getChildCount() > 0);
        RecyclerView list = (RecyclerView) pager.getChildAt(0).findViewById(R.id.rvAlubmPhotos);
        waitUntil("the rows", () -> list.getChildCount() > 0);
        return list;
    }
}
