/*
 * Tests SplashActivity's start-up choices: with no stored user it starts the login flow for a
 * result, a stored user is logged in again against the server, and a user the server rejects is
 * sent back to the login flow. After a successful login a safety notice appears once, and the two
 * catalog buttons open their screens. UserSession's fields are static and shared by every test, so
 * nobodyLoggedIn clears them before and after each one. Tests that depend on network replies poll
 * with waitUntil, which advances the main looper and sleeps so that background threads can
 * progress.
 */
package com.evmerex.tabaccomapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.evmerex.tabaccomapp.catalog.CatalogMapActivity;
import com.evmerex.tabaccomapp.catalog.CatalogSpecialMapsActivity;
import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    /**
     * Runs both before and after each test, so that static session state cannot leak between tests
     * or into other test classes.
     */
    @Before
    @After
    public void nobodyLoggedIn() {
        UserSession.loggedIn = false;
        // The chained assignment sets all three fields to the empty string.
        UserSession.username = UserSession.password = UserSession.email = "";
    }

    private ActivityController<SplashActivity> splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup();
    }

    private void storeUser(String user, String password) {
        UserSession.username = user;
        UserSession.password = password;
        UserSession.loggedIn = true;
        UserSession.save(app);
        // Only the in-memory flag is cleared after saving, so the splash finds stored credentials
        // but has to log in with them itself.
        UserSession.loggedIn = false;
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 90 seconds (90_000 ms), measured in real time.
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round runs 50 ms of main looper time so callbacks posted from background work
            // are delivered, then sleeps 20 ms of real time for those threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void withoutAStoredUserTheLoginFlowStartsAndLeavingItClosesTheSplash() {
        SplashActivity activity = splash().get();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginFlowActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login flow is started for a result with request code 23786, and no dialog is shown
        // before it.
        assertEquals(23786, login.requestCode);
        assertNull(ShadowDialog.getLatestDialog());
        // A canceled result from the login flow finishes the splash.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterLoggingInTheSafetyNoticeShowsOnce() {
        ActivityController<SplashActivity> controller = splash();
        SplashActivity activity = controller.get();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        // RESULT_OK from login followed by pause and resume brings up the safety notice, whose
        // text is read from the dialog's android.R.id.message view.
        controller.pause().resume();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(R.string.safety_dialog_message),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.dismiss();
        controller.pause().resume();
        // After dismissal, another pause and resume creates no new dialog: the latest dialog is
        // still the same instance.
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aStoredUserIsLoggedInAgainWithoutTheLoginFlow() throws InterruptedException {
        storeUser("hiker", "alps2024");
        SplashActivity activity = splash().get();
        // A stored user starts no login activity; a dialog is showing at once instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Waits for the background login to set loggedIn, then checks that the stored username was
        // used.
        waitUntil(() -> UserSession.loggedIn);
        assertEquals("hiker", UserSession.username);
    }

    @Test
    public void aStoredUserTheServerRejectsIsSentBackToTheLoginFlow() throws InterruptedException {
        storeUser("hiker", "wrong-password");
        SplashActivity activity = splash().get();
        // peekNextStartedActivityForResult does not remove the entry, so the following get still
        // returns the login Intent.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginFlowActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(23786, login.requestCode);
        // loginPending stays true while the login flow started after the rejection is open.
        assertTrue(activity.loginPending);
    }

    @Test
    public void catalogButtonOpensThe25000Catalog() {
        // The session is marked logged in before the splash starts, so the next started activity
        // can be checked to be the catalog.
        UserSession.loggedIn = true;
        SplashActivity activity = splash().get();
        activity.findViewById(R.id.imageViewSplashTabacco25000).performClick();
        assertEquals(CatalogMapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void specialMapsButtonOpensTheCatalogOnlyOnceTheProductsHaveLoaded() throws InterruptedException {
        UserSession.loggedIn = true;
        SplashActivity activity = splash().get();
        // Waits until the background product load has set app.premiumUnlocked before clicking.
        waitUntil(() -> app.premiumUnlocked);
        activity.findViewById(R.id.imageViewSplashTabaccoSpecial).performClick();
        assertEquals(CatalogSpecialMapsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With premiumUnlocked cleared again, the same button starts nothing, so the flag is
        // checked on each click.
        app.premiumUnlocked = false;
        activity.findViewById(R.id.imageViewSplashTabaccoSpecial).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
