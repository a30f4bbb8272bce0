package com.evmerex.tabaccomapp;

import app.touch.Waypoint;
import app.result.OpenableContentContract;
import app.tracks.TrackDatabase;
import app.ui.BaseTrackApplication;
import app.ui.DialogButtonListener;
import app.ui.DialogDismissListener;
import app.ui.GpxImportResultCallback;
import app.ui.ImportCancelListener;
import app.ui.ImportDismissListener;
import geo.CoordinateConverter;
import geo.UtmPoint;
import gpx.GpxParser;
import reporting.ErrorReporter;
import tracking.TrackPoint;
import tracking.TrackSession;
import common.MessageDialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Xml;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Picks a GPX file on creation, parses it into the pending lists, then stores tracks and waypoints
 * through GpxImportTask.
 */
public class GPXImportActivity
extends AppCompatActivity
{
	public static final int UNSET_ID;
	/** Collection for tracks read from GPX file. */
	public final ArrayList<TrackSession> pendingTracks = new ArrayList<>(0);
	/** Collection for waypoints read from GPX file. */
	public final ArrayList<Waypoint> pendingWaypoints = new ArrayList<>(0);
	/** Import file picker, using ActivityResult API. */
	public final ActivityResultLauncher<String> filePickerLauncher =
		registerForActivityResult(
			new OpenableContentContract(), new GpxImportResultCallback(this)
		);

	static
	{
		UNSET_ID = 0;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gpx_import);
		// The picker opens right away, so the activity has no other purpose than this one import.
		filePickerLauncher.launch("*/*", null);
	}

	@Override
	public boolean onSearchRequested()
	{
		// We do not search in this activity.
		return false;
	}

	/**
	 * Background task performing the import process, with progress dialog.
	 * <p>Task flow is:</p>
	 * <ul>
	 * <li>onPreExecute(): initialize progress dialog and show it</li>
	 * <li>doInBackground(): parse input file and store tracks and waypoints in the database</li>
	 * <li>onProgressUpdate(): update progress dialog</li>
	 * <li>onPostExecute(): add imported items to the in-memory lists, then dismiss progress dialog</li>
	 * <li>onCancelled(): clean up and finish activity</li>
	 * </ul>
	 */
	public static class GpxImportTask
	extends AsyncTask<Uri, Integer, Boolean>
	{
		/** Reference to activity owning this object. */
		@SuppressLint("StaticFieldLeak")
		public final GPXImportActivity activity;
		/** Import progress dialog. */
		public ProgressDialog progressDialog;


		public GpxImportTask(GPXImportActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onPreExecute()
		{
			progressDialog = new ProgressDialog(activity);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(activity.getString(R.string.import_in_progress));
			progressDialog.setButton(
				DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
				new DialogButtonListener(this, 0)
			);
			progressDialog.setOnCancelListener(new ImportCancelListener(this));
			progressDialog.show();
		}

		@Override
		public Boolean doInBackground(final Uri... params)
		{
			// Returns FALSE without touching the database when cancelled before start; onCancelled
			// then clears the lists and finishes.
			if ( !isCancelled() )
			{
				// Look for the tracks in the input file
				Uri sourceDocUri = params[0];
				ContentResolver resolver = activity.getContentResolver();
				try
				{
					/* Opens GPX file using the Uri, then extracts waypoints and tracks. */
					final InputStream gpxStream;
					// The buffered stream is closed in the finally block even if parsing throws.
					gpxStream = new BufferedInputStream(resolver.openInputStream(sourceDocUri));
					try {
						if ( isCancelled() ) { return Boolean.FALSE; }
						final ArrayList<TrackSession> tracks = activity.pendingTracks;
						final ArrayList<Waypoint> waypoints = activity.pendingWaypoints;
						final XmlPullParser trackParser = Xml.newPullParser();
						trackParser.setFeature(
							XmlPullParser.FEATURE_PROCESS_NAMESPACES, false
						);
						// A null encoding lets the parser detect it from the XML declaration or
						// byte order mark.
						trackParser.setInput(gpxStream, null);
						// Moves to the root element so the parser starts at a start tag.
						trackParser.nextTag();
						GpxParser.parse(trackParser, tracks, waypoints);
					} finally {
						gpxStream.close();
					}
					if ( isCancelled() ) { return Boolean.FALSE; }
				}
				catch (Exception e) {
					// Read and parse failures are only recorded; whatever was parsed before the
					// failure is still imported, and the task can still return TRUE.
					ErrorReporter.getInstance().report(e);
				}
				// Import tracks
				BaseTrackApplication application = (BaseTrackApplication)activity.getApplication();
				TrackDatabase dbAdapter = application.recorder;
				double latitude, longitude;
				double xi, s;
				double f, eps, epsrad, alfa, beta, gamma, delta, n, t, ni2;
				int zona, progress;
				UtmPoint gpsP = new UtmPoint();
				// Each track is inserted as its own record, and its points go in one transaction
				// per track.
				for ( TrackSession track : activity.pendingTracks )
				{
					if ( isCancelled() ) { return Boolean.FALSE; }
					// An unnamed track takes the document display name with ".gpx" or ".GPX"
					// removed, for example "walk.gpx" becomes "walk".
					if ( track.name.isEmpty() )
					{
						// Use the file name if track doesn't have a name
						Cursor fileCursor = null;
						try
						{
							fileCursor = resolver.query(sourceDocUri, null, null, null, null);
							int displayNameIndex = fileCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							fileCursor.moveToFirst();
							track.name = fileCursor.getString(displayNameIndex).
								replace(".gpx", "").replace(".GPX", "");
						}
						finally {
							if ( fileCursor != null ) { fileCursor.close(); }
						}
					}
					// Create the track record
					ContentValues trackValues = TrackDatabase.trackValues(
						track.name, track.notes, track.date, 1, 0, track.color
					);
					long tkId;
					try
					{
						tkId = dbAdapter.db.insertOrThrow("tracks", null, trackValues);
					}
					catch (SQLException e)
					{
						ErrorReporter.getInstance().report(e);
						// A failed insert is marked as -1, so the track and its points are skipped
						// and the loop moves on to the next track.
						tkId = -1L;
					}
					if ( tkId != -1 )
					{
						// The new row id is stored in timestamp; onPostExecute looks the track row
						// up by this value.
						track.id = tkId;
						dbAdapter.db.beginTransaction();
						progress = 0;
						for ( TrackPoint pt : track.points )
						{
							if ( isCancelled() )
							{
								// Ending the transaction without marking it successful rolls back
								// this track's points; the track row is deleted with them.
								dbAdapter.db.endTransaction();
								dbAdapter.db.delete("tracks", "_id=?", new String[] { String.valueOf(tkId) });
								return Boolean.FALSE;
							}
							latitude = pt.latitude;
							longitude = pt.longitude;
							/* Convert geographic coordinates into UTM point. */
							/* Calculate zone by longitude */
							xi = longitude + 180;
							s = xi / 360;
							s = xi - (int)s * 360;
							s = s - 180;
							zona = (int)((s + 180) / 6) + 1;
							// UTM zone exceptions
							if ( latitude >= 56.0d && latitude < 64.0d && s >= 3.0d && s < 12.0d )
								{ zona = 32; }
							if ( latitude >= 72.0d && latitude < 84.0d )
							{
								if ( s >= 0.0d && s < 9.0d ) { zona = 31; }
								else if ( s >= 9.0d && s < 21.0d ) { zona = 33; }
								else if ( s >= 21.0d && s < 33.0d ) { zona = 35; }
								else if ( s >= 33.0d && s < 42.0d ) { zona = 37; }
							}
							// Longitude of central meridian of the zone
							gamma = ( (zona - 1) * 6) - 180 + 3;
							// Constants
							f = 0.99960d;
							eps = 0.00669438d;
							// n is scaled by cos squared of the latitude for each point, so it has
							// to be reset here on every pass.
							n = 0.006739496752268451d;
							// conversion in radians
							s = s * 0.0174532925d;
							epsrad = latitude * 0.0174532925d;
							gamma = (gamma * 0.0174532925d);
							// computation
							alfa = StrictMath.sin( epsrad ) * eps;
							// radius of curvature in the prime vertical, from WGS 84
							ni2 = 6378137d / Math.sqrt( 1 - alfa * StrictMath.sin( epsrad ) );
							t = StrictMath.tan( epsrad );
							t = t * t;
							n = n * StrictMath.cos( epsrad ) * StrictMath.cos( epsrad );
							// Distance from the central meridian in radians, scaled by
							// cos(latitude).
							delta = (s - gamma) * StrictMath.cos( epsrad );
							// easting x
							gpsP.easting = (float)(500000f + f * ni2 * (delta + (1 - t + n) * delta * delta * delta / 6 + (5 - (18 * t) + (t * t) + (72 * n) - 0.39089081163157013) * delta * delta * delta * delta * delta / 120));
							// northing  y
							gamma = 0.002514607064228144d;
							gamma = (gamma * StrictMath.sin( 2 * epsrad ));
							alfa = 2.639046602129982e-06d;
							alfa = (alfa * StrictMath.sin( 4 * epsrad ));
							beta = 3.418046101696858e-09d;
							beta = (beta * StrictMath.sin( 6 * epsrad ));
							// meridian arc length
							double meridianArc = ((0.9983242984503243d * epsrad) - gamma + alfa - beta) * 6378137d;
							gpsP.northing = (float)(f * (meridianArc + StrictMath.tan( epsrad ) * ni2 * ((delta * delta / 2) + (5 - t + 9 * n + 4 * n * n) * delta * delta * delta * delta / 24 + (61 - 58 * t + t * t + 600 * n - 2.2240339282485886) * delta * delta * delta * delta * delta * delta / 720)));
							if ( latitude < 0 )
							{
								// Southern points get 10,000,000 m added, so northing stays
								// positive.
								gpsP.northing += 10000000f; // false northing for south hemisphere
							}
							gpsP.zone = zona;
							// save point in DB
							dbAdapter.insertPoint(
								pt.latitude, pt.longitude, pt.altitude, gpsP, pt.date, track.id,
								false
							);
							progress += 1;
							// Sends the per-track count and total, so the bar starts again from
							// zero for each track.
							publishProgress(progress, track.points.size());
						}
						// Commit transaction
						dbAdapter.db.setTransactionSuccessful();
						dbAdapter.db.endTransaction();
					}
					else
					{
						Log.e(
							"GPXImportActivity", "dbAdapter.createTrackRecord FAILED"
						);
					}
				}
				/* Commit waypoints into database. */
				for ( Waypoint wpt : activity.pendingWaypoints )
				{
					if ( isCancelled() ) { return Boolean.FALSE; }
					/* populate UTM coordinates */
					wpt.utm = CoordinateConverter.toUtm( wpt.latitude, wpt.longitude );
					wpt.trackId = -1;
					// Near-zero coordinates or a missing UTM point are only reported; the waypoint
					// is still inserted.
					if ( Math.abs(wpt.latitude) < 0.1 || Math.abs(wpt.longitude) < 0.1
						|| wpt.utm == null || Math.abs(wpt.utm.northing) < 0.1 )
					{
						ErrorReporter.getInstance().report(new IllegalArgumentException(
							"0 coordinate: " + wpt.latitude + ", " + wpt.longitude + " " + wpt.utm
						));
					}
					ContentValues wptValues = TrackDatabase.waypointValues(wpt);
					// This insert is not caught, so a waypoint failure throws out of
					// doInBackground.
					wpt.id = dbAdapter.db.insertOrThrow("waypoints", null, wptValues);
					Log.w("GPXImportActivity", "WPT id: "+wpt.id);
				}
				// All good
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}

		@Override
		public void onProgressUpdate(Integer... progress)
		{
			// On the first update the dialog switches from indeterminate to a bar; its maximum is
			// the point count of the track being stored, which changes from track to track.
			if ( progressDialog.isIndeterminate() )
			{
				progressDialog.setIndeterminate(false);
			}
			progressDialog.setMax(progress[1]);
			progressDialog.setProgress(progress[0]);
		}

		@Override
		public void onPostExecute(Boolean result)
		{
			// A FALSE result shows an error dialog, and the progress dialog is not dismissed on
			// this path.
			if ( !result ) // error
			{
				Dialog errDialog =
					new MessageDialog(activity, R.string.error);
				errDialog.setOnDismissListener(new ImportDismissListener(this));
				errDialog.show();
			}
			else // all good
			{
				TrackDatabase dbAdapter = ((BaseTrackApplication)activity.getApplication()).
					recorder;
				// Add all imported tracks to the application list of tracks
				for ( TrackSession tk : activity.pendingTracks )
				{
					Cursor cursor = dbAdapter.db.query(
						"tracks",
						new String[] {"_id", "name", "descr", "date", "show",
							"color", "embedded"},
						"_id=?", new String[] {String.valueOf(tk.id)},
						null, null, null
					);
					// Tracks with no matching row are skipped, for example ones whose insert
					// failed.
					if ( cursor.getCount() < 1 )
					{
						cursor.close();
						continue;
					}
					// The query matches by _id, so at most one row is expected.
					cursor.moveToLast();
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					if ( name == null ) { name = ""; }
					String descr = cursor.getString(cursor.getColumnIndex("descr"));
					if ( descr == null ) { descr = ""; }
					String date = cursor.getString(cursor.getColumnIndex("date"));
					int vis = cursor.getInt(cursor.getColumnIndex("show"));
					int color = cursor.getInt(cursor.getColumnIndex("color"));
					int emb = cursor.getInt(cursor.getColumnIndex("embedded"));
					cursor.close();
					// In-memory tracks are added only when the list has been created; the rows are
					// in the database either way.
					if ( dbAdapter.tracks != null )
					{
						TrackSession track = new TrackSession(
							id, name, descr, date, vis, emb, color, new ArrayList<>(0)
						);
						dbAdapter.tracks.add(track);
						dbAdapter.notifyTrackAdded(track);
					}
				}
				for ( Waypoint wpt : activity.pendingWaypoints )
				{
					dbAdapter.addWaypoint(wpt, true);
				}
				progressDialog.dismiss();
				Dialog nfoDialog;
				// Lists are cleared only when not empty, so an empty import leaves nothing behind
				// to clear.
				if ( activity.pendingTracks.isEmpty() && activity.pendingWaypoints.isEmpty() )
				{
					nfoDialog = new MessageDialog(
						activity, R.string.import_completed_but_empty
					);
				}
				else
				{
					nfoDialog = new MessageDialog(
						activity, R.string.import_completed
					);
					activity.pendingTracks.clear();
					activity.pendingWaypoints.clear();
				}
				// The completion dialog is not shown once the activity is finishing.
				if ( !activity.isFinishing() )
				{
					nfoDialog.setOnDismissListener(new DialogDismissListener(this, 0));
					nfoDialog.show();
				}
			}
		}

		@Override
		public void onCancelled()
		{
			// Called instead of onPostExecute
			activity.pendingTracks.clear();
			activity.pendingWaypoints.clear();
			activity.finish();
		}
	}

}
