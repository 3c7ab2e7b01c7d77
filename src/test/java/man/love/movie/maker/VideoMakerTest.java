/*
 * Runs the movie maker from frame files like those SelectImageActivity writes, through to the
 * player. openMaker writes numbered gray square frames and opens VideoMakerActivity on them. One
 * test previews the slides, adds a frame, drags a sticker, picks music and checks the name rules.
 * Both tests then encode through encode and probe the output's streams with the external ffprobe
 * tool. encode needs the name dialog from nameDialog, and it waits for the encoding to finish and
 * the player to start.
 */
package man.love.movie.maker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stickers.SingleFingerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import man.love.movie.maker.activity.VideoViewActivity;
import man.love.movie.maker.audio.AudioSelectH;
import man.love.movie.maker.view.VideoSliceSeekBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the movie maker from the frame files SelectImageActivity writes to the player. */
public class VideoMakerTest extends AppTestCase {

    @Test
    public void makesMovieWithFrameStickerAndMusic() throws Exception {
        VideoMakerActivity maker = openMaker(320, 280, 240);
        assertEquals("3 Slides", text(maker, R.id.tvNoofSlide));

        // Slides play in their numbered order (told apart by size: decoded at half size), then pause.
        ImageView preview = (ImageView) maker.findViewById(R.id.ivPreview);
        View play = maker.findViewById(R.id.ivBtnPreview);
        play.performClick();
        // Widths are half the sides passed to openMaker, so 160, 140 and 120 stand for slides 1, 2
        // and 3. At 2 s a slide, 8 s covers four slides and wraps back to the first.
        assertEquals(Arrays.asList(160, 140, 120, 160), slidesShown(preview, 8000));
        play.performClick();
        assertEquals(Arrays.asList(160, 140), slidesShown(preview, 3000));
        play.performClick();
        // After the third click the preview stays on one slide for the whole 8 s.
        assertEquals(Arrays.asList(140), slidesShown(preview, 8000));

        maker.findViewById(R.id.imgbtn_birthdayframe).performClick();
        LinearLayout frames = (LinearLayout) maker.findViewById(R.id.llhsList);
        // The frame thumbnails are added asynchronously, so the strip is polled until both exist.
        waitUntil("the frames strip", () -> frames.getChildCount() == 2);
        frames.getChildAt(0).findViewById(R.id.llThumb).performClick();
        assertNotNull(((ImageView) maker.findViewById(R.id.slide_frame)).getDrawable());

        maker.findViewById(R.id.btnbirthday_back).performClick();
        maker.findViewById(R.id.imgbtn_birthdaysticker).performClick();
        LinearLayout stickers = (LinearLayout) maker.findViewById(R.id.lnr_sticker);
        waitUntil("the sticker categories", () -> stickers.getChildCount() == 6);
        stickers.getChildAt(0).findViewById(R.id.llThumb).performClick();
        // Opening a category replaces the category strip with its stickers, one for the first
        // category.
        waitUntil("the balloon stickers", () -> stickers.getChildCount() == 1);
        FrameLayout flPreview = (FrameLayout) maker.findViewById(R.id.flPreview);
        int children = flPreview.getChildCount();
        stickers.getChildAt(0).findViewById(R.id.llThumb).performClick();
        assertEquals(children + 1, flPreview.getChildCount());
        // The new sticker is the view added at the old child count, the end of flPreview's
        // children.
        SingleFingerView sticker = (SingleFingerView) flPreview.getChildAt(children);
        // A short idle lets the sticker's layout settle before its starting position is read.
        idleFor(100);
        float x = sticker.getImageX();
        float y = sticker.getImageY();
        float cx = flPreview.getWidth() / 2f;
        float cy = flPreview.getHeight() / 2f;
        touch(flPreview, MotionEvent.ACTION_DOWN, cx, cy);
        touch(flPreview, MotionEvent.ACTION_MOVE, cx - 50, cy - 40);
        touch(flPreview, MotionEvent.ACTION_UP, cx - 50, cy - 40);
        // A drag from the centre by minus 50 and minus 40 must move the image by the same amounts,
        // within half a pixel.
        assertEquals(x - 50, sticker.getImageX(), 0.5);
        assertEquals(y - 40, sticker.getImageY(), 0.5);

        addMusic(maker);
        assertEquals("Sweet melody", text(maker, R.id.tvMusicTitle));
        VideoSliceSeekBar slice = (VideoSliceSeekBar) maker.findViewById(R.id.seek_bar);
        assertEquals(0, slice.getLeftProgress());
        // The right slice bound is checked with a tolerance of 50.
        assertEquals(8046, slice.getRightProgress(), 50);

        // An existing file of the same name in the app folder makes the name dialog refuse "Old
        // story".
        assertTrue(new File(appFolder(), "Old story.mp4").createNewFile());
        Dialog dialog = nameDialog(maker);
        EditText name = dialog.findViewById(R.id.edStoryName);
        name.setText("");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        name.setText("Old story");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        // Refused names keep the dialog open so the user can try again.
        assertTrue(dialog.isShowing());

        File movie = encode(maker, dialog, "Our story", "temp");
        assertEquals(Arrays.asList("video", "audio"), streams(movie));
    }

    @Test
    public void clearedMusicGivesMovieWithoutSound() throws Exception {
        VideoMakerActivity maker = openMaker(320, 320);
        addMusic(maker);
        maker.findViewById(R.id.ivBtnMusicClear).performClick();
        assertEquals(View.GONE, maker.findViewById(R.id.llMusicView).getVisibility());
        assertEquals(View.VISIBLE, maker.findViewById(R.id.ivBtnAddMusic).getVisibility());

        File movie = encode(maker, nameDialog(maker), "Quiet story", "tmp");
        assertEquals(Arrays.asList("video"), streams(movie));
    }

    /** Writes square frame files of the given sides, as SelectImageActivity does, and opens the maker. */
    static VideoMakerActivity openMaker(int... sides) throws IOException {
        grantStorage();
        for (int i = 0; i < sides.length; i++) {
            // Frames are numbered from 1 with five zero-padded digits. Locale.US keeps the digits
            // ASCII whatever the default locale is.
            photo("LoveMovieMaker/tmp", String.format(Locale.US, "frame_%05d.jpg", i + 1), sides[i], sides[i],
                    Color.GRAY);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoMakerActivity.class)
                .putExtra("scaletype", "fit");
        return Robolectric.buildActivity(VideoMakerActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Widths of the slides the preview shows, frame by frame, during the next ms. */
    private static List<Integer> slidesShown(ImageView preview, long ms) {
        List<Integer> shown = new ArrayList<>();
        // The end time is fixed up front, so the frame callback and the loop below both stop on
        // the same clock reading.
        long end = SystemClock.uptimeMillis() + ms;
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                int width = ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth();
                // Only changes of width are recorded, so each slide appears once per showing
                // however many frames draw it.
                if (shown.isEmpty() || shown.get(shown.size() - 1) != width) {
                    shown.add(width);
                }
                if (SystemClock.uptimeMillis() < end) {
                    Choreographer.getInstance().postFrameCallback(this);
                }
            }
        });
        while (SystemClock.uptimeMillis() < end) {
            // In Robolectric's paused looper, running one task moves the clock to that task's
            // time. The loop therefore advances time until the window ends.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return shown;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down and event times are both now, and a meta state of 0 means no modifier keys are
        // held.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void addMusic(VideoMakerActivity maker) {
        maker.findViewById(R.id.ivBtnAddMusic).performClick();
        Intent pick = shadowOf(maker).getNextStartedActivity();
        assertEquals(AudioSelectH.class.getName(), pick.getComponent().getClassName());
        File song = new File(System.getProperty("stub.root"), "lovemoviemaker/songs/sweet_melody.mp3");
        // The picker result is delivered as if AudioSelectH returned a file path and a display
        // name.
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("audiopath", song.getPath()).putExtra("audioname", "Sweet melody"));
        // The result's effect on the music views runs as posted work, so the looper is idled
        // before callers read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog nameDialog(VideoMakerActivity maker) {
        maker.findViewById(R.id.ivBtnNext).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Saves under name, waits for ffmpeg to finish on the frames of folder, then for the player's start. */
    static File encode(VideoMakerActivity maker, Dialog dialog, String name, String folder) {
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText(name);
        dialog.findViewById(R.id.tvSave).performClick();
        File movie = new File(appFolder(), name + ".mp4");
        File frames = new File(appFolder(), folder);
        // Encoding is done only when the movie file exists and the frame folder holds no more .jpg
        // files.
        waitUntil("the encoding", () -> movie.exists() && frames.list((d, n) -> n.endsWith(".jpg")).length == 0);
        // peek leaves the intent in the queue. No player may start until the 2 s idle below has
        // passed.
        assertNull(shadowOf(maker).peekNextStartedActivity());
        idleFor(2000);
        Intent player = shadowOf(maker).peekNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(movie.getPath(), player.getStringExtra("videourl"));
        // The maker closes itself once it hands the movie path to the player.
        assertTrue(maker.isFinishing());
        return movie;
    }

    private static List<String> streams(File movie) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", movie.getPath()).start();
        // The output is read fully before waiting, so a full pipe cannot stall the process. An
        // empty output would still give one empty entry.
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, probe.waitFor());
        return Arrays.asList(out.split("\\s+"));
    }
}
