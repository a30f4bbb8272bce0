package com.evmerex.tabaccomapp.gps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evmerex.tabaccomapp.R;

import gps.GpsUtils;

import app.ui.BaseTrackApplication;

import app.tracks.DataStore;
import app.tracks.TrackDatabase;

import geo.CoordinateConverter;
import geo.UtmPoint;

import timing.TimeUtil;

import tracking.AppStatus;
import tracking.LocationCallback;
import tracking.LocationTracker;
import tracking.RecordingNotification;
import tracking.WakeLockKeeper;

import java.util.concurrent.TimeUnit;

import reporting.ErrorReporter;

/**
 * Foreground service that records the filtered locations into the current track.
 */

public class GPSTrackService
	extends Service
	implements LocationCallback
{
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null while no service exists.
	 */
	public static GPSTrackService instance = null;

	public LocationTracker tracker;
	public DataStore trackStore;
	public AppStatus appStatus;
	public WakeLockKeeper wakeLockHolder;
	public RecordingNotification notificationHelper;
	public NotificationManager notificationManager;
	/**
	 * Static, and reloaded from preferences on every start. Until then it is 0, and no fix passes
	 * the accuracy < 0 test.
	 */
	public static float accuracyThreshold = 0.0f;
	public double latitude, longitude, altitude;
	public int accuracyIcon;
	public long updateCount = 0;
	public Long trackId;

	@Override // Service
	public IBinder onBind(Intent intent)
	{ // We don't support binding.
		Log.w("GPSTrackService", "onBind");
		return null;
	}

	@Override // Service
	public void onCreate()
	{
		instance = this;
		Log.w("GPSTrackService", "onCreate");
		final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// With a 1 minute timeout, onStartCommand holds the lock for 70000 ms and schedules its
		// renewal at 60000 ms.
		this.wakeLockHolder = new WakeLockKeeper(powerManager, PowerManager.PARTIAL_WAKE_LOCK, "GPSTrackService", 1L, TimeUnit.MINUTES);
		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final ErrorReporter e = ErrorReporter.getInstance();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{ // Notification channels were introduced in Android Oreo (version 26).
			final String appName = getString(R.string.app_name);
			NotificationChannel channel = new NotificationChannel("channel_01", appName, NotificationManager.IMPORTANCE_DEFAULT);
			if(notificationManager != null)
			{
				// Creating a channel that already exists does not add a second one.
				notificationManager.createNotificationChannel(channel);
			}
			else
			{
				e.report(new NullPointerException("mNotificationManager"));
			}
		}
		BaseTrackApplication application = (BaseTrackApplication) getApplication();
		this.appStatus = application.appStatus;
		this.tracker = application.getGpsSettings(getApplicationContext());
		e.log("onCreate end");
	}

	@Override
	public void onEnabled()
	{
		Log.w("GPSTrackService", "onProviderEnabled");
		ErrorReporter.getInstance().log("D/GPSTrackService: onProviderEnabled");
	}
	@Override
	public void onDisabled()
	{
		Log.w("GPSTrackService", "onProviderDisabled");
		ErrorReporter.getInstance().log("D/GPSTrackService: onProviderDisabled");
	}

	@Override // LocationCallback
	public void onLocation(Location location, boolean gpsAvailable)
	{ // Called whenever a new location arrives.
		// trackStore is set in onStartCommand before addListener, so it is set before the first
		// fix arrives.
		final TrackDatabase store = (TrackDatabase) this.trackStore;
		if(store.currentTrack == null)
		{ // Load the track being recorded: the latest one.
			this.trackId = store.findLatestTrackId();
			store.currentTrack = store.findTrack(this.trackId);
		}
		else
		{ // Points go to the track being recorded, even when newer tracks were imported meanwhile.
			this.trackId = store.currentTrack.id;
		}
		// The track lookup above runs even when the location is null.
		if(location == null)
		{ // No location available; ignore it.
			return;
		}
		// Strictly less: a fix whose accuracy equals the threshold is dropped. Outside recording,
		// fixes are never stored.
		if(location.getAccuracy() < accuracyThreshold && appStatus.isRecording())
		{ // The point is more accurate than the user-set threshold AND the track is being recorded.
			this.updateCount++;
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
			this.altitude = location.getAltitude();
			this.accuracyIcon = GpsUtils.getAccuracyIcon(location);
			final UtmPoint position = CoordinateConverter.toUtm(this.latitude, this.longitude);
			String timeString = TimeUtil.formatTimestamp(location.getTime());
			((TrackDatabase) this.trackStore).insertPoint(this.latitude, this.longitude, (float) location.getAltitude(),
				position, timeString, this.trackId, true);

			this.notificationHelper.updateText(String.format(this.notificationHelper.locationText, this.latitude, this.longitude));
			if(this.notificationManager != null)
			{
				// Same id as startForeground, so this replaces the foreground notification instead
				// of adding one.
				this.notificationManager.notify(824823, this.notificationHelper.build());
			}
		}
	} // onLocation

	@Override // Service
	public int onStartCommand(Intent intent, int flags, int startId)
	{ // This is the service's point of entry. Runs on the same thread as activities.
		Log.w("GPSTrackService", "onStartCommand");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String accString = prefs.getString("pref_gps_filter_key", getResources().getString(R.string.pref_gps_filter_default));
		// The preference must hold a number; otherwise parseFloat throws here.
		accuracyThreshold = Float.parseFloat(accString);
		BaseTrackApplication app = (BaseTrackApplication) getApplication();
		// Must be assigned before addListener, because onLocation casts and reads it.
		this.trackStore = app.recorder;
		// Without a tracker the service does not record. START_NOT_STICKY keeps the system from
		// restarting it.
		if(this.tracker == null)
		{
			this.appStatus.stopRecording();
			if(this.notificationManager != null)
			{ // The notification is posted without a tag.
				this.notificationManager.cancel(824823);
			}
			return Service.START_NOT_STICKY;
		}
		// The notification exists before the first fix arrives: addListener may deliver one at once.
		this.notificationHelper = new RecordingNotification(this);
		this.tracker.addListener(this);
		super.onStartCommand(intent, flags, startId);
		// Posted only after notificationHelper is built. onLocation uses the same helper.
		this.startForeground(824823, this.notificationHelper.build());
		final ErrorReporter e = ErrorReporter.getInstance();

		final WakeLockKeeper keeper = this.wakeLockHolder;
		if(keeper != null)
		{ // We need WAKE_LOCK permission.
			synchronized(keeper.lock)
			{
				// Only the first start creates the lock; later starts keep the existing lock and
				// renewal.
				if(keeper.wakeLock == null)
				{ // Keep the CPU awake; the lock is released after the timeout.
					keeper.wakeLock = keeper.powerManager.newWakeLock(keeper.wakeLockType, keeper.wakeLockTag);
					// Not reference-counted, so a single release() frees it however often it was
					// acquired.
					keeper.wakeLock.setReferenceCounted(false);
					keeper.wakeLock.acquire(keeper.timeoutMillis + 10000L);
					keeper.renewalTask = keeper.executor.schedule(keeper.renewTask, keeper.timeoutMillis, TimeUnit.MILLISECONDS);
				}
			}
		}
		else
		{
			e.report(new NullPointerException("wakelock"));
		}
		e.log("onStartCommand");
		// START_STICKY asks the system to restart the service if it is killed.
		return Service.START_STICKY;
	}

	/** Stops listening to the GPS; the track stays open for resumeRecording. */
	public void pauseRecording()
	{
		// Assumes onStartCommand found a tracker; tracker is not checked for null here.
		this.tracker.removeListener(this);
	}

	/** Listens to the GPS again after pauseRecording. */
	public void resumeRecording()
	{
		this.tracker.addListener(this);
	}

	/** Ends the recording: no more fixes, wake lock released, notification removed, service stopped. */
	public void stopRecording()
	{
		if(this.tracker != null)
		{
			this.tracker.removeListener(this);
		}
		final WakeLockKeeper keeper = this.wakeLockHolder;
		if(keeper != null)
		{
			synchronized(keeper.lock)
			{
				if(keeper.renewalTask != null)
				{
					// cancel(false) lets a renewal that is already running finish.
					keeper.renewalTask.cancel(false);
					keeper.renewalTask = null;
				}
				if(keeper.wakeLock != null)
				{
					if(keeper.wakeLock.isHeld())
					{
						keeper.wakeLock.release();
					}
					keeper.wakeLock = null;
				}
			}
		}
		// true also removes the foreground notification; the cancel below covers it when posted by
		// notify().
		stopForeground(true);
		if(this.notificationManager != null)
		{
			this.notificationManager.cancel(824823);
		}
		stopSelf();
	}

	@Override // Service
	public void onDestroy()
	{
		super.onDestroy();
		instance = null;
		if(this.tracker != null)
		{ // A destroyed service takes no more fixes.
			this.tracker.removeListener(this);
		}
		// Reached while still recording means the service went away without stopRecording.
		if(this.appStatus != null && this.appStatus.isRecording())
		{
			ErrorReporter.getInstance().report(new IllegalStateException("GPSTrackService destroyed before stopping registration"));
		}
		if(this.wakeLockHolder != null)
		{
			final PowerManager.WakeLock wakeLock = this.wakeLockHolder.wakeLock;
			if(wakeLock != null && wakeLock.isHeld())
			{
				ErrorReporter.getInstance().report(new IllegalStateException("GPSTrackService destroyed before releasing wakelock"));
			}
		}
	}
} // GPSTrackService
