/*
 * Imports GPX content through GPXImportActivity the way a user would and checks what lands in the
 * track database. importFile() writes the text to the cache folder and exposes it through the
 * app's FileProvider. It then starts the activity, answers its GET_CONTENT picker request with
 * that URI, and waits until a MessageDialog appears, which marks the end of the import. message()
 * reads that dialog's text, and the tests then query the tracks, points and waypoints tables.
 */
package com.evmerex.tabaccomapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

import common.MessageDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GpxImportTest extends TrackTestBase {

    /** Picks the file through the activity's picker and waits for the import's closing message. */
    private GPXImportActivity importFile(String name, String content) throws Exception {
        File file = new File(app.getExternalCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The activity receives a content URI, as it would from a real picker, rather than a file
        // path; the authority must match the app's provider.
        Uri uri = FileProvider.getUriForFile(app, "com.evmerex.tabaccomapp.provider", file);
        // AsyncTask's serial queue is shared by all tests of the run and still busy with earlier boots.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        GPXImportActivity a = Robolectric.buildActivity(GPXImportActivity.class).setup().get();
        // The activity asks for a file as soon as it is set up; the request is checked to be
        // GET_CONTENT before it is answered.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The import runs on the overridden executor, so the test polls until the closing dialog
        // is shown.
        await(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        return a;
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** An unnamed track takes the file's name; its points and the loose waypoint are stored; OK closes the screen. */
    @Test
    public void importStoresTracksAndWaypoints() throws Exception {
        // The track has no name, so it takes the file name without .gpx. The waypoint sits outside
        // any trk, so it is stored as a loose waypoint.
        GPXImportActivity a = importFile("Val_Gardena.gpx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:tm=\"TABACCOmapp\">"
                + "<wpt lat=\"46.55\" lon=\"11.72\"><ele>2200</ele><name>Sella</name><extensions><tm:type>7</tm:type></extensions></wpt>"
                + "<trk><trkseg><trkpt lat=\"46.57\" lon=\"11.67\"><ele>1560</ele><time>2023-08-10T07:00:00Z</time></trkpt>"
                + "<trkpt lat=\"46.58\" lon=\"11.68\"><ele>1620</ele><time>2023-08-10T07:10:00Z</time></trkpt></trkseg></trk></gpx>");
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.import_completed), message(done));
        // Finding the track by Val_Gardena shows that the file name minus .gpx became its name.
        long id = Long.parseLong(text("SELECT _id FROM tracks WHERE name='Val_Gardena'"));
        // The track's date is the first point's time, stored as given.
        assertEquals("2023-08-10T07:00:00Z", text("SELECT date FROM tracks WHERE _id=?", id));
        assertEquals(2, count("SELECT count(*) FROM points WHERE track_id=?", id));
        // Ordered by id descending, count() reads the last point's altitude, 1620.
        assertEquals(1620, count("SELECT altitude FROM points WHERE track_id=? ORDER BY _id DESC", id));
        // Loose waypoints are stored with track_id -1, and the tm:type extension becomes the image
        // column, 7 here.
        assertEquals(7, count("SELECT image FROM waypoints WHERE name='Sella' AND track_id=-1"));
        ((android.app.AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the click's dismiss and finish run before the check.
        shadowOf(a.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    /** A file that is not GPX: the parse error is reported, the user told the file held nothing, nothing stored. */
    @Test
    public void notGpxStoresNothing() throws Exception {
        // Plain text under a .gpx name makes the parser fail, yet the import still ends with a
        // message dialog.
        GPXImportActivity a = importFile("shopping.gpx", "milk, bread, 2 apples");
        assertEquals(a.getString(R.string.import_completed_but_empty), message(ShadowDialog.getLatestDialog()));
        assertTrue(ShadowLog.getLogsForTag("ErrorReporter").stream()
                .anyMatch(l -> l.throwable instanceof org.xmlpull.v1.XmlPullParserException));
        // All three tables stay empty, so no partial track or waypoint was stored.
        assertEquals(0, count("SELECT count(*) FROM tracks"));
        assertEquals(0, count("SELECT count(*) FROM points"));
        assertEquals(0, count("SELECT count(*) FROM waypoints"));
    }
}
