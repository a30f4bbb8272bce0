package com.evmerex.tabaccomapp.catalog;

import android.os.Looper;

import com.evmerex.tabaccomapp.AppTestBase;
import com.evmerex.tabaccomapp.community.UserSession;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.catalog.Product;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The booted app with its start-up catalog load finished; bounded waits for the app's background work. */
public abstract class CatalogTestBase extends AppTestBase {

    /**
     * Runs the main looper, with the clock moving as on a phone (Picasso's dispatcher waits on it), until the
     * condition holds; fails after 30 s (the start-up load is slow on a busy machine).
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // idleFor moves the clock on by 20 ms, so delayed posts such as Picasso's run; a plain
            // idle would leave them waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeping gives worker threads real time between looper runs.
            Thread.sleep(20);
        }
    }

    public void awaitCatalog() throws InterruptedException {
        // The start-up load counts as finished once premiumUnlocked is set.
        waitFor("catalog load", () -> app.premiumUnlocked);
    }

    public Product product(String code) {
        return app.updateManager.products.findByCode(code);
    }

    /** A phone creates the manifest's providers at start, Robolectric on first use; Picasso.get() needs its provider. */
    public void createPicassoProvider() {
        // The client is closed at once, because only the provider's creation is needed.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
    }

    /** How many purchases the server has saved for the user (the server's data is shared by the whole run). */
    public static int purchasesSaved(String user) {
        String[] saved = new File(serverData(), "received/" + user + "/purchases").list();
        // list() gives null while the folder does not exist, that is before the first saved
        // purchase.
        return saved == null ? 0 : saved.length;
    }

    /**
     * Sets the session fields directly; no request goes to the server.
     */
    public static void logIn(String user, String password) {
        UserSession.username = user;
        UserSession.password = password;
        UserSession.email = "";
        UserSession.loggedIn = true;
    }
}
