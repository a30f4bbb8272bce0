package com.evmerex.tabaccomapp;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.touch.Waypoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AddDetailsTest extends TrackTestBase {

    private AddDetailsActivity open(int addType, long id) {
        Intent intent = new Intent(app, AddDetailsActivity.class).putExtra("addType", addType).putExtra("id", id);
        return Robolectric.buildActivity(AddDetailsActivity.class, intent).setup().get();
    }

    private void describe(AddDetailsActivity a, String name, String descr) {
        ((TextView) a.findViewById(R.id.textViewTrackTitle)).setText(name);
        ((TextView) a.findViewById(R.id.textViewTrackDescription)).setText(descr);
        a.onBackPressed();
    }

    /** After recording, Back saves the name and notes typed for the new track. */
    @Test
    public void detailsAfterRecording() {
        long id = addTrack("", 46.0, 11.0, 1500);
        AddDetailsActivity a = open(1, id);
        describe(a, "Giro del Sassolungo", "sunny");
        assertEquals("Giro del Sassolungo", text("SELECT name FROM tracks WHERE _id=?", id));
        assertEquals("sunny", text("SELECT descr FROM tracks WHERE _id=?", id));
        assertEquals(a.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /** After a new waypoint, Back saves its name, notes and chosen icon. */
    @Test
    public void detailsAfterNewWaypoint() {
        Waypoint w = addWaypoint("", -1, 46.45, 11.62);
        AddDetailsActivity a = open(2, w.id);
        a.findViewById(R.id.imageViewWaypointIcon9).performClick();
        describe(a, "Sorgente", "acqua potabile");
        assertEquals("Sorgente", text("SELECT name FROM waypoints WHERE _id=?", w.id));
        assertEquals("acqua potabile", text("SELECT descr FROM waypoints WHERE _id=?", w.id));
        assertEquals(9, count("SELECT image FROM waypoints WHERE _id=?", w.id));
        assertEquals(a.getString(R.string.changes_saved), ShadowToast.getTextOfLatestToast());
    }
}
