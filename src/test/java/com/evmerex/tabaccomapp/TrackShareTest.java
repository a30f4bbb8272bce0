/*
 * Robolectric tests of sharing one saved track from the track list. openDetails builds the
 * activity, taps the first row to show its details, chooses the share menu item, confirms the
 * dialog that appears and runs the main looper. The first test checks the chooser intent, then
 * reads the GPX file written to the external cache directory and parses it back with GpxParser.
 * The second logs in to the community server first, picks the first entry of the list dialog that
 * the confirmation leaves open, and checks the files the server stored under
 * received/hiker/tracks.
 */
package com.evmerex.tabaccomapp;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

import app.touch.Waypoint;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation.CommunityResultCode;
import com.evmerex.tabaccomapp.community.UserSession;
import gpx.GpxParser;
import tracking.TrackSession;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TrackShareTest extends TrackTestBase {

    /**
     * The type parameter lets TracksListActivity and TabaccoTracksListActivity, which satisfies
     * the same bound, go through the same steps and return the concrete type.
     */
    private <T extends TracksListActivity> T openDetails(Class<T> type) {
        T a = Robolectric.buildActivity(type).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        // ListView children exist only after populateItems, because Robolectric does no real
        // layout; without it getChildAt(0) yields no row to click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Runs the work posted by the click so the details are on screen before the menu item is
        // sent.
        shadowOf(a.getMainLooper()).idle();
        // The share item opens a platform AlertDialog, and its positive button is pressed on the
        // next line.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.itemNewShareTrack));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets whatever the confirmation starts happen before the caller inspects started
        // activities or the latest dialog.
        shadowOf(a.getMainLooper()).idle();
        return a;
    }

    /** Share writes the chosen track as GPX 1.1 and offers it to other apps; GpxParser reads the same track back. */
    @Test
    public void shareWritesGpxThatParsesBack() throws Exception {
        // The ampersand and angle brackets test XML escaping in the file and the file-name rule:
        // the test expects the run " & <" to become one underscore and the closing ">" another,
        // giving Rosa_Cervino_.gpx.
        long id = addTrack("Rosa & <Cervino>", 45.93, 7.86, 3000, 45.94, 7.87, 3100);
        Waypoint hut = addWaypoint("Capanna \"Margherita\"", id, 45.92, 7.87);
        // The activity must see the new track and waypoint in the reloaded lists.
        reload();
        TracksListActivity a = openDetails(TracksListActivity.class);

        // The share target is offered through a chooser that wraps the ACTION_SEND intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri under the app's provider authority, not a file path.
        assertEquals("com.evmerex.tabaccomapp.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Rosa_Cervino_.gpx"));

        ArrayList<TrackSession> tracks = new ArrayList<>();
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        // The Uri only names the file, so the test opens the copy in the external cache directory
        // under the same name.
        try (InputStream in = new java.io.FileInputStream(new File(a.getExternalCacheDir(), "Rosa_Cervino_.gpx"))) {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            p.setInput(in, null);
            // Moves to the root gpx element, so its version can be read and GpxParser starts from
            // it.
            p.nextTag();
            assertEquals("1.1", p.getAttributeValue(null, "version"));
            GpxParser.parse(p, tracks, waypoints);
        }
        // The raw text is read as well because GPX 1.1 orders wpt elements before trk, which
        // parsing alone would not reveal.
        String gpx = new String(Files.readAllBytes(new File(a.getExternalCacheDir(), "Rosa_Cervino_.gpx").toPath()), "UTF-8");
        assertTrue(gpx.indexOf("<wpt") < gpx.indexOf("<trk>"));
        assertEquals(1, tracks.size());
        TrackSession t = tracks.get(0);
        assertEquals("Rosa & <Cervino>", t.name);
        assertEquals("notes Rosa & <Cervino>", t.notes);
        assertEquals(2, t.points.size());
        assertEquals(45.94f, t.points.get(1).latitude, 1e-4);
        assertEquals(3100f, t.points.get(1).altitude, 0.01);
        // addTrack stamps the point at index i with minute i, so the second point carries 08:01.
        assertEquals("2024-07-01T08:01:00Z", t.points.get(1).date);
        assertEquals("2024-07-01T08:00:00Z", t.date);
        Waypoint w = waypoints.get(0);
        assertEquals(hut.name, w.name);
        // Icon 5 and altitude 2100 are the values addWaypoint gives every waypoint.
        assertEquals(5, w.image);
        assertEquals(2100f, w.altitude, 0.01);
        assertEquals(hut.date, w.date);
    }

    /** Item 0 of the share menu uploads the track and its photos to the community server. */
    @Test
    public void uploadSendsTrackAndPhoto() throws Exception {
        // The callback runs off the test thread's stack, so an AtomicReference carries its result
        // code back.
        AtomicReference<CommunityResultCode> login = new AtomicReference<>();
        UserSession.login(app, "hiker", "alps2024", null, login::set);
        // await runs the main looper until the callback has fired, up to ten seconds.
        await(() -> login.get() != null);
        assertEquals(CommunityResultCode.OK, login.get());

        long id = addTrack("Upload", 46.0, 11.0, 1500, 46.01, 11.0, 1600);
        File photo = new File(app.getFilesDir(), "IMG_0042.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(photo.toPath(), bytes);
        // One ContentValues fills both images rows; the second insert changes only the path.
        ContentValues image = new ContentValues();
        image.put("track_id", id);
        image.put("path", photo.getAbsolutePath());
        image.put("latitude", 46.0);
        image.put("longitude", 11.0);
        db().db.insert("images", null, image);
        Uri gone = Uri.parse("content://media/external/images/media/7"); // readable, but its provider describes it no more: skipped
        // Makes the media Uri openable, so the second row is readable but still not uploaded.
        shadowOf(app.getContentResolver()).registerInputStream(gone, new java.io.ByteArrayInputStream(bytes));
        image.put("path", gone.toString());
        db().db.insert("images", null, image);
        File tracksDir = new File(serverData(), "received/hiker/tracks");
        // Counts the folders already present so the check below expects exactly one more.
        int before = tracksDir.exists() ? tracksDir.list().length : 0;

        TabaccoTracksListActivity a = openDetails(TabaccoTracksListActivity.class);
        ListView providers = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 is the upload entry; no row view is needed for the click.
        providers.performItemClick(null, 0, 0);
        // A MessageDialog becoming the latest dialog marks the end of the upload.
        await(() -> ShadowDialog.getLatestDialog() instanceof common.MessageDialog);

        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.upload_success),
                ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        File[] uploads = tracksDir.listFiles();
        assertEquals(before + 1, uploads.length);
        // Takes the folder whose name sorts last as the one just created.
        File upload = Arrays.stream(uploads).max(Comparator.comparing(File::getName)).get();
        String gpx = new String(Files.readAllBytes(new File(upload, "track-1.gpx").toPath()), "UTF-8");
        assertTrue(gpx.contains("<name>Upload</name>"));
        // Only the photo with a file path is expected on the server, byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(new File(upload, "IMG_0042.jpg").toPath()));
    }
}
