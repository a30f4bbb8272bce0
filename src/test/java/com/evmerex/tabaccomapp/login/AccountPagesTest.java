/*
 * Drives the login flow activity's account pages through button clicks, then checks which fragment
 * is current, which message dialog shows, and what the server data directory recorded. open builds
 * a fresh LoginFlowActivity and clicks the given buttons in order, idling the main looper after
 * each so the page they open is in place before the next click looks up its view. The
 * password-reset tests count files in the server's mail folder for the user, while the sign-up
 * test reads the started browser intent and the web view's last loaded address.
 */
package com.evmerex.tabaccomapp.login;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.CommunityTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.login.ForgotPasswordFragment;
import app.login.LoginHomeFragment;
import app.login.RegistrationWebFragment;
import app.login.SignupChoiceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountPagesTest extends CommunityTestBase {
    /**
     * Set by open; each test builds its own activity.
     */
    private LoginFlowActivity activity;

    /**
     * Each id must be on the page opened by the click before it; a missing id makes findViewById
     * return null and the click throw.
     */
    private void open(int... buttons) {
        activity = Robolectric.buildActivity(LoginFlowActivity.class).setup().get();
        for (int button : buttons) {
            activity.findViewById(button).performClick();
            // Idling runs the posted fragment transaction, without which the next button's page
            // would not be shown yet.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * listFiles gives null when the user has no mail folder yet, which becomes an empty array so
     * the count is 0.
     */
    private static File[] mails(String user) {
        File[] files = new File(serverData(), "received/" + user + "/mail").listFiles();
        return files == null ? new File[0] : files;
    }

    // A known e-mail gets the reset mail from the server; closing the message returns to the first page.
    @Test
    public void resetsForgottenPassword() {
        // Counted first because the server's data lasts the whole run and may already hold mails,
        // so the check is growth by one, e.g. 2 before and 3 after.
        int before = mails("hiker").length;
        open(R.id.ButtonLogin, R.id.ButtonForgotPassword);
        assertTrue(activity.currentFragment instanceof ForgotPasswordFragment);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("hiker@example.org");
        activity.findViewById(R.id.ButtonResetPassword).performClick();
        // awaitMessage idles the main looper until the message dialog shows, so the server's
        // answer has arrived by then.
        assertEquals(app.getString(R.string.password_sent), awaitMessage());
        assertEquals(before + 1, mails("hiker").length);
        // Dismissing the message leads back to the first page; the idle lets that navigation run
        // before the fragment check.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.currentFragment instanceof LoginHomeFragment);
    }

    // An e-mail no account has is told so, and the page stays open.
    @Test
    public void unknownMailIsReported() {
        open(R.id.ButtonLogin, R.id.ButtonForgotPassword);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText("nobody@example.org");
        activity.findViewById(R.id.ButtonResetPassword).performClick();
        assertEquals(app.getString(R.string.unregistered_mail), awaitMessage());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Still being on ForgotPasswordFragment shows that the failed reset did not navigate away.
        assertTrue(activity.currentFragment instanceof ForgotPasswordFragment);
    }

    // Sign up: the choice page opens the registration form in the app, or the Facebook page in the browser.
    @Test
    public void signUpPagesOpen() {
        open(R.id.ButtonSignup);
        assertTrue(activity.currentFragment instanceof SignupChoiceFragment);
        activity.findViewById(R.id.imageViewFacebookConnect).performClick();
        // The connect image starts an outside browser activity rather than a fragment, so its
        // intent is read from the started activities.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://community.example/app/facebook_login?callback=/", browser.getDataString());
        activity.findViewById(R.id.ButtonMailSignup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast throws ClassCastException if the mail sign-up button opened any other page.
        RegistrationWebFragment page = (RegistrationWebFragment) activity.currentFragment;
        assertFalse(page.facebook);
        assertEquals("https://community.example/portal/registrazione/modulo/", shadowOf(page.webView).getLastLoadedUrl());
        // After back, the container is read straight from the fragment manager to see which page
        // it holds.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayoutLoginContainer) instanceof SignupChoiceFragment);
    }
}
