/*
 * Exercises RestoreActivity's restore and recreate buttons against the community server, as the
 * logged-in hiker on a connected Wi-Fi network with mounted external storage. Per product, record
 * writes the "Purchased", "Version" and "Downloaded" entries into a preferences file named after
 * the product code, and stored reads one back. Tests press a button, wait for
 * RestoreGroupSelectDialog or RestoreSelectDialog, act on it, then wait for the static runningTask
 * to be null before checking tiles, versions, badge and notifications. One test replaces the
 * server with its own that answers by request path.
 */
package com.evmerex.tabaccomapp.restore;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.CommunityTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import app.catalog.Product;
import app.restore.RestoreSelectDialog;
import app.restore.RestoreGroupSelectDialog;
import app.ui.ProductDownloadDialog;
import preferences.PreferenceStore;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RestoreActivityTest extends CommunityTestBase {
    /**
     * Built either by restoreDialog or by the test itself.
     */
    private RestoreActivity activity;

    /**
     * runningTask is static and outlives a test, so it is cleared before each test's waits on it.
     */
    @Before
    public void hikerOnWifi() {
        RestoreActivity.runningTask = null;
        // Robolectric's environment and connectivity shadows are set to a mounted card and a
        // connected Wi-Fi network for the activity to see.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        loginAsHiker();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Writes the copied-toponyms version key into the assets-version preferences before any
        // activity is built.
        app.getSharedPreferences(app.getString(R.string.pref_assets_version), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.copied_toponyms_db_version_key), 20240101).commit();
    }

    /** Stores the record a past purchase and download of version left for user. */
    private void record(String user, String code, int version) {
        new PreferenceStore(app, app.getSharedPreferences(code, Context.MODE_PRIVATE)).edit()
                .putString("Purchased", user + " " + code + " true")
                .putInt("Version", version).putBoolean("Downloaded", true).commit();
    }

    /**
     * Gives null for a key never written; an int written by record comes back as text, e.g.
     * Version 0 as "0".
     */
    private String stored(String code, String key) {
        return new PreferenceStore(app, app.getSharedPreferences(code, Context.MODE_PRIVATE)).getString(key, null);
    }

    /**
     * Records one map for the hiker and one for another user, so the dialog should offer only the
     * hiker's; clicking Restore starts a server request and the await idles the looper until the
     * group dialog shows.
     */
    private RestoreGroupSelectDialog restoreDialog() {
        record("hiker@example.org", "RQ001A", 0);
        record("walker@example.org", "RQE08H", 0);
        activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        activity.findViewById(R.id.buttonRestore).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof RestoreGroupSelectDialog);
        return (RestoreGroupSelectDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The folder where RQ001A's restored tiles are expected, under the app's external files
     * directory.
     */
    private File tiles() {
        return new File(activity.getExternalFilesDir(null), "Tabacco/C00A");
    }

    // Restore offers the user's outdated map, marks nothing the server does not list, and downloads it with progress.
    @Test
    public void restoresAndDownloadsChosenMaps() {
        RestoreGroupSelectDialog dialog = restoreDialog();
        // The single selected product is RQ001A, the hiker's record at version 0; the other user's
        // RQE08H is not offered.
        assertEquals(1, dialog.productSelected.length);
        assertEquals("RQ001A", dialog.adapter.getChild(0, 0).code);
        // downloadSelected covers the second group, which restoresMapsTheServerLists fills with a
        // map the server lists; here it stays empty.
        assertEquals(0, dialog.downloadSelected.length);
        // Only RQ001A may be flagged purchased in the badge's product list; the code is the
        // assertion message, so a failure names the product.
        for (Product product : activity.badgeSource.products)
            assertEquals(product.code, "RQ001A".equals(product.code), product.purchased);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the click's idle the latest dialog is the download progress; the await below
        // then lets the download run to its end.
        ProductDownloadDialog progress = (ProductDownloadDialog) ShadowDialog.getLatestDialog();
        await(() -> RestoreActivity.runningTask == null);
        // A maximum above zero shows the download's total size was set on the progress dialog.
        assertTrue(progress.getMax() > 0);
        assertFalse(progress.isShowing());
        assertTrue(tiles().list().length > 0);
        // The version moves from 0 to 1 once the download completes.
        assertEquals("1", stored("RQ001A", "Version"));
        // The badge is left invisible after the restore, and assertBadgeAboveItsButton checks
        // where it sits.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewBadge).getVisibility());
        assertBadgeAboveItsButton(activity.findViewById(R.id.textViewBadge));
        // get(0) expects at least one notification, and the first must carry the done text.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.restore_notification_done), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // Cancelling the download stops it before any map is written and withdraws its notification.
    @Test
    public void cancelsDownload() {
        RestoreGroupSelectDialog dialog = restoreDialog();
        // The paused executor holds the background work so the cancel click comes before any
        // download step runs; runAll then lets the cancelled task finish.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ProductDownloadDialog progress = (ProductDownloadDialog) ShadowDialog.getLatestDialog();
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            executor.runAll();
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            executor.shutdown();
        }
        await(() -> RestoreActivity.runningTask == null);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        // No tiles folder and a version still at "0" show that no map was written.
        assertFalse(tiles().exists());
        assertEquals("0", stored("RQ001A", "Version"));
    }

    // Recreate wipes the local purchase flags and rebuilds them from the server, which lists none.
    @Test
    public void recreatesPurchaseFlagsFromServer() {
        // A local record says RQE02G was bought and downloaded at version 1; recreate must set the
        // flag to false because the shared server lists no purchase for the hiker.
        record("hiker@example.org", "RQE02G", 1);
        activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        activity.findViewById(R.id.buttonRecreate).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof RestoreSelectDialog);
        // The no_need_to_download message follows because nothing is left to fetch.
        assertEquals(app.getString(R.string.no_need_to_download),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("hiker@example.org RQE02G false", stored("RQE02G", "Purchased"));
        assertFalse(activity.badgeSource.products.findByCode("RQE02G").purchased);
    }

    // A map the server lists for the user is marked purchased for that user and offered for download.
    @Test
    public void restoresMapsTheServerLists() throws Exception {
        // The catalog from the server data is served unchanged, so codes and entries match what
        // the app expects.
        byte[] catalog = Files.readAllBytes(new File(serverData(), "tiles/ProductsAndroid.xml").toPath());
        serve(ex -> {
            String path = ex.getRequestURI().getPath();
            // Requests are told apart by path: .xml gets the catalog, .zip a 2048-byte body,
            // anything else a success answer listing RQE02G for the android device.
            reply(ex, 200, path.endsWith(".xml") ? catalog : path.endsWith(".zip") ? new byte[2048]
                    : "{\"success\":true,\"code\":0,\"acquisti_dispositivo\":{\"android\":[\"RQE02G\"]}}".getBytes(UTF_8));
        });
        activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
        activity.findViewById(R.id.buttonRestore).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof RestoreGroupSelectDialog);
        RestoreGroupSelectDialog dialog = (RestoreGroupSelectDialog) ShadowDialog.getLatestDialog();
        // The listed map is in the second group (index 1), selected for download, with its size
        // taken from the zip body's 2048 bytes.
        assertEquals(1, dialog.downloadSelected.length);
        assertEquals("RQE02G", dialog.adapter.getChild(1, 0).code);
        assertEquals(2048, dialog.adapter.getChild(1, 0).totalSize);
        assertEquals("hiker@example.org RQE02G true", stored("RQE02G", "Purchased"));
        // A map the server does not list stays unpurchased.
        assertFalse(activity.badgeSource.products.findByCode("RQE13G").purchased);
    }
}
