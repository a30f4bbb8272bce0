package com.evmerex.tabaccomapp.community;

import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.evmerex.tabaccomapp.AppTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import app.catalog.ProductsLoader;
import common.MessageDialog;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** A fresh process for the community client: no user, no server session. */
public abstract class CommunityTestBase extends AppTestBase {
    /**
     * Read once when the class loads, before any test redirects the property, so it always holds
     * the run's own server.
     */
    private static final String SERVER = System.getProperty(ServerRedirect.PROPERTY);
    private HttpServer ownServer;

    @Before
    public void freshSession() throws Exception {
        // One application per process: the view model factory keeps the first test's application.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // Clearing the static instance lets the next factory be built for the current application.
        factory.set(null, null);
        noUser();
        pointAt(SERVER);
    }

    @After
    public void serverBack() {
        // Stops without waiting for open exchanges.
        if (ownServer != null)
            ownServer.stop(0);
        pointAt(SERVER);
        noUser();
    }

    private static void noUser() {
        UserSession.loggedIn = false;
        // Empty strings rather than null, as the app finds them after a fresh start.
        UserSession.username = UserSession.password = UserSession.fallbackName = "";
        UserSession.email = UserSession.name = UserSession.surname = "";
    }

    /** Sends the app's requests to url from now on, as a new process would. */
    protected static void pointAt(String url) {
        System.setProperty(ServerRedirect.PROPERTY, url);
        // Dropping the clients makes the next request build new ones for the new address.
        // Otherwise a kept client could still reach the old server.
        TabaccoCommunityOperation.client = null;
        TabaccoCommunityOperation.directPost = false;
        ProductsLoader.client = null;
    }

    /** Points the app at a server of the test that answers every request with handler. */
    protected void serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        ownServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ownServer.createContext("/", handler);
        ownServer.start();
        pointAt("http://127.0.0.1:" + ownServer.getAddress().getPort());
    }

    /** Points the app at a server of the test that answers every request with status and body. */
    protected void serve(int status, String body) throws Exception {
        serve(ex -> reply(ex, status, body.getBytes(UTF_8)));
    }

    protected static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        // The length must be sent before the body. For an empty body, 0 makes the reply chunked;
        // -1 would mean no body.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Runs the main looper until condition holds, failing after 20 s. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Unlike waitFor, this does not move the clock on.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The last dialog is named in the failure to show what was on screen.
            if (System.currentTimeMillis() > end)
                fail("timed out, last dialog " + ShadowDialog.getLatestDialog());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a message dialog and gives its text. */
    protected static String awaitMessage() {
        // Checking isShowing skips an earlier message dialog that is already closed.
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    protected static void loginAsHiker() {
        UserSession.username = "hiker";
        UserSession.password = "alps2024";
        UserSession.email = "hiker@example.org";
        UserSession.loggedIn = true;
    }
}
