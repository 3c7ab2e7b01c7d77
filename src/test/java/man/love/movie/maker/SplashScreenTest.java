/*
 * Checks both outcomes of the splash screen's storage permission request. With the permission
 * already granted, the splash waits a while and then starts MainActivity. When the request is
 * refused, it toasts and finishes without going on. Robolectric records the request and the
 * started intents, which the tests read back and answer by hand.
 */
package man.love.movie.maker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import man.love.movie.maker.activity.MainActivity;
import man.love.movie.maker.activity.SplashScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashScreenTest extends AppTestCase {

    @Test
    public void grantedPermissionOpensHomeAfterTheWait() {
        grantStorage();
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // Right after setup nothing has started and the splash is still open, which shows that the
        // move to home is delayed, not immediate.
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        waitUntil("the splash to end", splash::isFinishing);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void refusedPermissionToastsAndFinishes() {
        // No grantStorage call here, so the activity has to ask for the permission.
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Reading the permission intent removes it from the started-activity queue, so the null
        // check at the end proves no home screen was started after the refusal.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("permission denied", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
