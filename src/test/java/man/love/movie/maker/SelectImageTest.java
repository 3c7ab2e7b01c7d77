/*
 * Tests the arrange screen that follows photo picking. Each test writes photos with photo(),
 * reaches the screen through AlbumListTest.pickAndNext, and then acts through DynamicGridView
 * touches and button clicks. The picks live in three places: Utils.selectImageList, the
 * imagedetail and cropdetail tables read through AlbumListTest.table, and files under the app
 * folder. assertOrder requires the in-memory picks and the table rows sorted by imgpos to agree.
 * drag, edit and delete each idle or wait on the main looper before returning, so the next check
 * sees the finished update.
 */
package man.love.movie.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import com.escrow.editorpack.ImageEditorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import man.love.movie.maker.activity.AlbumListActivity;
import man.love.movie.maker.activity.DisplayAlbumActivity;
import man.love.movie.maker.activity.SelectImageActivity;
import man.love.movie.maker.fragment.AlbumFragment;
import man.love.movie.maker.gridview.DynamicGridView;
import man.love.movie.maker.object.ImageSelect;
import man.love.movie.maker.utils.Utils;

import static man.love.movie.maker.AlbumListTest.pickAndNext;
import static man.love.movie.maker.AlbumListTest.table;
import static man.love.movie.maker.AlbumListTest.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectImageTest extends AppTestCase {

    @Test
    public void arrangeEditAndDeletePicks() throws Exception {
        File a = photo("DCIM/Camera", "a.jpg", 640, 480, Color.RED);
        File b = photo("DCIM/Camera", "b.jpg", 640, 480, Color.GREEN);
        File c = photo("DCIM/Camera", "c.jpg", 640, 480, Color.BLUE);
        SelectImageActivity screen = pickAndNext(null, a, b, c);
        DynamicGridView grid = (DynamicGridView) screen.findViewById(R.id.dragView);
        TextView count = (TextView) screen.findViewById(R.id.tvPicCount);
        // The count label wraps the number of picks in brackets.
        assertEquals("(3)", count.getText().toString());
        assertEquals(3, grid.getChildCount());

        // Dragging cell 2 onto cell 0 inserts c in front and shifts the others along, giving c, a,
        // b. A swap would have given c, b, a.
        drag(grid, 2, 0);
        assertOrder(c, a, b);

        // One quarter turn of a 640×480 photo gives a portrait copy, so shape turning positive
        // shows that the cell displays the saved edit.
        String crop = edit(screen, 0, 1);
        waitUntil("the edited copy", () -> shape(grid, 0) > 0);
        // The crop table maps index 1 to the saved copy, and only c's image row carries cropindex
        // 1.
        assertEquals(List.of("1 " + crop), table("SELECT cropindex, imguri FROM cropdetail"));
        assertEquals(List.of(uri(c) + " 1"), table("SELECT imguri, cropindex FROM imagedetail WHERE cropindex > 0"));

        // Fit gives CENTER_CROP and Original gives CENTER_INSIDE, both checked on cell 1.
        assertEquals(ImageView.ScaleType.CENTER_CROP, scaleAfter(screen, R.id.tvOptionFit));
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, scaleAfter(screen, R.id.tvOptionOriginal));

        screen.findViewById(R.id.ivBtnAddPhoto).performClick();
        // Add Photo starts the picker for result. The same intent is also the next started
        // activity, and the three picks are kept in Utils.selectTmpImageList.
        Intent add = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(add, shadowOf(screen).getNextStartedActivity());
        assertEquals(AlbumListActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(3, Utils.selectTmpImageList.size());
        // Cancelling the picker leaves the order unchanged.
        shadowOf(screen).receiveResult(add, Activity.RESULT_CANCELED, null);
        assertOrder(c, a, b);

        // Cell 1 is a, leaving c, b.
        delete(screen, 1);
        assertEquals("(2)", count.getText().toString());
        assertOrder(c, b);
        // Deleting the edited c also removes its saved copy and its cropdetail row.
        delete(screen, 0);
        assertFalse("the edited copy is removed", new File(Uri.parse(crop).getPath()).exists());
        assertEquals(List.of(), table("SELECT * FROM cropdetail"));
        assertOrder(b);

        // With only one pick left, Next shows a toast and starts nothing.
        screen.findViewById(R.id.ivBtnNext).performClick();
        assertEquals("Select At Least 2 Images For Good Video Story.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void nextRendersSquareFramesOnTheBackgroundColour() throws Exception {
        int background = Color.rgb(250, 220, 0);
        // The stored background colour fills the parts of each square frame that the photo leaves
        // empty.
        PreferenceManager.setBackgroundColor(background);
        File wide = photo("DCIM/Camera", "wide.jpg", 640, 480, Color.RED);
        File tall = photo("DCIM/Camera", "tall.jpg", 480, 640, Color.BLUE);
        // Wide pixels, red left and blue right, that the camera's EXIF says to show turned 90 degrees.
        File turned = new File(wide.getParentFile(), "turned.jpg");
        Bitmap pixels = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        pixels.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(pixels).drawRect(0, 0, 320, 480, red);
        try (FileOutputStream out = new FileOutputStream(turned)) {
            pixels.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(turned.getPath());
        // The pixels stay 640×480. Only the EXIF tag asks for a 90-degree turn.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        SelectImageActivity screen = pickAndNext(null, wide, tall, turned);

        screen.findViewById(R.id.ivBtnNext).performClick();
        // Frames are rendered off the main thread, so the test polls for the maker's start.
        waitUntil("the movie maker", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent maker = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoMakerActivity.class.getName(), maker.getComponent().getClassName());
        assertEquals("original", maker.getStringExtra("scaletype"));
        assertTrue(screen.isFinishing());
        int w = Utils.getScreenWidth();
        Bitmap first = BitmapFactory.decodeFile(new File(appFolder(), "tmp/frame_00001.jpg").getPath());
        Bitmap second = BitmapFactory.decodeFile(new File(appFolder(), "tmp/frame_00002.jpg").getPath());
        // Every frame is a square as wide as the screen.
        assertEquals(List.of(w, w, w, w), List.of(first.getWidth(), first.getHeight(), second.getWidth(), second.getHeight()));
        // A 4:3 wide photo scaled to width w is 3w/4 tall and centred, leaving background bands
        // w/8 deep above and below. Row w/16 falls inside the top band. The tall photo leaves the
        // same bands left and right.
        assertColor(background, first.getPixel(w / 2, w / 16));
        assertColor(Color.RED, first.getPixel(w / 2, w / 2));
        assertColor(background, second.getPixel(w / 16, w / 2));
        assertColor(Color.BLUE, second.getPixel(w / 2, w / 2));
        Bitmap third = BitmapFactory.decodeFile(new File(appFolder(), "tmp/frame_00003.jpg").getPath());
        // Turned, the photo is tall: red above blue, with the background beside it.
        assertColor(Color.RED, third.getPixel(w * 3 / 4, w * 3 / 10));
        assertColor(Color.BLUE, third.getPixel(w / 4, w * 7 / 10));
        // Turned, the photo is 3w/4 wide between x = w/8 and 7w/8, so x = w/16 lies in the left
        // band.
        assertColor(background, third.getPixel(w / 16, w * 3 / 10));
        // Exactly three frames are written, one per pick.
        assertFalse(new File(appFolder(), "tmp/frame_00004.jpg").exists());
    }

    @Test
    public void dragKeepsListAndStoredPositionsInStep() throws Exception {
        File a = photo("DCIM/Camera", "a.jpg", 640, 480, Color.RED);
        File b = photo("DCIM/Camera", "b.jpg", 640, 480, Color.GREEN);
        File c = photo("DCIM/Camera", "c.jpg", 640, 480, Color.BLUE);
        SelectImageActivity screen = pickAndNext(null, a, b, c);
        DynamicGridView grid = (DynamicGridView) screen.findViewById(R.id.dragView);
        assertOrder(a, b, c);
        // Moving cell 2 to position 1 gives a, c, b. Moving a from 0 to 2 then sends it to the
        // end, giving c, b, a.
        drag(grid, 2, 1);
        assertOrder(a, c, b);
        drag(grid, 0, 2);
        assertOrder(c, b, a);
    }

    @Test
    public void addingPhotosAgainKeepsEditsAndOrder() throws Exception {
        File a = photo("DCIM/Camera", "a.jpg", 640, 480, Color.RED);
        File b = photo("DCIM/Camera", "b.jpg", 640, 480, Color.GREEN);
        File c = photo("Pictures/Holiday", "c.jpg", 640, 480, Color.BLUE);
        SelectImageActivity screen = pickAndNext(null, a, b);
        // b is edited once and then dragged to the front before more photos are added.
        edit(screen, 1, 1);
        drag((DynamicGridView) screen.findViewById(R.id.dragView), 1, 0);

        screen.findViewById(R.id.ivBtnAddPhoto).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        screen = pickAndNext(Robolectric.buildActivity(AlbumListActivity.class, add).setup().get(), c);
        // Each line is uri, cropIndex and imgPos. b keeps its crop index 1 at position 0, a has -1
        // (no edit) at position 1, and the new c is appended at 2.
        List<String> expected = List.of(uri(b) + " 1 0", uri(a) + " -1 1", uri(c) + " -1 2");
        assertEquals(expected, Utils.selectImageList.stream().map(p -> p.imgUri + " " + p.cropIndex + " " + p.imgPos).toList());
        assertEquals(expected, table("SELECT imguri, cropindex, imgpos FROM imagedetail ORDER BY imgpos"));

        // Once more through the Camera album's own grid: the earlier picks, there and in Holiday,
        // keep their places.
        File d = photo("DCIM/Camera", "d.jpg", 640, 480, Color.BLACK);
        screen.findViewById(R.id.ivBtnAddPhoto).performClick();
        AlbumListActivity picker = Robolectric.buildActivity(AlbumListActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // The second tab lists albums. Cell 0 is the Camera album, which holds a, b and d.
        picker.findViewById(R.id.tvTabSecond).performClick();
        AlbumListTest.grid(picker, AlbumFragment.class).getChildAt(0).findViewById(R.id.llGridCell).performClick();
        DisplayAlbumActivity album = next(picker, DisplayAlbumActivity.class);
        RecyclerView albumGrid = (RecyclerView) album.findViewById(R.id.rvAlubmPhotos);
        waitUntil("the album's grid", () -> albumGrid.getChildCount() == 3);
        // tap is given the album's URIs in order, so it can find d's cell.
        AlbumListTest.tap(albumGrid, Utils.imageUri.get(0).images.stream().map(p -> p.imgUri.toString()).toList(), d);
        album.findViewById(R.id.ivBtnNext).performClick();
        waitUntil("the arrange screen", () -> shadowOf(album).peekNextStartedActivity() != null);
        // d is appended at position 3, and the earlier picks keep their indexes and places.
        assertEquals(List.of(uri(b) + " 1 0", uri(a) + " -1 1", uri(c) + " -1 2", uri(d) + " -1 3"),
                Utils.selectImageList.stream().map(p -> p.imgUri + " " + p.cropIndex + " " + p.imgPos).toList());
    }

    /** Long-presses a cell, then moves the finger onto another cell and lifts it. */
    private static void drag(DynamicGridView grid, int from, int to) {
        View source = grid.getChildAt(from);
        View target = grid.getChildAt(to);
        long t = SystemClock.uptimeMillis();
        // The finger lands 20 px inside the source cell's top-left corner.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                source.getLeft() + 20, source.getTop() + 20, 0));
        // Holding past the tap timeout plus the long-press timeout, with 50 ms to spare, makes the
        // grid enter drag mode before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 50));
        float x = target.getLeft() + 20;
        float y = target.getTop() + 20;
        t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        // Move and lift happen at the same spot, so the drop lands on the target cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Edits a cell: the editor turns the photo a quarter turn per rotation and saves; returns the saved copy. */
    private static String edit(SelectImageActivity screen, int cell, int rotations) {
        ((DynamicGridView) screen.findViewById(R.id.dragView)).getChildAt(cell).findViewById(R.id.ivBtnEdit).performClick();
        Intent request = shadowOf(screen).getNextStartedActivity();
        ImageEditorActivity editor = Robolectric.buildActivity(ImageEditorActivity.class, request).setup().get();
        ArrayList<View> rotate = new ArrayList<>();
        ArrayList<View> save = new ArrayList<>();
        // Buttons are found by their visible text, and the first match for each label is used.
        editor.getWindow().getDecorView().findViewsWithText(rotate, "Rotate", View.FIND_VIEWS_WITH_TEXT);
        editor.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        for (int i = 0; i < rotations; i++) {
            rotate.get(0).performClick();
        }
        save.get(0).performClick();
        Intent result = shadowOf(editor).getResultIntent();
        // Replays the editor's result on the arrange screen. Its "muri" extra names the saved
        // copy.
        shadowOf(screen).receiveResult(request, shadowOf(editor).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return result.getStringExtra("muri");
    }

    private static void delete(SelectImageActivity screen, int cell) {
        DynamicGridView grid = (DynamicGridView) screen.findViewById(R.id.dragView);
        int before = grid.getChildCount();
        grid.getChildAt(cell).findViewById(R.id.ivBtnDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the grid has one cell fewer than before the delete.
        waitUntil("the delete", () -> grid.getChildCount() == before - 1);
    }

    /** Positive when the cell shows a portrait picture, 0 for none yet. */
    private static int shape(DynamicGridView grid, int cell) {
        Drawable d = ((ImageView) grid.getChildAt(cell).findViewById(R.id.ivImage)).getDrawable();
        // The sign of height minus width gives 1 for portrait and -1 for landscape. A square
        // picture also gives 0.
        return d == null ? 0 : Integer.signum(d.getIntrinsicHeight() - d.getIntrinsicWidth());
    }

    private static ImageView.ScaleType scaleAfter(SelectImageActivity screen, int option) {
        screen.findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DynamicGridView grid = (DynamicGridView) screen.findViewById(R.id.dragView);
        return ((ImageView) grid.getChildAt(1).findViewById(R.id.ivImage)).getScaleType();
    }

    private static void assertColor(int expected, int actual) {
        // Sums the absolute per-channel differences and accepts anything under 40 to allow for
        // JPEG loss. For example, (250,220,0) against (245,215,10) gives 5 + 5 + 10 = 20 and
        // passes. The message masks off alpha.
        int diff = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("#%06x near #%06x", actual & 0xffffff, expected & 0xffffff), diff < 40);
    }

    /** The picks and the database rows (by imgpos) are in this order, with increasing positions. */
    private static void assertOrder(File... photos) {
        List<String> expected = new ArrayList<>();
        List<String> picks = new ArrayList<>();
        // Starting at the minimum int lets the first position pass the increase check.
        int last = Integer.MIN_VALUE;
        for (int i = 0; i < photos.length; i++) {
            ImageSelect pick = Utils.selectImageList.get(i);
            assertTrue("positions increase: " + pick.imgPos + " after " + last, pick.imgPos > last);
            last = pick.imgPos;
            expected.add(uri(photos[i]));
            picks.add(pick.imgUri + " " + pick.imgPos);
        }
        assertEquals(expected, Utils.selectImageList.stream().map(p -> p.imgUri).toList());
        // The table rows, read in imgpos order, must match the picks' "uri position" strings one
        // for one.
        assertEquals(picks, table("SELECT imguri, imgpos FROM imagedetail ORDER BY imgpos"));
    }
}
