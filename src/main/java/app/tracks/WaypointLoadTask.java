/*
 * Reads the waypoint rows of one track_id on a background thread and passes each to the UI thread.
 * There it joins trackDb's shared list unless a waypoint with that id is already present. Every
 * row becomes a new Waypoint during the read, and duplicates are dropped only in onProgressUpdate.
 * Nothing is returned, so results reach the rest of the app through the shared list and, when
 * enabled, listener calls.
 */
package app.tracks;

import app.touch.Waypoint;
import geo.UtmPoint;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;

public class WaypointLoadTask extends AsyncTask<Void,Waypoint,Void> {
    public final TrackDatabase trackDb;
    /**
     * The track_id to query, also assigned to every Waypoint built; TrackLoadTask passes -1 for
     * waypoints without a track.
     */
    public final long trackId;
    /**
     * Passed on to addWaypoint, so true fires onWaypointAdded for each waypoint that is actually
     * added.
     */
    public final boolean notifyListeners;

    public WaypointLoadTask(TrackDatabase trackStore, long trackId, boolean notify) {
        this.trackDb = trackStore;
        this.trackId = trackId;
        this.notifyListeners = notify;
    }

    @Override
    public Void doInBackground(Void... params) {
        Cursor cursor = trackDb.queryWaypoints(trackId);
        cursor.getCount();
        int idCol = cursor.getColumnIndex(BaseColumns._ID);
        int nameCol = cursor.getColumnIndex("name");
        int notesCol = cursor.getColumnIndex("descr");
        int imgCol = cursor.getColumnIndex("image");
        int latCol = cursor.getColumnIndex("latitude");
        int lonCol = cursor.getColumnIndex("longitude");
        int eastingCol = cursor.getColumnIndex("easting");
        int northingCol = cursor.getColumnIndex("northing");
        int zoneCol = cursor.getColumnIndex("lonzone");
        int altCol = cursor.getColumnIndex("altitude");
        int showCol = cursor.getColumnIndex("show");
        int dateCol = cursor.getColumnIndex("date");
        int embedCol = cursor.getColumnIndex("embedded");

        String name, notes;
        long id;
        int image;
        float latitude, longitude;
        UtmPoint utm;
        boolean visible, embedded;
        String date;
        // No id check happens here; a waypoint the store already holds is built again and then
        // discarded on the UI thread.
        while (cursor.moveToNext()) {
            id = cursor.getLong(idCol);

            name = cursor.getString(nameCol);
            if (name == null)
                name = "";

            notes = cursor.getString(notesCol);
            if (notes == null)
                notes = "";

            image = cursor.getInt(imgCol);
            // REAL columns come back at float precision.
            latitude = cursor.getFloat(latCol);
            longitude = cursor.getFloat(lonCol);
            utm = new UtmPoint(cursor.getFloat(eastingCol), cursor.getFloat(northingCol),
                    cursor.getInt(zoneCol));
            visible = cursor.getInt(showCol) == 1;
            embedded = cursor.getInt(embedCol) == 1;
            date = cursor.getString(dateCol);
            Waypoint newWp = new Waypoint(id, name, notes, image, latitude, longitude, utm, trackId,
                    visible, embedded, date);
            newWp.altitude = cursor.getFloat(altCol);

            // Queues one waypoint per call for the UI thread, which is why onProgressUpdate reads
            // only values[0].
            publishProgress(newWp);
        }
        cursor.close();
        return null;
    }

    @Override
    public void onProgressUpdate(Waypoint... values) {
        if (values.length > 1) {
            Log.w("wp async onProgress", "values.length "+values.length);
        }
        // Runs on the UI thread, so trackDb.waypoints and the listeners are only touched from that
        // thread here. A waypoint the store already holds is not added again.
        if (trackDb.findWaypoint(values[0].id) == null)
            trackDb.addWaypoint(values[0], notifyListeners);
    }
}
