/*
 * Holds the process-wide objects that screens reach through getApplication(): status, GPS tracker,
 * track database and toponym storage. onCreate builds them in a fixed order unless the process
 * runs under a test framework. It opens the database before subclasses run initComponents and
 * loads storage on a background thread. The GPS tracker is created lazily by getGpsSettings on the
 * first call that finds GPS available.
 */
package app.ui;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.evmerex.tabaccomapp.R;

import java.util.concurrent.atomic.AtomicBoolean;

import app.toponym.ToponymRepository;
import app.tracks.TrackDatabase;
import mapview.TiledMapView;
import common.ConnectivityChecker;
import reporting.ErrorReporter;
import startup.AppInitializer;
import tracking.AppStatus;
import tracking.LocationTracker;

public abstract class BaseTrackApplication extends Application {
    /**
     * Caches the Espresso class lookup; it stays null until isTestEnvironment first gets past the
     * Robolectric check.
     */
    public static AtomicBoolean testEnvironmentFlag;
    public AppStatus appStatus;
    public TiledMapView mapView;
    public LocationTracker gpsSettings;
    public TrackDatabase recorder;
    public ToponymRepository storage;
    public int pendingCount = 0;

    /**
     * Robolectric is detected from the build fingerprint on every call, while the Espresso lookup
     * runs once and its result is reused. The method is synchronized so two first callers cannot
     * both create the flag.
     */
    public static synchronized boolean isTestEnvironment() {
        boolean espressoPresent;
        boolean isRobolectric = "robolectric".equals(Build.FINGERPRINT);
        if (isRobolectric) {
            return true;
        }
        if (testEnvironmentFlag == null) {
            try {
                Class.forName("androidx.test.espresso.Espresso");
                espressoPresent = true;
            } catch (ClassNotFoundException e) {
                espressoPresent = false;
            }
            testEnvironmentFlag = new AtomicBoolean(espressoPresent);
        }
        return testEnvironmentFlag.get();
    }

    /**
     * Returns null while GPS is not available. Once a tracker exists, every later caller gets it,
     * whatever receiver they pass.
     */
    public LocationTracker getGpsSettings(Object receiver) {
        if (this.gpsSettings == null) {
            if (LocationTracker.checkGpsAvailable(receiver)) {
                this.gpsSettings = new LocationTracker(this, getResources().getString(R.string.pref_gps_freq_default));
            }
        }
        return this.gpsSettings;
    }

    /**
     * Called from onCreate after the database is open and connectivity checking is registered, so
     * subclasses can rely on both.
     */
    public abstract void initComponents();

    public void initStorage(Context context) {
        this.storage = new ToponymRepository(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // In test runs none of these components are created, so recorder and appStatus stay
        // null.
        if (!isTestEnvironment()) {
            ErrorReporter.getInstance().setCollectionEnabled(true);
            AppInitializer.initialize(this);
            this.appStatus = new AppStatus(this);
            // Remove a leftover tracking notification when nothing is being recorded (it is
            // posted without a tag)
            if (!this.appStatus.isRecording()) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(824823);
            }
            this.recorder = new TrackDatabase(this);
            this.recorder.open();
            ConnectivityChecker.register(this);
            initComponents();
            // Storage is built on the thread pool, so the storage field can still be null while
            // other components already use the application.
            new AsyncTask<Void, Void, Void>() {
                @Override
                public Void doInBackground(Void... voidArr) {
                    BaseTrackApplication.this.initStorage(BaseTrackApplication.this);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        }
    }

    @Override
    public void onLowMemory() {
        Log.e("onLowMemory", " onLowMemory !");
        super.onLowMemory();
    }
}
