/*
 * Checks the movie maker's internal rules by calling private VideoMakerActivity methods through
 * reflection on an activity opened with gray square frames. It covers the frame areas picked by
 * Utils.framePostion and the parsing of space-separated number lines. It also checks how ffmpeg's
 * time lines turn into a progress value and dialog text, two sample-size rules, and the slide-time
 * dialog's accepted range. The call helper looks up only methods declared on VideoMakerActivity
 * itself and returns their boxed results.
 */
package man.love.movie.maker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import man.love.movie.maker.utils.Utils;
import man.love.movie.maker.webservice.BitmapCompression;
import man.love.movie.maker.webservice.FramePointSet;

import static man.love.movie.maker.VideoMakerTest.openMaker;
import static man.love.movie.maker.VideoMakerTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The movie maker's rules: frame areas, dimen.txt lines, ffmpeg progress, sample sizes, slide time. */
public class VideoMakerRulesTest extends AppTestCase {

    @Test
    public void frameAreasAndDimenLines() throws Exception {
        VideoMakerActivity maker = openMaker(320, 320);
        // mapFrame reads the shared static Utils.framePostion, so each case sets it first. The
        // area string is left, top, width and height.
        Utils.framePostion = 0;
        assertEquals("324 205 519 335", area(maker, 1080, 1080));
        Utils.framePostion = 11;
        assertEquals("20 65 980 320", area(maker, 1000, 500));
        Utils.framePostion = 26;
        assertEquals("80 80 870 660", area(maker, 1000, 1000));
        // Positions -1 and 27, just outside those the test exercises, yield null instead of an
        // area.
        for (int unknown : new int[] {-1, 27}) {
            Utils.framePostion = unknown;
            assertNull(call(maker, "mapFrame", new Class<?>[] {int.class, int.class}, 1080, 1080));
        }

        Class<?>[] line = {String.class};
        assertArrayEquals(new int[] {10, 20, 10, 20}, (int[]) call(maker, "toIntArray", line, "10 20 10 20"));
        // A double space leaves an empty token, which becomes -1, so "10  20" gives three values.
        assertArrayEquals(new int[] {10, -1, 20}, (int[]) call(maker, "toIntArray", line, "10  20"));
        // Tokens that are not whole numbers, such as words or decimals, also become -1 in their
        // place.
        assertArrayEquals(new int[] {-1, 5, -1}, (int[]) call(maker, "toIntArray", line, "ten 5 2.5"));
    }

    @Test
    public void ffmpegTimeLinesGiveProgress() throws Exception {
        VideoMakerActivity maker = openMaker(320, 320);   // 2 slides of 2 s: 4 s in all
        ProgressDialog pd = new ProgressDialog(maker);
        pd.show();
        Field field = VideoMakerActivity.class.getDeclaredField("pd");
        field.setAccessible(true);
        // The progress text is written into the activity's private pd dialog, so a shown dialog is
        // injected before any line is parsed.
        field.set(maker, pd);
        Class<?>[] line = {String.class};

        // The expected values are elapsed seconds times 25, that is 100 over the 4 s total, cut to
        // a whole number: 1.00 s gives 25, and 65.5 s gives 1637.
        assertEquals(25, call(maker, "durationToProgress", line, "frame=    2 fps=0.0 size=0kB time=00:00:01.00 bitrate=0.4kbits/s"));
        // The dialog message is updated through posted work, so the looper is idled before the
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Creating your Love Movie.. 40%", shadowOf(pd).getMessage().toString());

        assertEquals(1637, call(maker, "durationToProgress", line, "size=1kB time=00:01:05.50 bitrate=1kbits/s"));
        shadowOf(Looper.getMainLooper()).idle();
        // A time past the movie's length still shows 100 percent in the message.
        assertEquals("Creating your Love Movie.. 100%", shadowOf(pd).getMessage().toString());

        // A line with no time field leaves the result at the last value, 1637.
        assertEquals(1637, call(maker, "durationToProgress", line, "Stream mapping:"));
    }

    @Test
    public void sampleSizes() throws Exception {
        Class<?>[] types = {BitmapFactory.Options.class, int.class, int.class};
        // Called with a null receiver, so calculateInSampleSize must be static. Results come back
        // boxed and are compared as Integer objects.
        assertEquals(4, call(null, "calculateInSampleSize", types, size(6000, 8000), 720, 1280));
        assertEquals(8, call(null, "calculateInSampleSize", types, size(20000, 20000), 720, 1280));
        // This version answers 2 even for an image smaller than the target, while
        // BitmapCompression below answers 1.
        assertEquals(2, call(null, "calculateInSampleSize", types, size(100, 100), 720, 1280));

        assertEquals(4, BitmapCompression.calculateInSampleSize(size(1000, 1000), 250, 250));
        // With a 1000 by 600 source and a 250 by 250 target, the answer is 2, against 4 for the
        // square 1000 source.
        assertEquals(2, BitmapCompression.calculateInSampleSize(size(1000, 600), 250, 250));
        assertEquals(1, BitmapCompression.calculateInSampleSize(size(250, 250), 250, 250));
        assertEquals(1, BitmapCompression.calculateInSampleSize(size(200, 100), 250, 250));
    }

    @Test
    public void slideTimeDialogKeepsOneToHundredSeconds() throws Exception {
        VideoMakerActivity maker = openMaker(320, 320);
        maker.findViewById(R.id.openDialog).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText time = dialog.findViewById(R.id.edtTime);
        String range = "Slide time should be between 1 and 100.";
        String[][] refused = {{"0", range}, {"101", range}, {"", "Please enter slide time."}};
        for (String[] entry : refused) {
            // Resetting before each entry means a toast left over from the previous entry cannot
            // satisfy the check.
            ShadowToast.reset();
            time.setText(entry[0]);
            dialog.findViewById(R.id.tvSave).performClick();
            // The entry is the assertion message, so a failure names the input that went wrong.
            assertEquals(entry[0], entry[1], ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // Refused entries leave the slide time at its value of 2.
        assertEquals("2", text(maker, R.id.tvSlideCount));

        time.setText("100");
        dialog.findViewById(R.id.tvSave).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("100", text(maker, R.id.tvSlideCount));
        // Total length is slides times slide time: 2 slides at 100 s each gives "200 Seconds".
        assertEquals("200 Seconds", text(maker, R.id.tvSlideDuration));
    }

    private static String area(VideoMakerActivity maker, int width, int height) throws Exception {
        FramePointSet p = (FramePointSet) call(maker, "mapFrame", new Class<?>[] {int.class, int.class}, width, height);
        return p.left + " " + p.top + " " + p.width + " " + p.height;
    }

    private static BitmapFactory.Options size(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    private static Object call(VideoMakerActivity maker, String name, Class<?>[] types, Object... args)
            throws Exception {
        Method method = VideoMakerActivity.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(maker, args);
    }
}
