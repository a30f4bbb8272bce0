package com.evmerex.tabaccomapp;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the real application as on a phone, as StartApp does: Robolectric announces itself in the fingerprint
 * and the app then skips its start-up, so a phone's fingerprint is set before the application is created.
 * The pom starts the stand-in server (stubs/server) and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {

    protected MyTabaccoApplication app;

    @Before
    public void bootApp() {
        // This must come before getApplication(). With LazyApplication ON the application is only
        // created on that first access, and Robolectric's own fingerprint would make the app skip
        // its start-up.
        ShadowBuild.setFingerprint("google/oriole/oriole:14/AP2A.240805.005/12025142:user/release-keys");
        app = (MyTabaccoApplication) RuntimeEnvironment.getApplication();
        // Runs the start-up work the application posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An update badge stands above the button it marks (a higher Z is drawn after it), so its number can be read. */
    protected static void assertBadgeAboveItsButton(View badge) {
        assertTrue(badge.getZ() > ((ViewGroup) badge.getParent()).getChildAt(0).getZ());
    }

    /** The stand-in server's data folder (accounts, tiles, and what it received). */
    protected static File serverData() {
        // The build sets server.data. Without it getProperty returns null and the File constructor
        // throws NullPointerException.
        return new File(System.getProperty("server.data"));
    }
}
