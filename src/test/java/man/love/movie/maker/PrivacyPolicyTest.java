/*
 * Checks that the privacy screen loads the bundled policy page into its WebView, that the asset
 * opened from the same path (the loaded URL minus its asset prefix) contains "Privacy Policy", and
 * that the back image finishes the screen.
 */
package man.love.movie.maker;

import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import man.love.movie.maker.activity.PrivacyPolicyActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PrivacyPolicyTest extends AppTestCase {

    @Test
    public void showsTheBundledPolicyPage() throws Exception {
        PrivacyPolicyActivity screen = Robolectric.setupActivity(PrivacyPolicyActivity.class);
        WebView web = screen.findViewById(R.id.privacypolicyweb);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/html/privacypolicy.html", url);
        // Opening the asset by the path taken from the URL proves that the URL points at a real
        // bundled file.
        try (InputStream page = screen.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Privacy Policy"));
        }
        screen.findViewById(R.id.imageViewBack).performClick();
        assertTrue(screen.isFinishing());
    }
}
