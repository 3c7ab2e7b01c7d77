/*
 * Drives the photo picker end to end under Robolectric. Gallery photos are written to external
 * storage and the PHOTOS tab lists them. Taps toggle selections and the toolbar counter. The
 * ALBUMS tab opens an album screen whose picks come back to the picker. Next hands the picks, in
 * tap order, to the arrange screen and the imagedetail table. The static helpers are shared with
 * other tests to pick photos, find grids, tap cells and read MediaStore ids and database rows.
 */
package man.love.movie.maker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import man.love.movie.maker.activity.AlbumListActivity;
import man.love.movie.maker.activity.DisplayAlbumActivity;
import man.love.movie.maker.activity.SelectImageActivity;
import man.love.movie.maker.fragment.AlbumFragment;
import man.love.movie.maker.fragment.PhotoFragment;
import man.love.movie.maker.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumListTest extends AppTestCase {

    @Test
    public void pickPhotosFromBothTabs() throws Exception {
        File a = photo("DCIM/Camera", "a.jpg", 640, 480, Color.RED);
        File b = photo("DCIM/Camera", "b.jpg", 640, 480, Color.GREEN);
        File c = photo("Pictures/Holiday", "c.jpg", 640, 480, Color.BLUE);
        // A photo in the app's own folder; the next assertions expect the picker to list only a, b
        // and c.
        photo("LoveMovieMaker", "own.jpg", 640, 480, Color.BLACK);

        ActivityController<AlbumListActivity> controller = Robolectric.buildActivity(AlbumListActivity.class).setup();
        AlbumListActivity screen = controller.get();
        RecyclerView photos = grid(screen, PhotoFragment.class);
        // Compared as sets because the test does not fix the order in which the gallery is listed.
        assertEquals(Set.of(uri(a), uri(b), uri(c)), Set.copyOf(photoUris()));
        assertEquals(3, photos.getAdapter().getItemCount());
        TextView counter = (TextView) screen.findViewById(R.id.toolbar_counter);

        // Pressing Next with nothing picked is expected to produce this toast.
        screen.findViewById(R.id.ivBtnNext).performClick();
        waitUntil("the toast", () -> "Select At Least One Image".equals(ShadowToast.getTextOfLatestToast()));

        // Tapping the same photo twice deselects it, so the counter goes to (1) and then back to
        // (0).
        tap(photos, photoUris(), b);
        assertEquals("(1)", counter.getText().toString());
        tap(photos, photoUris(), b);
        assertEquals("(0)", counter.getText().toString());
        tap(photos, photoUris(), c);
        assertEquals("(1)", counter.getText().toString());

        screen.findViewById(R.id.tvTabSecond).performClick();
        RecyclerView albums = grid(screen, AlbumFragment.class);
        // Rows read "name count badge". Camera holds a and b with nothing picked, so its badge is
        // empty, while Holiday shows 1 for the picked c.
        assertEquals("[Camera 2 , Holiday 1 1]", rows(albums).toString());
        albums.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        // Pausing and stopping the picker follows what the system does when the album screen
        // covers it, and the later restart() needs the stopped state.
        controller.pause().stop();
        DisplayAlbumActivity album = next(screen, DisplayAlbumActivity.class);
        RecyclerView albumGrid = (RecyclerView) album.findViewById(R.id.rvAlubmPhotos);
        waitUntil("the album's grid", () -> albumGrid.getChildCount() == 2);
        // The album grid follows the photo order of Utils.imageUri.get(0), so that list maps a to
        // its cell.
        tap(albumGrid, Utils.imageUri.get(0).images.stream().map(p -> p.imgUri.toString()).toList(), a);
        album.findViewById(R.id.ivBtnBack).performClick();
        assertTrue(album.isFinishing());
        // The album screen was built on its own, so its RESULT_OK is handed to the picker here.
        shadowOf(screen).receiveResult(new Intent(screen, DisplayAlbumActivity.class), Activity.RESULT_OK, null);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(2)", counter.getText().toString());
        // Picking a inside the album raises the counter to (2) and Camera's badge to 1.
        assertEquals("[Camera 2 1, Holiday 1 1]", rows(albums).toString());

        screen.findViewById(R.id.ivBtnNext).performClick();
        waitUntil("the arrange screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        next(screen, SelectImageActivity.class);
        // The picks keep tap order, c before a, rather than gallery or album order.
        assertEquals(List.of(uri(c), uri(a)), Utils.selectImageList.stream().map(p -> p.imgUri).toList());
        // Each pick is stored with a position counting from 1 in tap order.
        assertEquals(List.of(uri(c) + " 1", uri(a) + " 2"), table("SELECT imguri, imgpos FROM imagedetail ORDER BY imgpos"));
    }

    @Test
    public void recreatedPickerListsAgainAndAlbumNextWorksAfterEmptyTry() throws Exception {
        File a = photo("DCIM/Camera", "a.jpg", 640, 480, Color.RED);
        ActivityController<AlbumListActivity> controller = Robolectric.buildActivity(AlbumListActivity.class).setup();
        controller.recreate();
        AlbumListActivity screen = controller.get();
        assertEquals(1, grid(screen, PhotoFragment.class).getAdapter().getItemCount());
        screen.findViewById(R.id.tvTabSecond).performClick();
        RecyclerView albums = grid(screen, AlbumFragment.class);
        // Camera holds one photo and no pick yet, so the badge column is empty.
        assertEquals("[Camera 1 ]", rows(albums).toString());

        albums.getChildAt(0).findViewById(R.id.llGridCell).performClick();
        controller.pause().stop();
        DisplayAlbumActivity album = next(screen, DisplayAlbumActivity.class);
        album.findViewById(R.id.ivBtnNext).performClick();
        waitUntil("the toast", () -> "Select At Least One Image".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView albumGrid = (RecyclerView) album.findViewById(R.id.rvAlubmPhotos);
        waitUntil("the album's grid", () -> albumGrid.getChildCount() == 1);
        tap(albumGrid, List.of(uri(a)), a);
        // Next from the album screen opens the arrange screen itself, so next() reads the intent
        // from album, not from the picker.
        album.findViewById(R.id.ivBtnNext).performClick();
        waitUntil("the arrange screen", () -> shadowOf(album).peekNextStartedActivity() != null);
        next(album, SelectImageActivity.class);
        assertEquals(List.of(uri(a)), Utils.selectImageList.stream().map(p -> p.imgUri).toList());
    }

    /** Opens the picker (or uses the given one), taps the photos on the PHOTOS tab and presses Next. */
    static SelectImageActivity pickAndNext(AlbumListActivity screen, File... photos) {
        // A null screen builds a fresh picker; passing one lets a caller reuse a picker it already
        // prepared.
        AlbumListActivity picker = screen != null ? screen : Robolectric.buildActivity(AlbumListActivity.class).setup().get();
        RecyclerView grid = grid(picker, PhotoFragment.class);
        for (File photo : photos) {
            tap(grid, photoUris(), photo);
        }
        picker.findViewById(R.id.ivBtnNext).performClick();
        waitUntil("the arrange screen", () -> shadowOf(picker).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off Robolectric's list, unlike the peek in the
        // wait above.
        Intent arrange = shadowOf(picker).getNextStartedActivity();
        assertEquals(SelectImageActivity.class.getName(), arrange.getComponent().getClassName());
        // A shown screen has the window focus, which the grid's long-press needs.
        return Robolectric.buildActivity(SelectImageActivity.class, arrange).setup().windowFocusChanged(true).get();
    }

    /** The grid of the pager's page once it shows its first cells. */
    static RecyclerView grid(AlbumListActivity screen, Class<? extends Fragment> page) {
        // A one-element array lets the lambda hand its match out, since a lambda can't assign a
        // local variable.
        RecyclerView[] found = new RecyclerView[1];
        waitUntil(page.getSimpleName(), () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (page.isInstance(f) && f.getView() != null) {
                    found[0] = (RecyclerView) f.getView().findViewById(R.id.rvAlubmPhotos);
                    // Returns false while the page has no cells yet, so waitUntil keeps idling the
                    // looper until the grid is laid out.
                    return found[0].getChildCount() > 0;
                }
            }
            return false;
        });
        return found[0];
    }

    private static List<String> photoUris() {
        // The order of Utils.imageUri2 is the PHOTOS grid's adapter order, which tap relies on to
        // find a cell.
        return Utils.imageUri2.stream().map(p -> p.imgUri.toString()).collect(Collectors.toList());
    }

    static void tap(RecyclerView grid, List<String> uris, File photo) {
        // Only cells the RecyclerView has bound can be found, so the photo must be in uris and
        // currently laid out.
        grid.findViewHolderForAdapterPosition(uris.indexOf(uri(photo))).itemView.findViewById(R.id.ivSelection).performClick();
    }

    /** Album rows as "name count badge". */
    private static List<String> rows(RecyclerView albums) {
        List<String> rows = new ArrayList<>();
        // Reads only the rows currently laid out, in screen order.
        for (int i = 0; i < albums.getChildCount(); i++) {
            View row = albums.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tvAlbumName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvNoOfImg)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvCount)).getText());
        }
        return rows;
    }

    /** The gallery's content URI of a photo file. */
    static String uri(File photo) {
        // Looks up the MediaStore row whose _data column holds the file's absolute path. A file
        // with id 12 gives EXTERNAL_CONTENT_URI followed by /12.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=?",
                new String[] {photo.getAbsolutePath()}, null)) {
            c.moveToFirst();
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + c.getLong(0);
        }
    }

    /** Rows of the app's picks database, columns joined by spaces. */
    static List<String> table(String sql) {
        File file = RuntimeEnvironment.getApplication().getDatabasePath("imgdata.sqlite");
        List<String> rows = new ArrayList<>();
        // Opened read-only, so the check can't change what the app stored.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                // Every column is read as text. For example, a row with imguri U and imgpos 1
                // becomes "U 1".
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append(' ').append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
