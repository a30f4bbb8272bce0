/*
 * Tests the login form end to end against the community server: each test opens LoginFlowActivity,
 * moves from the home page to the form, fills the user and password fields, clicks the login
 * button and reads the message dialog that follows. Outcomes are checked through the static
 * UserSession flag, the "userinfo" preferences, the activity's finishing state and result code,
 * and the form's view model and progress dialog. Tests that need another server call pointAt or
 * serve before the login click, so the request goes there.
 */
package com.evmerex.tabaccomapp.login;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.CommunityTestBase;
import com.evmerex.tabaccomapp.community.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.login.LoginFragment;
import app.login.LoginHomeFragment;
import preferences.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginFlowTest extends CommunityTestBase {
    /**
     * Assigned by loginForm, then used by clickLogin and the assertions.
     */
    private LoginFlowActivity activity;

    /**
     * The home page must be current at start; one click and an idle commit the form's fragment
     * before its fields are looked up and filled.
     */
    private LoginFragment loginForm(String user, String password) {
        activity = Robolectric.buildActivity(LoginFlowActivity.class).setup().get();
        assertTrue(activity.currentFragment instanceof LoginHomeFragment);
        activity.findViewById(R.id.ButtonLogin).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The cast throws if the login button did not open LoginFragment.
        LoginFragment form = (LoginFragment) activity.currentFragment;
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(user);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        return form;
    }

    /**
     * Gives the text of whichever message shows next, success or error; awaitMessage fails after
     * 20 s if none appears.
     */
    private String clickLogin() {
        activity.findViewById(R.id.ButtonGoLogin).performClick();
        return awaitMessage();
    }

    // The user's name and password log in, are kept in "userinfo", and the flow ends with RESULT_OK.
    @Test
    public void logsInWithUserAndPassword() {
        loginForm("hiker", "alps2024");
        assertEquals(app.getString(R.string.login_ok), clickLogin());
        assertTrue(UserSession.loggedIn);
        // Read through PreferenceStore over the same "userinfo" file, so the values are checked as
        // the app's store returns them.
        PreferenceStore prefs = new PreferenceStore(app, app.getSharedPreferences("userinfo", Context.MODE_PRIVATE));
        assertTrue(prefs.getBoolean("LoggedIn", false));
        assertEquals("hiker", prefs.getString("Username", null));
        // Only the user name was typed and the session's e-mail starts empty, so this e-mail came
        // from the server's answer.
        assertEquals("hiker@example.org", prefs.getString("Email", null));
        // Closing the success message is followed by the activity finishing; the idle runs that
        // handling before the checks.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    // A wrong password is refused with its message and leaves the user logged out.
    @Test
    public void wrongPasswordIsRefused() {
        loginForm("hiker", "matterhorn");
        assertEquals(app.getString(R.string.login_wrong), clickLogin());
        assertFalse(UserSession.loggedIn);
        assertFalse(activity.isFinishing());
    }

    // With no server listening the user is told the community server cannot be reached.
    @Test
    public void noServerIsReported() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes at the end of the try, so
        // nothing listens there and the connection is refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + port);
        loginForm("hiker", "alps2024");
        assertEquals(app.getString(R.string.community_connection_fail), clickLogin());
        assertFalse(UserSession.loggedIn);
    }

    // Cancelling the progress dialog cancels the running request; the user stays logged out.
    @Test
    public void cancelsRunningLogin() throws Exception {
        // The handler blocks on this latch so the request is still running when the dialog is
        // cancelled; the 10 s bound frees the server thread even if the test fails before
        // releasing it.
        CountDownLatch release = new CountDownLatch(1);
        serve(ex -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends the 500 status with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        LoginFragment form = loginForm("hiker", "alps2024");
        activity.findViewById(R.id.ButtonGoLogin).performClick();
        // The idle shows the progress dialog and starts the request, so inProgress is seen as true
        // while the server is still blocked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(form.viewModel.inProgress);
        // Cancelling must produce the connection-failure message without waiting for the blocked
        // server.
        form.progressDialog.getDialog().cancel();
        assertEquals(app.getString(R.string.community_connection_fail), awaitMessage());
        // Released only after the message, so the failure shown comes from the cancel and not from
        // the server's 500.
        release.countDown();
        assertFalse(form.viewModel.inProgress);
        assertFalse(UserSession.loggedIn);
        assertFalse(activity.isFinishing());
    }

    // An empty login field is refused with its message and no request is made.
    @Test
    public void emptyLoginFieldIsRefused() {
        // The empty field is rejected before any request: the view model's operation and the
        // progress dialog both stay null.
        LoginFragment form = loginForm("", "alps2024");
        assertEquals(app.getString(R.string.valid_address), clickLogin());
        assertNull(form.viewModel.operation);
        assertNull(form.progressDialog);
    }
}
