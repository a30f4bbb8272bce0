/*
 * Builds the track list on a background thread. doInBackground replaces trackDb.tracks with a new
 * list and reads each track row, giving non-embedded tracks their waypoints. It then publishes
 * each session. onProgressUpdate fires onTrackAdded for it on the UI thread. onPostExecute then
 * starts a WaypointLoadTask for the waypoints with track_id -1. tracksLoaded is neither read nor
 * set here.
 */
package app.tracks;

import app.touch.Waypoint;
import tracking.TrackSession;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;

public class TrackLoadTask extends AsyncTask<Void,TrackSession,Void> {
    public final TrackDatabase trackDb;

    public TrackLoadTask(TrackDatabase trackStore) {
        this.trackDb = trackStore;
    }

    @Override
    public Void doInBackground(Void... params) {
        Cursor cursor = trackDb.queryTracks();
        int count = cursor.getCount();

        trackDb.tracks = new ArrayList<TrackSession>(count);
        int idCol = cursor.getColumnIndex(BaseColumns._ID);
        int nameCol = cursor.getColumnIndex("name");
        int notesCol = cursor.getColumnIndex("descr");
        int dateCol = cursor.getColumnIndex("date");
        int showCol = cursor.getColumnIndex("show");
        int colorCol = cursor.getColumnIndex("color");
        int embedCol = cursor.getColumnIndex("embedded");
        String name;
        String notes;
        long id;
        String date;
        int color, show, embedded;
        while (cursor.moveToNext()) {
            id = cursor.getLong(idCol);

            name = cursor.getString(nameCol);
            if (name == null)
                name = "";
            
            notes = cursor.getString(notesCol);
            if (notes == null)
                notes = "";

            date = cursor.getString(dateCol);
            show = cursor.getInt(showCol);
            color = cursor.getInt(colorCol);
            embedded = cursor.getInt(embedCol);
            ArrayList<Waypoint> trackWaypoints;
            if (embedded == 1) {
                trackWaypoints = new ArrayList<Waypoint>(0);
            } else {
                // Runs on the background thread with listener calls off; new waypoints still go
                // into trackDb.waypoints.
                trackWaypoints = trackDb.loadWaypoints(id, false);
                trackWaypoints.size();
            }
            TrackSession newTrack = new TrackSession(id, name, notes, date,
                    show, embedded, color, trackWaypoints);
            trackDb.tracks.add(newTrack);
            publishProgress(newTrack);
        }
        cursor.close();
        return null;
    }

    @Override
    public void onProgressUpdate(TrackSession... values) {
        // Each publishProgress call carries one track; any extra values are only logged and never
        // announced.
        if (values.length > 1) {
            Log.w("tracks async onProgress", "values.length "+values.length);
        }
        trackDb.notifyTrackAdded(values[0]);
    }

    @Override
    public void onPostExecute(Void aVoid) {
        // Starts only after every track has been published, so unassigned waypoints arrive after
        // all tracks, as in loadTracks.
        new WaypointLoadTask(trackDb, -1, true).execute((Void) null);
    }
}
