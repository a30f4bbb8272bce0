/*
 * Robolectric tests of TracksListActivity's track list and track details. open keeps the
 * ActivityController in a field so a test can pause the activity later, row fills the ListView and
 * returns one child, and openDetails clicks the first row and lets the looper run. Each test
 * stores data through TrackTestBase, drives the views and then checks the database with SQL, the
 * adapter or the intent the activity started.
 */
package com.evmerex.tabaccomapp;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.tracks.TrackDatabase;
import app.ui.TimeFormatUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TracksListTest extends TrackTestBase {

    /**
     * Kept so a test can pause the activity, which is when the details are expected to be saved.
     */
    private ActivityController<TracksListActivity> controller;

    private TracksListActivity open() {
        controller = Robolectric.buildActivity(TracksListActivity.class).setup();
        return controller.get();
    }

    private View row(TracksListActivity a, int position) {
        ListView list = a.findViewById(android.R.id.list);
        // Without populateItems the ListView has no children, since Robolectric does no real
        // layout.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private void openDetails(TracksListActivity a) {
        ListView list = a.findViewById(android.R.id.list);
        // The click passes the row view and its adapter id, like a real tap.
        list.performItemClick(row(a, 0), 0, list.getItemIdAtPosition(0));
        shadowOf(a.getMainLooper()).idle();
    }

    /** The list shows each saved track with its name and date; embedded tracks are left out. */
    @Test
    public void listShowsSavedTracks() {
        addTrack("Monte Rosa", 45.93, 7.86, 3000);
        // Written straight into the tracks table instead of through addTrack; the test expects the
        // list to leave this row out.
        db().db.insert("tracks", null, TrackDatabase.trackValues("Embedded", "", "2024-01-01T00:00:00Z", 1, 1, 0));
        reload();
        TracksListActivity a = open();
        ListView list = a.findViewById(android.R.id.list);
        // Two rows were stored, but only the saved track may appear.
        assertEquals(1, list.getAdapter().getCount());
        View row = row(a, 0);
        assertEquals("Monte Rosa", ((TextView) row.findViewById(R.id.textViewTrackListRowName)).getText().toString());
        // The expected text comes from the same formatter applied to the stored date, so it
        // follows whatever zone and pattern that formatter uses.
        String date = db().getTracks().get(0).date;
        assertEquals(TimeFormatUtil.formatter.format(org.threeten.bp.Instant.parse(date)),
                ((TextView) row.findViewById(R.id.textViewTrackListRowDescription)).getText().toString());
    }

    /** The row checkbox hides the track on the map: tracks.show becomes 0. */
    @Test
    public void rowCheckboxHidesTrack() {
        long id = addTrack("Cervino", 45.97, 7.65, 2500);
        TracksListActivity a = open();
        CheckBox box = row(a, 0).findViewById(R.id.checkBoxTrackListRow);
        // addTrack stores tracks as shown, so the box starts checked.
        assertTrue(box.isChecked());
        box.performClick();
        // count returns the first column of the first row as an int, so here it reads the show
        // value rather than counting rows.
        assertEquals(0, count("SELECT show FROM tracks WHERE _id=?", id));
    }

    /** Tapping a row opens its details; the edited name and colour are saved when the screen pauses. */
    @Test
    public void detailsEditSaved() {
        long id = addTrack("Old name", 46.0, 11.0, 1500);
        TracksListActivity a = open();
        openDetails(a);
        TextView title = a.findViewById(R.id.textViewTrackTitle);
        assertEquals("Old name", title.getText().toString());
        title.setText("Sentiero 401");
        a.findViewById(R.id.imageViewTrackColor7).performClick();
        // The name and colour are only in the views until the pause; reading the table before it
        // would find the old values.
        controller.pause();
        assertEquals("Sentiero 401", text("SELECT name FROM tracks WHERE _id=?", id));
        // addTrack stored colour 3, so 7 proves the tapped swatch was saved.
        assertEquals(7, count("SELECT color FROM tracks WHERE _id=?", id));
    }

    /** A long press and Yes delete the track with its points and waypoints, and the row goes. */
    @Test
    public void longPressDeletesTrack() {
        long id = addTrack("To delete", 46.0, 11.0, 1500, 46.01, 11.0, 1600);
        addWaypoint("Rifugio", id, 46.0, 11.0);
        reload();
        TracksListActivity a = open();
        ListView list = a.findViewById(android.R.id.list);
        // Calls the long-click listener directly and passes the track id as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(a, 0), 0, id);
        shadowOf(a.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        // Deletion has to cover the track row, its points and its waypoints, checked one table at
        // a time.
        assertEquals(0, count("SELECT count(*) FROM tracks WHERE _id=?", id));
        assertEquals(0, count("SELECT count(*) FROM points WHERE track_id=?", id));
        assertEquals(0, count("SELECT count(*) FROM waypoints WHERE track_id=?", id));
        // The adapter must also drop the row, not only the database.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Go opens the map at the first point of the track (UTM, coordinateType 2) and closes the list. */
    @Test
    public void goShowsTrackOnMap() {
        // Two distinct points, so the map position can be checked against the first one.
        long id = addTrack("Go", 46.0, 11.0, 1500, 46.5, 11.5, 1600);
        TracksListActivity a = open();
        openDetails(a);
        a.findViewById(R.id.goButton).performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(2, map.getIntExtra("coordinateType", 0));
        geo.UtmPoint first = geo.CoordinateConverter.toUtm(46.0, 11.0);
        // Easting and northing travel as float extras, so a tolerance of 1 m is allowed.
        assertEquals(first.easting, map.getFloatExtra("easting", 0), 1);
        assertEquals(first.northing, map.getFloatExtra("northing", 0), 1);
        assertEquals(first.zone, map.getIntExtra("zoneNum", 0));
        // Go hands over to the map and closes the list activity.
        assertTrue(a.isFinishing());
    }

    /** The profile button opens the altitude profile, which plots altitude against the distance covered. */
    @Test
    public void altitudeProfileDrawsTrack() {
        // Three points 0.01 degree of latitude apart on the same meridian, climbing and then
        // dropping.
        long id = addTrack("Profile", 46.0, 11.0, 1000, 46.01, 11.0, 1200, 46.02, 11.0, 1100);
        TracksListActivity a = open();
        openDetails(a);
        a.findViewById(R.id.goToProfileButton).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(id, intent.getLongExtra("track_id", -1));
        AltimetricProfileActivity profile = Robolectric.buildActivity(AltimetricProfileActivity.class, intent).setup().get();
        // The chart view must be the first child of the chart container.
        assertEquals(profile.chartView, ((android.view.ViewGroup) profile.findViewById(R.id.chart)).getChildAt(0));
        // One series entry per track point.
        assertEquals(3, profile.elevationSeries.getItemCount());
        assertEquals(1200, profile.elevationSeries.getY(1), 0.01);
        // X is the distance covered in km: 0.02 degree of latitude is about 0.02 × 111.2 ≈ 2.22
        // km.
        assertEquals(2.22, profile.elevationSeries.getX(2), 0.02);
        assertEquals(profile.getString(R.string.label_axis_distance), profile.renderer.xTitle);
        assertEquals(profile.getString(R.string.label_axis_altitude), profile.renderer.yTitle);
        assertFalse(profile.isFinishing());
    }
}
