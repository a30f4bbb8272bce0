/*
 * Robolectric tests of the waypoint screens that TracksListActivity shows as fragments.
 * waypointRow builds a new activity, stores it and its controller in the fields, switches to the
 * waypoints list and returns the first row; openDetails taps that row and returns the details
 * fragment from single_container. menu sends an options item and runs the looper, so it needs
 * waypointRow to have run first. The tests check the database with SQL, the started intent, the
 * fragment manager and the database's in-memory waypoint list.
 */
package com.evmerex.tabaccomapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.util.Xml;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.internal.view.SupportMenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.util.ArrayList;

import app.touch.Waypoint;
import app.ui.TrackListFragment;
import app.ui.WaypointListDetailsFragment;
import app.ui.WaypointListFragment;
import gpx.GpxParser;
import tracking.TrackSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WaypointsTest extends TrackTestBase {

    /**
     * Set by waypointRow and shared by the helpers and the tests, so a test must open the screen
     * before it uses them.
     */
    private ActivityController<TracksListActivity> controller;
    private TracksListActivity a;

    /**
     * Delivers the item as if chosen from the options panel, then runs the looper so any fragment
     * change is applied before the next step.
     */
    private void menu(int id) {
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
        shadowOf(a.getMainLooper()).idle();
    }

    private View waypointRow() {
        // Each call builds a new activity and replaces the one held in the fields.
        controller = Robolectric.buildActivity(TracksListActivity.class).setup();
        a = controller.get();
        // The activity opens on the track list; this menu item switches it to waypoints.
        menu(R.id.itemGoToWayPoints);
        ListView list = a.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        return list.getChildAt(0);
    }

    private WaypointListDetailsFragment openDetails() {
        View row = waypointRow();
        ListView list = a.findViewById(android.R.id.list);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        shadowOf(a.getMainLooper()).idle();
        // In the one-pane layout the details replace the list in single_container.
        return (WaypointListDetailsFragment) a.getSupportFragmentManager().findFragmentById(R.id.single_container);
    }

    /** The waypoints menu lists the saved waypoints (embedded ones left out); the tracks menu goes back. */
    @Test
    public void listWaypointsAndBackToTracks() {
        // A trackId of -1 makes the waypoint loose, not part of a track.
        addWaypoint("Rifugio Vajolet", -1, 46.45, 11.62);
        Waypoint hidden = addWaypoint("Embedded", -1, 46.4, 11.6);
        hidden.embedded = true;
        View row = waypointRow();
        assertEquals(1, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals("Rifugio Vajolet", ((TextView) row.findViewById(R.id.textViewWaypointListRowName)).getText().toString());
        // The activity title follows the list it shows.
        assertEquals(a.getString(R.string.waypoints), a.getTitle().toString());
        menu(R.id.itemGoToTracks);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.single_container) instanceof TrackListFragment);
    }

    /** The row checkbox hides the waypoint on the map: waypoints.show becomes 0. */
    @Test
    public void rowCheckboxHidesWaypoint() {
        Waypoint w = addWaypoint("Rifugio Vajolet", -1, 46.45, 11.62);
        CheckBox box = waypointRow().findViewById(R.id.checkBoxWaypointListRow);
        box.performClick();
        assertEquals(0, count("SELECT show FROM waypoints WHERE _id=?", w.id));
    }

    /** Tapping a waypoint opens it; the edited name and the chosen icon are saved when the screen pauses. */
    @Test
    public void detailsEditSaved() {
        Waypoint w = addWaypoint("Rifugio", -1, 46.45, 11.62);
        openDetails();
        // The waypoint details reuse the textViewTrackTitle id for the name.
        TextView title = a.findViewById(R.id.textViewTrackTitle);
        assertEquals("Rifugio", title.getText().toString());
        title.setText("Rifugio Re Alberto");
        // addWaypoint gave icon 5, so 3 proves the tap was saved.
        a.findViewById(R.id.imageViewWaypointIcon3).performClick();
        // The edits reach the table only when the activity pauses.
        controller.pause();
        assertEquals("Rifugio Re Alberto", text("SELECT name FROM waypoints WHERE _id=?", w.id));
        assertEquals(3, count("SELECT image FROM waypoints WHERE _id=?", w.id));
    }

    /** Go opens the map at the waypoint's UTM position (coordinateType 2). */
    @Test
    public void goShowsWaypointOnMap() {
        Waypoint w = addWaypoint("Rifugio", -1, 46.45, 11.62);
        openDetails();
        a.findViewById(R.id.goButton).performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getIntExtra("coordinateType", 0));
        assertEquals(w.utm.easting, map.getFloatExtra("easting", 0), 0.01);
        assertEquals(w.utm.northing, map.getFloatExtra("northing", 0), 0.01);
        // Longitude 11.62 gives zone floor((11.62 + 180) / 6) + 1 = 32.
        assertEquals(32, map.getIntExtra("zoneNum", 0));
    }

    /** Choosing a share target writes the waypoint as a GPX file that GpxParser reads back. */
    @Test
    public void shareWritesWaypointGpx() throws Exception {
        addWaypoint("Rifugio & Torri", -1, 46.45, 11.62);
        WaypointListDetailsFragment details = openDetails();
        // A MenuBuilder stands in for the options menu, so onCreatePanelMenu fills it with the
        // share item and its ShareActionProvider.
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ShareActionProvider provider = (ShareActionProvider)
                ((SupportMenuItem) menu.findItem(R.id.itemShareWaypoint)).getSupportActionProvider();
        assertTrue(menu.findItem(R.id.itemShareWaypoint).isEnabled());
        // Calls the share listener directly with a bare ACTION_SEND intent; this is what writes
        // shareFile.
        details.onShareTargetSelected(provider, new Intent(Intent.ACTION_SEND));
        // The " & " run becomes one underscore; the name ends in a letter, so no underscore
        // trails.
        assertEquals("Rifugio_Torri.gpx", details.shareFile.getName());
        ArrayList<TrackSession> tracks = new ArrayList<>();
        ArrayList<Waypoint> waypoints = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(details.shareFile)) {
            XmlPullParser p = Xml.newPullParser();
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            p.setInput(in, null);
            // Moves to the root element so GpxParser starts from it.
            p.nextTag();
            GpxParser.parse(p, tracks, waypoints);
        }
        assertEquals("Rifugio & Torri", waypoints.get(0).name);
        assertEquals(46.45f, waypoints.get(0).latitude, 1e-4);
        // Icon 5 is the one addWaypoint gives, so the icon must survive the GPX round trip.
        assertEquals(5, waypoints.get(0).image);
    }

    /** Delete in the details menu removes the waypoint row and returns to the list. */
    @Test
    public void deleteWaypoint() {
        Waypoint w = addWaypoint("Rifugio", -1, 46.45, 11.62);
        openDetails();
        menu(R.id.itemDeleteWaypoint);
        // The pause lets any pending work finish before the checks.
        controller.pause();
        assertEquals(0, count("SELECT count(*) FROM waypoints WHERE _id=?", w.id));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.single_container) instanceof WaypointListFragment);
        // Deleting must also drop the waypoint from the database's in-memory list.
        assertFalse(db().waypoints.contains(w));
    }

    /** Turning the phone on a waypoint's details keeps one back-stack entry: Back returns to the list. */
    @Test
    public void backAfterRotationReturnsToList() {
        addWaypoint("Rifugio", -1, 46.45, 11.62);
        openDetails();
        // Landscape then portrait, each through the controller, with the looper run after each
        // change so posted work settles first.
        for (int orientation : new int[] {Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT}) {
            Configuration config = new Configuration(a.getResources().getConfiguration());
            config.orientation = orientation;
            controller.configurationChange(config);
            shadowOf(a.getMainLooper()).idle();
        }
        // Sends Back through the dispatcher, as the system Back does.
        a.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(a.getMainLooper()).idle();
        // If a rotation had left a second details entry on the back stack, Back would show the
        // details again instead of the list.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.single_container) instanceof WaypointListFragment);
    }

    /** In two panes, the screen recreated while a waypoint's details are shown comes back without a crash. */
    @Test
    @Config(qualifiers = "large")
    public void twoPaneListRecreatedWithSelection() {
        // The large qualifier selects the two-pane layout with a separate details_fragment.
        Waypoint w = addWaypoint("Rifugio", -1, 46.45, 11.62);
        openDetails();
        // In two panes the details sit in details_fragment, not single_container.
        WaypointListDetailsFragment details = (WaypointListDetailsFragment) a.getSupportFragmentManager().findFragmentById(R.id.details_fragment);
        // The details fragment's position holds the chosen waypoint's id.
        assertEquals(w.id, details.position);
        controller.recreate();
        // After recreate, controller.get() returns the new activity; the field a still holds the
        // old one.
        assertTrue(controller.get().isTwoPane);
    }
}
