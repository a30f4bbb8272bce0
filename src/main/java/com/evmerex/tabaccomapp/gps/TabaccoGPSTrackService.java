package com.evmerex.tabaccomapp.gps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import util.DateUtil;

import tracking.SafetyTrackCallback;
import tracking.TrackPoint;
import tracking.TrackSession;

import java.util.List;

import app.tracks.TrackDatabase;

import reporting.ErrorReporter;

/** GPSTrackService that also uploads the recorded track as GPX every five minutes while the safety track preference is enabled. */
public class TabaccoGPSTrackService extends GPSTrackService implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * uploadTask reads this but does not write it. The new count (last) goes to
	 * SafetyTrackCallback.
	 */
	public int uploadedCount = 0; // Number of points already uploaded.
	public Handler uploadHandler;
	public static final int START_INDEX = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// super runs first, so trackStore and tracker are set before any upload.
		final int result = super.onStartCommand(intent, flags, startId);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String pref_safety_track = getString(R.string.pref_safety_track_key);
		boolean safetyTrackEnabled = prefs.getBoolean(pref_safety_track, false); // Whether the user enabled this option.
		if(safetyTrackEnabled && this.uploadHandler == null)
		{ // A later start keeps the upload loop that is already running.
			this.uploadHandler = new Handler();
			uploadTask.run();
		}
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		return result;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		// Removes pending runs so the loop stops with the service.
		if(this.uploadHandler != null)
		{
			uploadHandler.removeCallbacks(this.uploadTask);
			this.uploadHandler = null;
		}
	}

	/** Starts or stops the periodic upload when the user changes the safety track preference. */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		final String pref_safety_track = getString(R.string.pref_safety_track_key);
		if(key.equals(pref_safety_track))
		{
			boolean safetyTrackEnabled = prefs.getBoolean(key, false);
			if(safetyTrackEnabled)
			{ // User has now enabled safety track sending.
				// Runs the first upload now; later ones follow every five minutes.
				this.uploadHandler = new Handler();
				uploadTask.run();
			}
			else
			{ // Safety track is now disabled by the user. Don't send further points.
				if(this.uploadHandler != null)
				{
					uploadHandler.removeCallbacks(this.uploadTask);
					this.uploadHandler = null;
				}
			}
		}
	}

	public final Runnable uploadTask = new Runnable()
	{
		@Override
		public void run()
		{ // Sends the points not yet uploaded and schedules the next run. Runs on the UI thread.
			List<TrackPoint> points;
			// Local copy. The loop below advances only this copy.
			int uploadedCount = TabaccoGPSTrackService.this.uploadedCount;
			int last;
			TrackDatabase store = (TrackDatabase) trackStore;
			TrackSession currentTrack = store.currentTrack;
			if(currentTrack != null)
			{
				points = store.loadTrackPoints(currentTrack.id);
				last = points.size();
				if(last > TabaccoGPSTrackService.this.uploadedCount)
				{ // There are points that have not been sent yet.
					StringBuilder builder = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<gpx");
					builder.append(" version=\"1.1\"");
					builder.append(" creator=\"TABACCOmapp - http://www.mapsapp.example\"");
					builder.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
					builder.append(" xmlns=\"http://www.topografix.com/GPX/1/1\"");
					builder.append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"");
					builder.append(" xmlns:tm=\"TABACCOmapp\">\n");
					builder.append("<metadata>\n");
					builder.append("<time>");
					builder.append(DateUtil.currentTime());
					builder.append("</time>\n");
					builder.append("</metadata>\n");
					TrackSession recordingTrack = ((TrackDatabase) trackStore).currentTrack;
					String gpx;
					if(recordingTrack == null)
					{
						ErrorReporter.getInstance().report(new NullPointerException("recordingTrack"));
						gpx = null;
					}
					else
					{
						builder.append("<trk>\n");
						builder.append("<name>");
						// escapeXml keeps null as null, and StringBuilder appends it as the text
						// "null".
						builder.append(escapeXml(recordingTrack.name));
						builder.append("</name>\n");
						builder.append("<desc>");
						builder.append(escapeXml(recordingTrack.notes));
						builder.append("</desc>\n");
						builder.append("<trkseg>\n");
						// Sends only the new points. For example, with 10 uploaded and 14 stored,
						// indexes 10 to 13 go out: four points.
						for(; uploadedCount < last; uploadedCount++)
						{
							TrackPoint point = points.get(uploadedCount);
							builder.append("<trkpt lat=\"");
							builder.append(point.latitude);
							builder.append("\" lon=\"");
							builder.append(point.longitude);
							builder.append("\">\n");
							builder.append("<ele>");
							builder.append(point.altitude);
							builder.append("</ele>\n");
							builder.append("<time>");
							builder.append(point.date);
							builder.append("</time>\n");
							builder.append("</trkpt>\n");
						}
						builder.append("</trkseg>\n");
						builder.append("</trk>\n");
						builder.append("</gpx>\n");
						gpx = builder.toString();
					}
					// gpx is null when the track is missing; the operation is still started.
					new TabaccoCommunityOperation(3, gpx, new SafetyTrackCallback(TabaccoGPSTrackService.this, last),
						TabaccoGPSTrackService.this.getApplicationContext()).execute();
				}
			}
			// Reschedules even when nothing was sent or no track exists. Runs on the thread that
			// created uploadHandler.
			TabaccoGPSTrackService.this.uploadHandler.postDelayed(TabaccoGPSTrackService.this.uploadTask, 300000L); // Runs again in 5 minutes.
		}
	};

	private static String escapeXml(String text)
	{ // Escapes characters that are not allowed in XML text.
		if(text == null)
		{
			return null;
		}
		// & is replaced first so the entities added afterwards are not escaped twice. For example,
		// "a<b" becomes "a&lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
