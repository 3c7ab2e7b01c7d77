/*
 * Drives the settings screen through Robolectric to check the background colour and the help link.
 * Each test builds a fresh SettingsActivity and clicks its views. It then reads the results back
 * from PreferenceManager, the preview view, the started activities and the latest toast.
 */
package man.love.movie.maker;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import man.love.movie.maker.activity.SettingsActivity;
import man.love.movie.maker.slider.ImagePagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    @Test
    public void swatchAndCustomColourSetTheBackground() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ImageView preview = settings.findViewById(R.id.ivSelectColor);
        ImageView swatch = settings.getWindow().getDecorView().findViewWithTag("7");
        int colour = ((ColorDrawable) swatch.getDrawable()).getColor();
        // Checking first that the swatch colour differs from the stored one means the later
        // equality proves the click changed it, not that it was already set.
        assertNotEquals(PreferenceManager.getBackgroundColor(), colour);
        swatch.performClick();
        assertEquals(colour, PreferenceManager.getBackgroundColor());
        assertEquals(colour, ((ColorDrawable) preview.getBackground()).getColor());

        settings.findViewById(R.id.btnAddCustomColor).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog button's effect runs as posted work, so the main looper is idled before the
        // stored and previewed colour is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.YELLOW, PreferenceManager.getBackgroundColor());
        assertEquals(Color.YELLOW, ((ColorDrawable) preview.getBackground()).getColor());
    }

    @Test
    public void helpOpensTheHelpPagesOnlyOnline() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.llHelp).performClick();
        ViewPager pager = (ViewPager) next(settings, ImagePagerActivity.class).findViewById(R.id.pager);
        // Help images load asynchronously, so each page is polled until its ImageView has a
        // drawable. The second wait also needs the pager to have settled on item 1.
        waitUntil("the first help image", () -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        pager.setCurrentItem(1);
        waitUntil("the second help image", () -> pager.getCurrentItem() == 1
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null);

        // With no active network the screen counts as offline, so the second click must show a
        // toast and start nothing.
        shadowOf(settings.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.llHelp).performClick();
        assertEquals("Please Connect to Internet...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
