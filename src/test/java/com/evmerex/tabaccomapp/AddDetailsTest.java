/*
 * Opens AddDetailsActivity for a stored track (addType 1) or waypoint (addType 2) and checks what
 * pressing Back writes to the track database. controller() passes the type and row id as extras
 * and runs the activity through setup. describe() types into the title and description fields and
 * then presses Back, which is where saving happens. The tests seed rows with the base class
 * helpers and read columns back with text() and count().
 */
package com.evmerex.tabaccomapp;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.touch.Waypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AddDetailsTest extends TrackTestBase {

    private ActivityController<AddDetailsActivity> controller(int addType, long id) {
        Intent intent = new Intent(app, AddDetailsActivity.class).putExtra("addType", addType).putExtra("id", id);
        return Robolectric.buildActivity(AddDetailsActivity.class, intent).setup();
    }

    private AddDetailsActivity open(int addType, long id) {
        return controller(addType, id).get();
    }

    private void describe(AddDetailsActivity a, String name, String descr) {
        ((TextView) a.findViewById(R.id.textViewTrackTitle)).setText(name);
        ((TextView) a.findViewById(R.id.textViewTrackDescription)).setText(descr);
        // Saving is triggered by Back, so the fields must be filled before this call.
        a.onBackPressed();
    }

    /** After recording, Back saves the name and notes typed for the new track. */
    @Test
    public void detailsAfterRecording() {
        // The track starts unnamed, so the saved name can only come from the typed title.
        long id = addTrack("", 46.0, 11.0, 1500);
        AddDetailsActivity a = open(1, id);
        describe(a, "Giro del Sassolungo", "sunny");
        assertEquals("Giro del Sassolungo", text("SELECT name FROM tracks WHERE _id=?", id));
        assertEquals("sunny", text("SELECT descr FROM tracks WHERE _id=?", id));
        // The toast confirms the save, and the activity then finishes itself.
        assertEquals(a.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /** After a new waypoint, Back saves its name, notes and chosen icon. */
    @Test
    public void detailsAfterNewWaypoint() {
        Waypoint w = addWaypoint("", -1, 46.45, 11.62);
        AddDetailsActivity a = open(2, w.id);
        // Tapping icon 9 selects it; the image column then reads 9.
        a.findViewById(R.id.imageViewWaypointIcon9).performClick();
        describe(a, "Sorgente", "acqua potabile");
        assertEquals("Sorgente", text("SELECT name FROM waypoints WHERE _id=?", w.id));
        assertEquals("acqua potabile", text("SELECT descr FROM waypoints WHERE _id=?", w.id));
        // count() reads the first column as a number, here the icon index rather than a row count.
        assertEquals(9, count("SELECT image FROM waypoints WHERE _id=?", w.id));
        assertEquals(a.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
    }

    /** Back without edits keeps the stored name of a track, and the name, notes and hidden flag of a waypoint. */
    @Test
    public void unchangedDetailsKept() {
        long id = addTrack("Monte Rosa", 45.93, 7.86, 3000);
        open(1, id).onBackPressed();
        assertEquals("Monte Rosa", text("SELECT name FROM tracks WHERE _id=?", id));
        Waypoint w = addWaypoint("Sorgente", -1, 46.45, 11.62);
        // The waypoint is hidden and stored before the screen opens, so the check below shows that
        // Back leaves show at 0 instead of resetting it.
        w.visible = false;
        db().updateWaypoint(w);
        open(2, w.id).onBackPressed();
        assertEquals("Sorgente", text("SELECT name FROM waypoints WHERE _id=?", w.id));
        // The description stored by addWaypoint for this name must come back unchanged.
        assertEquals("descr Sorgente", text("SELECT descr FROM waypoints WHERE _id=?", w.id));
        assertEquals(0, count("SELECT show FROM waypoints WHERE _id=?", w.id));
    }

    /** An id with nothing stored under it closes the screen. */
    @Test
    public void missingRecordClosesScreen() {
        // Both types are tried with an id that has no row; each screen must finish itself rather
        // than show empty fields.
        assertTrue(open(2, 999).isFinishing());
        assertTrue(open(1, 999).isFinishing());
    }

    /** Recreated, the screen keeps its one details pane, and Back saves what is typed there. */
    @Test
    public void recreatedKeepsOnePane() {
        long id = addTrack("", 46.0, 11.0, 1500);
        // recreate() rebuilds the activity as after a configuration change; a second fragment
        // added on the rebuild would make the count two.
        ActivityController<AddDetailsActivity> c = controller(1, id).recreate();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        describe(c.get(), "Giro del Sassolungo", "sunny");
        assertEquals("Giro del Sassolungo", text("SELECT name FROM tracks WHERE _id=?", id));
    }
}
