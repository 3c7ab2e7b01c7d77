/*
 * Robolectric tests of VideoViewActivity, each opened by open with the "videourl" and
 * "fromactivity" extras. The first test seeks, plays, pauses, shares and deletes a 75-second
 * movie. It then checks that the activity finishes and starts MainActivity between 1900 and 2000
 * ms after the delete is confirmed. The second test sets PreferenceManager's counters before each
 * open and, through back and answer, checks which back presses from a "vmaker" movie show the
 * rate-us dialog and where each answer leads. Each check takes the next started Intent from the
 * activity's shadow, and getNextStartedActivity consumes it, so every check sees its own start.
 */
package man.love.movie.maker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import man.love.movie.maker.activity.MainActivity;
import man.love.movie.maker.activity.VideoViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoViewTest extends AppTestCase {

    @Test
    public void playPauseSeekAndDeleteReturnsHome() throws Exception {
        // The test expects this movie to last 75 s: the right label must show 01:15 and the bar a
        // maximum of 75000.
        File movie = encodeMovie("Our Day.mp4", 75);
        VideoViewActivity player = open(movie.getAbsolutePath(), "main");
        VideoView video = player.findViewById(R.id.vvScreen);
        SeekBar seek = player.findViewById(R.id.seekVideo);
        assertEquals("01:15", ((TextView) player.findViewById(R.id.tvSeekRight)).getText().toString());
        assertEquals(75000, seek.getMax());
        float y = seek.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the bar's horizontal middle, both at time t, seek by a tap rather
        // than a drag.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, seek.getWidth() / 2f, y, 0));
        // Half of 75000 is 37500, and the 7500 tolerance (a tenth of the length) allows for how
        // the bar maps x to progress.
        assertEquals(37500, seek.getProgress(), 7500);
        // The video must already be at the bar's position right after the tap, with no looper run
        // in between.
        assertEquals(seek.getProgress(), video.getCurrentPosition());
        assertEquals(VideoViewActivity.formatTimeUnit(seek.getProgress()),
                ((TextView) player.findViewById(R.id.tvSeekLeft)).getText().toString());
        ImageButton play = player.findViewById(R.id.ivBtnPreview);
        play.performClick();
        assertTrue(video.isPlaying());
        // getCreatedFromResId names the resource the button's drawable came from, which is how the
        // switch to the pause icon while playing is checked.
        assertEquals(R.drawable.btn_music_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.btn_music_play, shadowOf(play.getDrawable()).getCreatedFromResId());

        ((Toolbar) player.findViewById(R.id.maintoolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        assertSharesReadable(shadowOf(player).getNextStartedActivity(), movie);

        ((Toolbar) player.findViewById(R.id.maintoolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running only the main-looper tasks that are already due must be enough for the file to
        // be gone, before any time passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(movie.exists());
        // Nothing has started at 1900 ms, and 100 ms more must start MainActivity, so the move
        // home comes between 1900 and 2000 ms after the confirm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(player).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertHome(player);
        assertTrue(player.isFinishing());
    }

    @Test
    public void rateUsPromptEveryFifthNewMovieUntilAnswered() throws Exception {
        encodeMovie("new.mp4", 1);
        // Opened from "main", back goes straight home and the counter stays 0.
        VideoViewActivity fromList = open("/sdcard/LoveMovieMaker/a.mp4", "main");
        fromList.findViewById(R.id.ivBtnBack).performClick();
        assertHome(fromList);
        assertEquals(0, PreferenceManager.getVideoCounter());
        // A new movie that the player cannot play: back goes home without the prompt.
        VideoViewActivity unplayable = open("/sdcard/LoveMovieMaker/a.mp4", "vmaker");
        // Runs what the activity posted while opening before back is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        unplayable.findViewById(R.id.ivBtnBack).performClick();
        assertHome(unplayable);
        assertEquals(0, PreferenceManager.getVideoCounter());

        // Counter 0 prompts, and "no thanks" goes home.
        answer(back(0, true), R.id.tvCancel);
        // Counters 1 to 4 go home without a prompt.
        for (int counter = 1; counter <= 4; counter++) {
            back(counter, false);
        }
        VideoViewActivity rated = back(5, true);
        // At 5, "rate now" starts the store for a result, and delivering RESULT_CANCELED for that
        // request must still lead home.
        shadowOf(rated).receiveResult(answer(rated, R.id.tvSave), Activity.RESULT_CANCELED, null);
        assertHome(rated);
        // At 10, "rate now" is tapped and no result is delivered; after that, counter 15 shows no
        // prompt.
        answer(back(10, true), R.id.tvSave);
        back(15, false);

        // Resetting the rate-yes counter brings prompts back at 20 and 25, and after two "no
        // thanks" answers counter 30 shows none.
        PreferenceManager.setRateYesCounter(0);
        answer(back(20, true), R.id.tvCancel);
        answer(back(25, true), R.id.tvCancel);
        back(30, false);
    }

    private static VideoViewActivity open(String path, String from) {
        Intent intent = new Intent().putExtra("videourl", path).putExtra("fromactivity", from);
        return Robolectric.buildActivity(VideoViewActivity.class, intent).setup().get();
    }

    /** Back from a new movie with the stored movie counter; prompt tells whether the rate-us dialog must show. */
    private static VideoViewActivity back(int counter, boolean prompt) {
        // The stored counter is set before the player opens, and back must raise it by exactly one
        // whether or not a prompt shows.
        PreferenceManager.setVideoCounter(counter);
        // Clears the last dialog, so getLatestDialog is null unless this player showed one;
        // otherwise a dialog left from an earlier back would count as a prompt.
        ShadowDialog.reset();
        // new.mp4 is the movie encoded at the start of the test, opened as if it had just been
        // made.
        VideoViewActivity player = open(new File(appFolder(), "new.mp4").getPath(), "vmaker");
        player.findViewById(R.id.ivBtnBack).performClick();
        assertEquals(counter + 1, PreferenceManager.getVideoCounter());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("prompt at " + counter, prompt, dialog != null && dialog.isShowing());
        // Without a prompt, counters not divisible by 5 go home at once (back(3, false)), while
        // multiples of 5 (back(15, false)) finish without starting anything. With a prompt, the
        // caller answers the dialog and checks where that leads.
        if (!prompt && counter % 5 != 0) {
            assertHome(player);
        } else if (!prompt) {
            assertNull(shadowOf(player).getNextStartedActivity());
            assertTrue(player.isFinishing());
        }
        return player;
    }

    /** Taps "no thanks" (home follows) or "rate now" (returns the store intent started for a result). */
    private static Intent answer(VideoViewActivity player, int button) {
        // Relies on the dialog that back just found showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        if (button == R.id.tvCancel) {
            assertHome(player);
            return null;
        }
        // The store intent opens this app's market page, and the caller can pass it to
        // receiveResult.
        Intent market = shadowOf(player).getNextStartedActivity();
        assertEquals("market://details?id=man.love.movie.maker", market.getDataString());
        return market;
    }

    private static void assertHome(Activity from) {
        // Takes the next started Intent; if nothing was started it is null and getComponent
        // throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
