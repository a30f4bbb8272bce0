/*
 * Keeps GPS tracks, their recorded points and their waypoints in SQLite, and mirrors them in
 * memory: the tracks list, the shared waypoints list and currentTrack, the track being recorded.
 * open() must run first, since every query and write goes through db. Writes change the row,
 * adjust the in-memory lists and then call each registered TrackStoreListener synchronously on the
 * caller's thread. Tracks are read lazily through getTracks or loadTracks, each with its
 * waypoints, and waypoints stored with track_id -1, which belong to no track, are read after them.
 */
package app.tracks;

import app.touch.Waypoint;
import app.ui.BaseTrackApplication;
import com.evmerex.tabaccomapp.gps.GPSTrackService;
import util.DateUtil;
import util.SqlUtil;
import geo.UtmPoint;
import tracking.TrackPoint;
import tracking.TrackSession;
import reporting.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TrackDatabase implements DataStore
{
	/**
	 * Assigned only in open(); before that every query and write here throws NullPointerException.
	 */
	public SQLiteDatabase db;
    /**
     * Null until loadTracks or TrackLoadTask builds it; findTrack reaches it through getTracks, so
     * a lookup may trigger the whole load.
     */
    public List<TrackSession> tracks;
	
	/**
	 * Column projections for the query methods; the loaders find columns by name with
	 * getColumnIndex, so the order inside each array does not matter, but a column missing here
	 * cannot be read.
	 */
	private static final String[] IMAGE_COLUMNS = { BaseColumns._ID, "path", "latitude", "longitude" };
	public static final String[] POINT_COLUMNS = { BaseColumns._ID, "latitude", "longitude", "easting", "northing", "altitude", "priority", "lonzone" };
	private static final String[] TRACK_COLUMNS = {BaseColumns._ID, "name", "descr", "date", "show", "color", "embedded"};
    public static final String[] WAYPOINT_COLUMNS = { BaseColumns._ID, "name", "descr", "image", "latitude", "longitude",
            "easting", "northing", "lonzone", "altitude", "show", "date", "embedded" };
	
	/**
	 * Every waypoint the store knows, from all tracks and unassigned ones; loaders and
	 * WaypointLoadTask look ids up here to avoid adding one twice.
	 */
	public final List<Waypoint> waypoints;
	
    public final List<TrackStoreListener> listeners;
	
	/**
	 * Set by insertTrack(true) or by open(); insertTrack does not put it into tracks, so findTrack
	 * may not see it.
	 */
	public TrackSession currentTrack = null;
    /**
     * Makes loadTracks run once; updateTrack clears it, but getTracks reloads only when tracks is
     * null, so a reload needs a direct loadTracks call.
     */
    public boolean tracksLoaded = false;
    public final BaseTrackApplication application;
	
	public TrackDatabase( BaseTrackApplication application)
	{
        this.application = application;
		listeners = new ArrayList<TrackStoreListener>(0);
		waypoints = new ArrayList<Waypoint>(0);
	}
	
	/**
	 * Builds a tracks row; booleans are passed as ints, for example insertTrack's 1, 0, 0 means
	 * shown, not embedded, colour 0.
	 */
	public static ContentValues trackValues( String name, String description, String date, 
            int show, int embedded, int color) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("descr", description);
        values.put("date", date);
        values.put("show", show);
        values.put("color", color);
        values.put("embedded", embedded);
        return values;
    }
    
    /**
     * No _id is put, so an insert gets a fresh autoincrement id and an update keeps the row's id;
     * booleans become 1 or 0, which the loaders read back by comparing with 1.
     */
    public static ContentValues waypointValues(Waypoint waypoint) {
        ContentValues values = new ContentValues();
        values.put("name", waypoint.name);
        values.put("descr", waypoint.descr);
        values.put("image", waypoint.image);
        values.put("latitude", waypoint.latitude);
        values.put("longitude", waypoint.longitude);
        values.put("easting", waypoint.utm.easting);
        values.put("northing", waypoint.utm.northing);
        values.put("lonzone", waypoint.utm.zone);
        values.put("altitude", waypoint.altitude);
        values.put("show", waypoint.visible ? 1 : 0);
        values.put("embedded", waypoint.embedded ? 1 : 0);
        values.put("track_id", waypoint.trackId);
        values.put("date", waypoint.date);
        return values;
    }
	
	/**
	 * Memory only, no row is written; load paths pass false to fill the shared list without
	 * onWaypointAdded calls.
	 */
	public void addWaypoint(Waypoint waypoint, boolean updateListeners) {
	    waypoints.add(waypoint);
        if (updateListeners) {
    	    for (final TrackStoreListener listener : listeners)
                listener.onWaypointAdded(waypoint);
        }
	}
	
	public boolean insertPoint(double latitude, double longitude, float altitude, UtmPoint pos, 
	        String date, long trackId, boolean addToCurrentTrack) {
	    ContentValues values = new ContentValues();
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("altitude", altitude);
        values.put("easting", pos.easting);
        values.put("northing", pos.northing);
        values.put("lonzone", pos.zone);
        values.put("date", date);
        values.put("track_id", trackId);
        boolean inserted = false;
        // A coordinate within 0.1 of zero, for example latitude 0.05, is only reported; the point
        // is still inserted.
        if (Math.abs(latitude) < 0.1 || Math.abs(longitude) < 0.1 || Math.abs(pos.northing) < 0.1) {
            ErrorReporter.getInstance().report(new IllegalArgumentException("0 coordinate: "+latitude+
                    ", "+longitude+" "+pos));
        }
        try {
            db.insertOrThrow("points", null, values);
	        inserted = true;
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e);
            Log.e("d", "cannot create a point record");
        }
        // Listeners are told whenever addToCurrentTrack is set, whatever the insert gave; the
        // returned flag alone tells whether the row exists.
        if (addToCurrentTrack) {
            for (final TrackStoreListener listener : listeners)
                listener.onPointAdded(pos);
        }
        return inserted;
	}
	
	/**
	 * Creates an unnamed, visible, uncoloured track stamped with the current time. With
	 * addToCurrentTrack it becomes currentTrack without joining tracks or firing onTrackAdded.
	 * Otherwise it is appended to tracks, which must already be loaded, and listeners are told.
	 * Returns the new id or -1.
	 */
	public final long insertTrack(boolean addToCurrentTrack) {
        String timestamp = DateUtil.currentTime();
        ContentValues values = trackValues("", "", timestamp, 1, 0, 0);
        // id stays -1 when the insert throws, so the check below and the caller see the failure.
        long id = -1;
        try {
            id = db.insertOrThrow("tracks", null, values);
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e);
        }
        if (id != -1)
        {
            // The in-memory track takes the id of the row just inserted.
            TrackSession track = new TrackSession(id, "", "", timestamp, 1, 0, 0, new ArrayList<Waypoint>(0));
            if (!addToCurrentTrack) {
                tracks.add(track);
                notifyTrackAdded(track);
            } else {
                currentTrack = track;
            }
        }
        return id;
    }
	
	/**
	 * Inserts a new waypoint row, gives the waypoint its id, adds it to the shared list (listeners
	 * told) and to the track being recorded when it belongs to it. Returns the id, or -1.
	 */
	public long createWaypointRecord(Waypoint waypoint) {
	    long id;
	    try {
	        id = db.insertOrThrow("waypoints", null, waypointValues(waypoint));
	    } catch (SQLException e) {
	        ErrorReporter.getInstance().report(e);
	        return -1;
	    }
	    // The id is set before addWaypoint, so listeners receive the waypoint with its database
	    // id.
	    waypoint.id = id;
	    addWaypoint(waypoint, true);
	    if (currentTrack != null && waypoint.trackId == currentTrack.id) {
	        currentTrack.waypoints.add(waypoint);
	    }
	    return id;
	}

	/**
	 * Returns false at once for an id not in the loaded tracks. Listeners hear onTrackDeleted
	 * before anything is removed. Then the points, the track's waypoints in memory and in the
	 * table, its images, and finally the tracks row are deleted in that order. Returns true only
	 * when the tracks row itself was deleted.
	 */
	public boolean deleteTrack(long trackId) {
        TrackSession track = findTrack(trackId);
        if (track == null)
            return false;

        for (final TrackStoreListener listener : listeners)
            listener.onTrackDeleted(track);
        
        Cursor cursor = queryPoints(trackId);
        cursor.getCount();
        db.delete("points", SqlUtil.clause("track_id=", trackId), null);
        cursor.close();
        cursor = queryPoints(trackId);
        cursor.getCount();
        cursor.close();
        
        track.waypoints.size();
        // Only waypoints held in the session's list are notified and dropped from the shared list;
        // an embedded track's list is empty, so its waypoint rows go below without callbacks.
        for (Waypoint w : track.waypoints) {
            notifyWaypointDeleted(w);
            waypoints.remove(w);
        }
        int deletedWaypoints = -1;
        try {
            // A failure here is reported and the deletion still goes on to images and the track
            // row.
            deletedWaypoints = db.delete("waypoints", "track_id="+trackId, null);
        } catch (SQLException e) {
            ErrorReporter.getInstance().report(e);
            Log.e("d", "deleteWaypointsOfTrack failed: "+deletedWaypoints);
        }

        cursor = queryImages(trackId);
        cursor.getCount();
        db.delete("images", SqlUtil.clause("track_id=", trackId), null);
        cursor.close();
        cursor = queryImages(trackId);
        cursor.getCount();
        cursor.close();

        final int deletedRows = db.delete("tracks", SqlUtil.clause("_id=", trackId), null);
        
        final boolean deleted = deletedRows > 0;
        // Listeners were told at the start even if no row is deleted now; the session leaves the
        // list only when the row is gone.
        if (deleted && tracks != null)
            tracks.remove(track);

        return deleted;
    }
	
	/**
	 * Removes the waypoint from memory, including the recording track's list, before deleting its
	 * row by id; returns true only if a row was deleted, so a waypoint never inserted still leaves
	 * the lists but yields false.
	 */
	public boolean deleteWaypoint(Waypoint waypoint, boolean updateListeners) {
        if (updateListeners) notifyWaypointDeleted(waypoint);
        waypoints.remove(waypoint);
        if (currentTrack != null && waypoint.trackId == currentTrack.id) {
            currentTrack.waypoints.remove(waypoint);
        }
        return db.delete("waypoints", BaseColumns._ID+"="+waypoint.id, null) > 0;
    }
	
	/**
	 * The id is a bind argument; the caller owns the cursor and must close it.
	 */
	public final Cursor queryImages(long trackId) {
        return db.query("images", IMAGE_COLUMNS, "track_id=?",
                new String[] { String.valueOf(trackId) }, null,
                null, null);
    }

    public Cursor queryPoints(long trackId) {
        return db.query("points", POINT_COLUMNS, "track_id=?", new String[] {String.valueOf(trackId)}, 
                null, null, null);
    }
    
    /**
     * All tracks, with no filter and no ORDER BY.
     */
    public final Cursor queryTracks() {
        return db.query("tracks", TRACK_COLUMNS, null, null, null, null, null);
    }
    
    public final Cursor queryWaypoints(long trackId) {
        return db.query("waypoints", WAYPOINT_COLUMNS, "track_id=?", 
                new String[] {String.valueOf(trackId) }, null, null, null);
    }
	
	/**
	 * The highest _id, which with autoincrement is the latest track still stored; -1 when the
	 * table is empty or no cursor comes back.
	 */
	public long findLatestTrackId() {
		Cursor res = db.rawQuery( "SELECT _id from tracks order by _id DESC limit 1", null );
		long res_id;
		if (res != null) {
			if (res.moveToFirst()) {
				res_id = res.getLong(res.getColumnIndex("_id"));
			} else
				res_id = -1;
			
			res.close();
		} else
			res_id = -1;
		
		return res_id;
	}
	
	/**
	 * Values are read with getFloat, so REAL columns come back at float precision; a track without
	 * points yields an empty list.
	 */
	public List<TrackPoint> loadTrackPoints( long trackId )
	{
	   Cursor cursor = db.query("points", new String[] { "latitude", "longitude", "altitude", "date" }, "track_id=?", 
                new String[] { String.valueOf(trackId) }, null, null, null);

        int latCol = cursor.getColumnIndex("latitude");
        int lonCol = cursor.getColumnIndex("longitude");
        int altCol = cursor.getColumnIndex("altitude");
        int dateCol = cursor.getColumnIndex("date");

        float lat, lon, alt;
        String date;
        ArrayList<TrackPoint> points = new ArrayList<TrackPoint>(cursor.getCount());
        while (cursor.moveToNext()) {
            lat = cursor.getFloat(latCol);
            lon = cursor.getFloat(lonCol);
            alt = cursor.getFloat(altCol);
            date = cursor.getString(dateCol);
            points.add(new TrackPoint(lat, lon, alt, date));
        }
        cursor.close();
        return points;
	}

    /**
     * Linear scan of getTracks(), which loads the list first if needed; returns null for an
     * unknown id or a recording track held only in currentTrack.
     */
    public TrackSession findTrack(long trackId) {
        List<TrackSession> tracks = getTracks();
        int tracksSize = tracks.size();
        for (int i=0; i<tracksSize; i++) {
            TrackSession t = tracks.get(i);
            if (t.id == trackId)
                return t;
        }
        return null;
    }
    
    public final List<TrackSession> getTracks() {
        if (tracks == null) {
            loadTracks();
        }
        return tracks;
    }

    /**
     * The array is sized by getCount and filled in cursor order; a track with no points gives a
     * zero-length array.
     */
    public UtmPoint[] loadCoordinates(TrackSession track) {
        long trackId = track.id;
        Cursor result = db.query("points", new String[] { "easting", "northing", "lonzone" }, "track_id=?", 
                new String[] { String.valueOf(trackId) }, null, null, null);
        int count = result.getCount();
        UtmPoint[] coords = new UtmPoint[count];
        int xCol = result.getColumnIndex("easting");
        int yCol = result.getColumnIndex("northing");
        int zCol = result.getColumnIndex("lonzone");
        float x, y;
        int lonZone;
        int i = 0;
        while (result.moveToNext()) {
            x = result.getFloat(xCol);
            y = result.getFloat(yCol);
            lonZone = result.getInt(zCol);
            UtmPoint pos = new UtmPoint(x, y, lonZone);
            coords[i] = pos;
            i++;
        }
        result.close();
        return coords;
    }
    
    /**
     * Linear search of the shared list; null when that waypoint has not been loaded or added.
     */
    public Waypoint findWaypoint(long wpId) {
        for (Waypoint wp : waypoints) {
            if (wp.id == wpId)
                return wp;
        }
        return null;
    }

    /**
     * The flag is set before reading, so a call made during the load returns at once. The tracks
     * list is replaced, while the shared waypoints list is kept, so waypoints loaded earlier are
     * reused by id. Each track gets its waypoints quietly, then onTrackAdded; the unassigned
     * waypoints come last, with listener calls.
     */
    public void loadTracks() {
        if (tracksLoaded)
            return;

        tracksLoaded = true;
        int oldSize = tracks != null ? tracks.size() : 0;

        Cursor cursor = queryTracks();
        int count = cursor.getCount();

        tracks = new ArrayList<TrackSession>(count);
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
            // An embedded track gets an empty list and its waypoints are not queried.
            if (embedded == 1) {
                trackWaypoints = new ArrayList<Waypoint>(0);
            } else {
                // Passing false adds new waypoints to the shared list without onWaypointAdded;
                // tracks are announced by the onTrackAdded call below.
                trackWaypoints = loadWaypoints(id, false);
                trackWaypoints.size();
            }
            TrackSession newTrack = new TrackSession(id, name, notes, date,
                    show, embedded, color, trackWaypoints);
            tracks.add(newTrack);
            notifyTrackAdded(newTrack);
        }
        cursor.close();
        loadWaypoints(-1, true); // waypoints stored with track_id -1
    }
    
    // loads the waypoints whose track_id equals trackId
    public final ArrayList<Waypoint> loadWaypoints(long trackId, boolean updateListeners) {
        // Every Waypoint is given the trackId argument rather than a value read from the row. The
        // returned list holds reused and new waypoints alike, while listeners hear only about new
        // ones, and only when updateListeners is true.
        Cursor cursor = queryWaypoints(trackId);
        int count = cursor.getCount();
        // This local list shadows the field; addWaypoint below writes to the field.
        ArrayList<Waypoint> waypoints = new ArrayList<Waypoint>(count);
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
        while (cursor.moveToNext()) {
            id = cursor.getLong(idCol);
            // A waypoint already in the shared list (an earlier load) is kept, not read again.
            Waypoint known = findWaypoint(id);
            if (known != null) {
                waypoints.add(known);
                continue;
            }

            name = cursor.getString(nameCol);
            if (name == null)
                name = "";

            notes = cursor.getString(notesCol);
            if (notes == null)
                notes = "";

            image = cursor.getInt(imgCol);
            latitude = cursor.getFloat(latCol);
            longitude = cursor.getFloat(lonCol);
            utm = new UtmPoint(cursor.getFloat(eastingCol), 
                    cursor.getFloat(northingCol), cursor.getInt(zoneCol));
            visible = cursor.getInt(showCol) == 1;
            embedded = cursor.getInt(embedCol) == 1;
            date = cursor.getString(dateCol);
            Waypoint newWp = new Waypoint(id, name, notes, image, latitude, longitude, utm, trackId, 
                    visible, embedded, date);
            newWp.altitude = cursor.getFloat(altCol);

            waypoints.add(newWp);
            // Every new waypoint goes both into the returned list and into the shared waypoints
            // list; known ones were skipped above, so a reload adds no duplicates.
            addWaypoint(newWp, updateListeners);
        }
        cursor.close();
        return waypoints;
    }
	
    /**
     * Calls each listener in turn on the caller's thread.
     */
    public final void notifyTrackAdded(TrackSession track) {
        for (final TrackStoreListener listener : listeners)
            listener.onTrackAdded(track);
    }

    public final void notifyWaypointDeleted(Waypoint waypoint) {
        for (final TrackStoreListener listener : listeners)
            listener.onWaypointDeleted(waypoint);
    }

    /**
     * getWritableDatabase may run DatabaseHelper's onCreate or onUpgrade. Resolving currentTrack
     * goes through findTrack and so loads all tracks synchronously when they are not yet loaded.
     * Returns this.
     */
    public DataStore open() {
        DatabaseHelper helper = new DatabaseHelper( application );
        this.db = helper.getWritableDatabase();
        GPSTrackService ts = GPSTrackService.instance;
        // The track being recorded is looked up once db is set; the service has its id after a first fix.
        if (application.appStatus.isRecording() && ts != null && ts.trackId != null) {
            currentTrack = findTrack(ts.trackId);
        }
        return this;
    }

    /**
     * The row gets the given name, description, visibility and colour, and its embedded flag is
     * always reset to 0. An id with no row updates nothing and raises no error.
     */
    public void updateTrack(long trackId, String name, String description,
            int visible, int color) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("descr", description);
        values.put("show", visible);
        values.put("color", color);
        values.put("embedded", 0);
        db.update("tracks", values, BaseColumns._ID+"=?", new String[] {String.valueOf(trackId)});
        
        TrackSession track = findTrack(trackId);
        tracksLoaded = false; // to force reload
        // A track missing from the in-memory list (e.g. one started after it was read) has only its row updated.
        if (track == null)
            return;
        track.name = name;
        track.notes = description;
        // Any non-zero visible counts as shown, for example 2 gives true.
        track.visible = visible != 0;
        track.color = color;
        
        for (final TrackStoreListener listener : listeners)
            listener.onTrackUpdated(track);
    }
	
    /**
     * The zero-coordinate check only reports; the row is written either way. track_id is part of
     * the written values, but the in-memory lists of tracks are not changed here.
     */
    public void updateWaypoint(Waypoint wp) {
        if (Math.abs(wp.latitude) < 0.1 || Math.abs(wp.longitude) < 0.1 || 
                wp.utm == null || Math.abs(wp.utm.northing) < 0.1) {
            ErrorReporter.getInstance().report(new IllegalArgumentException("0 coordinate: "+
                    wp.latitude+", "+wp.longitude+" "+wp.utm));
        }
        ContentValues values = waypointValues(wp);
        db.update("waypoints", values, BaseColumns._ID+"=?", new String[] {String.valueOf(wp.id)});
        
        for (final TrackStoreListener listener : listeners)
            listener.onWaypointUpdated(wp);
    }
    
    /**
     * A holder for a label's text.
     */
    public static class Label {
        public final String text;
        
        public Label(String label, double latitude, double longitude) {
            this.text = label;
        }
    }
}
