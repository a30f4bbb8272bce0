/*
 * Drives the main map screen. It builds or reuses the application's shared tiled map view behind a
 * loading switcher, then moves it to the place named by the launching intent. Location and compass
 * callbacks keep the coordinate, altitude, bearing and accuracy readouts current. The options menu
 * runs track recording, pausing and waypoint capture: it writes the shared AppStatus, drives
 * GPSTrackService and opens AddDetailsActivity for each saved row. Intents are handled only once
 * LoadMapTask has attached the map and set mapReady; subclasses supply the map view, product
 * loading, camera button and legend action.
 */
package app.ui;

import app.touch.Waypoint;

import android.Manifest;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.map.view.MapViewBase;
import app.tracks.DataStore;
import app.tracks.TrackDatabase;
import app.tracks.TrackLoadTask;
import app.toponym.ToponymDatabaseHelper;
import tracking.AppStatus;
import tracking.LocationCallback;
import tracking.LocationTracker;
import tracking.TrackSession;
import mapview.TiledMapView;
import common.MessageDialog;
import util.DateUtil;
import gps.GpsUtils;
import util.StateCodes;
import compass.HeadingListener;
import geo.CoordinateConverter;
import geo.UtmPoint;
import reporting.ErrorReporter;

import com.evmerex.tabaccomapp.AddDetailsActivity;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.SettingsActivity;
import com.evmerex.tabaccomapp.TracksListActivity;
import com.evmerex.tabaccomapp.camera.CameraActivity;
import com.evmerex.tabaccomapp.gps.GPSTrackService;

import java.util.Locale;

/**
 * Receives map gestures, location fixes, compass bearings and the waypoint type chosen through
 * OnWaypointSelectedListener; most gesture callbacks are left empty.
 */
public abstract class BaseMapViewActivity extends AppCompatActivity implements LocationCallback, OnWaypointSelectedListener, TiledMapView.MapListener, HeadingListener {
    /**
     * Its CAMERA_ID extra comes from detectCamera's result, which is -1 when no camera could be
     * opened.
     */
    public Intent cameraIntent;
    public BaseTrackApplication app;
    public TextView latitudeView;
    public TextView longitudeView;
    public TextView altitudeView;
    /**
     * Last fix in degrees. updateCoordinateViews and switchAutoFollow treat exactly 0 as no fix
     * yet, and while recording onResume overwrites both from GPSTrackService.
     */
    public double latitude;
    public double longitude;
    public long fixTime;
    /**
     * Upper-cased in the English locale, so the text does not change with the device language.
     */
    public String provider;
    public AppStatus recordingState;
    public DataStore dataStore;
    public ViewSwitcher mapViewSwitch;
    public WaypointsPopupWindow popupHelper;
    /**
     * updateCoordinateViews moves the marker and follows the fix only while this is true.
     */
    public boolean showLocationMarker = false;
    public TextView bearingView;
    public ImageView gpsAccuracyView;
    public TiledMapView mapView;
    public LocationTracker gpsManager;
    /**
     * Stays false until LoadMapTask.onPostExecute attaches the map; onNewIntent and
     * onPrepareOptionsMenu both check it.
     */
    public boolean mapReady;
    public Menu optionsMenu;
    public MenuItem searchMenuItem;
    public MenuItem recordMenuItem;
    public View infoBottomView;
    public View bottomButtonBar;
    /**
     * Resource id of the accuracy icon currently shown, with 0 meaning none; onLocation sets the
     * image only when the new id differs from this one.
     */
    public int accuracyIcon = 0;
    /**
     * Holds this activity for CameraPopupWindow, which reads the last fix and the camera intent
     * through it.
     */
    public final BaseDelegate delegate = new ArActivityHolder(this);
    /**
     * -1 means no altitude is known yet; onResume writes the altitude label only when the value
     * differs from -1.
     */
    public int altitude = -1;
    /**
     * True while the action bar and bottom button bar are shown; onMapClick flips it on every tap
     * that is not spent closing search.
     */
    public boolean bottomPanelVisible = true;
    @Override public void onMapReset() { }
    /**
     * Used both as the starting scale passed to createMapView and as the new map's minimum scale.
     */
    public abstract float getInitialScale();
    /**
     * Called on the UI thread from LoadMapTask.onPreExecute, and only when the application holds
     * no map; resolution is 1 and screenRatio also becomes the maximum scale.
     */
    public abstract TiledMapView createMapView(int resolution, double scale, double screenRatio, BaseTrackApplication application);
    /**
     * Polled every 100 ms on a background thread by LoadMapTask until it returns false.
     */
    public abstract boolean areProductsLoading();
    /**
     * Runs on LoadMapTask's worker thread once loading ends, before the map is attached to the
     * layout.
     */
    public abstract void onProductsReady();
    /**
     * Called on the UI thread with the camera index found by detectCamera (-1 for none) and
     * whether the device has both a compass and GPS.
     */
    public abstract void showCameraButton(View cameraButton, int cameraIndex, boolean arDeviceFeature);
    /**
     * Fetched on every onResume and set as the legend button's click listener.
     */
    public abstract View.OnClickListener getLegendClickListener();

    /**
     * The delegate handed to CameraPopupWindow: it carries the map activity whose last fix and
     * camera intent the camera button uses.
     */
    public static class ArActivityHolder extends BaseDelegate {
        public final BaseMapViewActivity activity;

        public ArActivityHolder(BaseMapViewActivity activity) {
            this.activity = activity;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);
        getWindow().setBackgroundDrawable(null);
        getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        mapViewSwitch = findViewById(R.id.mapViewSwitch);

        app = (BaseTrackApplication) getApplication();
        recordingState = app.appStatus;

        // A saved recording state with no live GPSTrackService instance is cleared here, because
        // onResume reads the fix from that instance whenever recording is on.
        if (recordingState.isRecording() && GPSTrackService.instance == null) {
            recordingState.stopRecording();
        }

        dataStore = app.recorder;
        checkGpsFeatures();
        updateFollowButton();

        latitudeView  = findViewById(R.id.textViewLatitude);
        longitudeView = findViewById(R.id.textViewLongitude);
        altitudeView  = findViewById(R.id.textViewAltitude);
        bearingView   = findViewById(R.id.textViewBearing);
        gpsAccuracyView = findViewById(R.id.imageViewGPSAccuracy);

        mapReady = false;
        // Builds or reuses the map asynchronously; the launching intent is handled only when this
        // task finishes, and mapReady stays false until then.
        new LoadMapTask().execute((Void) null);
        detectCamera(findViewById(R.id.imageButtonAR));
        // Created after detectCamera starts but before its result is used, since the task's
        // onPostExecute runs on the UI thread only after onCreate returns.
        cameraIntent = new Intent(this, CameraActivity.class);
    }

    /**
     * Moves the map to a place named by an intent: a search suggestion row id (ACTION_VIEW), or
     * extras whose coordinateType selects lat/lon (3), UTM (2) or grid cells (1). A plain search
     * action returns without moving. After a move request, auto-follow is switched off so the next
     * fix does not pull the map back. mapView must already exist, which is why callers wait for
     * mapReady.
     */
    public final void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            return;
        }

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // The data string is a row id in app.storage; null means no matching row and brings up
            // an error dialog.
            double[] latLon = app.storage.getLatLonCoordFromRowId(intent.getDataString());
            if (latLon == null) {
                new MessageDialog(this, R.string.search_error).show();
            } else {
                // Closing the search field also restores the hidden menu group and map following
                // through the collapse listener.
                if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                    searchMenuItem.collapseActionView();
                }

                if (recordingState.isFollowing()) {
                    switchAutoFollow(findViewById(R.id.imageButtonFollow));
                }

                moveMapTo(latLon[0], latLon[1], false);
            }

            return;
        }

        Bundle extras = intent.getExtras();
        // Plain launches carry no extras and leave the map where LoadMapTask put it.
        if (extras == null) return;
        // A missing key reads as 0 and falls to the default branch, which only reports the error.
        int coordinateType = extras.getInt("coordinateType");

        switch (coordinateType) {
            case 3:
                double[] latLong = extras.getDoubleArray("Coords");

                // The Stradale flag zooms to 0.2 before the move; without it the current scale is
                // kept.
                if (extras.getBoolean("Stradale")) {
                    mapView.setScale(0.2);
                }

                moveMapTo(latLong[0], latLong[1], false);
                break;
            case 2:
                float easting = extras.getFloat("easting");
                float northing = extras.getFloat("northing");
                int zoneNum = extras.getInt("zoneNum");

                // A zero in any of the three parts is reported and announced with a toast before
                // the fallback values replace all three.
                if (easting == 0 || northing == 0 || zoneNum == 0) {
                    ErrorReporter.getInstance().report(new IllegalArgumentException("These coordinates are incorrect" + easting + " " + northing + " " + zoneNum));
                    // fall back to fixed coordinates to avoid a crash
                    easting = 700000;
                    northing = 5100000;
                    zoneNum = 32;
                    Toast.makeText(this, R.string.wrong_coordinates, Toast.LENGTH_LONG).show();
                }

                UtmPoint utmPoint = new UtmPoint(easting, northing, zoneNum);
                // Unlike moveMapTo, centring here is left to MapCenterLayoutListener, which
                // receives the container, the UTM point and a prepared outside-map toast.
                LinearLayout container = findViewById(R.id.mapViewContainer);
                ViewTreeObserver vto = container.getViewTreeObserver();
                Toast toast = Toast.makeText(this, R.string.coordinates_outside_map, Toast.LENGTH_LONG);
                vto.addOnGlobalLayoutListener(new MapCenterLayoutListener(this, container, utmPoint, toast));
                break;
            case 1:
                // Grid moves always reset the zoom: 0.2 with the Stradale flag, 0.6 otherwise.
                if (extras.getBoolean("Stradale")) {
                    mapView.setScale(0.2);
                } else {
                    mapView.setScale(0.6);
                }

                // Holds three ints: index 0 feeds x, index 1 feeds y and index 2 selects the
                // formula; the results are in map units, so moveMapTo gets true.
                int[] data = extras.getIntArray("Coords");

                // convert the grid cell indices into map coordinates
                int dx, dy;
                // Example: data = {3, 5, 33} gives dx = 80000 + (3 - 0.5) * 4000 = 90000 and dy =
                // (5 + 0.5) * 4000 = 22000.
                if(data[2] == 33) {
                    dx = (int)(80000 + ((double)data[0]-0.5)*4000);
                    dy = (int)(((double)data[1]+0.5)*4000);
                } else if(data[2] == 32){
                    // Here x runs the other way: data = {4, 5, 32} gives dx = (16 - 4 + 0.5) *
                    // 4000 = 50000, with the same dy of 22000.
                    dx = (int)(((16- (double)data[0]+0.5)*4000));
                    dy = (int)(((double)data[1]+0.5)*4000);
                } else {
                    // Any other selector fixes x at 62000 and uses only index 1 for y.
                    dx = 62000;
                    dy = (int)(((double)data[1]+0.5)*4000);
                }

                moveMapTo(dx, dy, true);
                break;
            default:
                ErrorReporter.getInstance().report(new IllegalArgumentException("consumingStartingIntent: coordinateType doesn't exist"));
                break;
        }

        // Runs after every extras route, the unknown-type branch included, so the next fix does
        // not recentre the map away from the target.
        if (recordingState.isFollowing()) {
            switchAutoFollow(findViewById(R.id.imageButtonFollow));
        }
    }

    /**
     * Fetches the tracker from the application and warns when StateCodes maps its state to 0. A
     * null tracker skips the warning, and every later use of gpsManager in this class checks for
     * null.
     */
    public final void checkGpsFeatures() {
        gpsManager = ((BaseTrackApplication) getApplication()).getGpsSettings(this);

        if (gpsManager == null) return;

        int gpsState = gpsManager.getGpsState();
        if (StateCodes.stateCode(gpsState) == 0) {
            Toast.makeText(this, R.string.no_gps_features, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defers the move to the container's next global layout, when its measured size is known, and
     * removes the listener first so the move runs only once. mapUnits tells showPoint whether the
     * pair is latitude/longitude (false) or the map's own x/y (true, as the grid route passes); a
     * false result from showPoint brings up the outside-map toast.
     */
    public final void moveMapTo(double lat, double lon, final boolean mapUnits) {
        LinearLayout container = findViewById(R.id.mapViewContainer);
        final double latitude = lat;
        final double longitude = lon;

        ViewTreeObserver vto = container.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = container.getMeasuredWidth();
                int height = container.getMeasuredHeight();

                if (mapView == null) {
                    // The move runs after layout, so the map must be attached by then; otherwise
                    // this throws rather than dropping the target without notice.
                    throw new IllegalStateException("mapView is null");
                }

                if (!mapView.showPoint(latitude, longitude, mapUnits, width, height)) {
                    Toast.makeText(BaseMapViewActivity.this, R.string.coordinates_outside_map, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A tap while the search field is open only closes it. Otherwise each tap toggles full screen:
     * the action bar and button bar hide and the info strip is pinned to the parent's bottom, or
     * both return and the strip sits above the button bar again. infoBottomView and
     * bottomButtonBar are looked up in onResume, so this depends on onResume having run.
     */
    @Override
    public void onMapClick(int x, int y) {
        if(searchMenuItem != null) {
            if (searchMenuItem.collapseActionView()) {
                return;
            }
        }

        if (bottomPanelVisible) {
            getSupportActionBar().hide();

            bottomButtonBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            infoBottomView.setLayoutParams(params);
        } else {
            getSupportActionBar().show();

            bottomButtonBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.bottomButtonBar);
            infoBottomView.setLayoutParams(params);
        }
        bottomPanelVisible = !bottomPanelVisible;

    }

    /**
     * true detaches this activity from the map's compass sensor (from onPause) and false attaches
     * it (from onResume); a map without a sensor is left as it is, and bearingView then stays
     * unchanged.
     */
    public final void setCompassListening(boolean background) {
        if(background) {
            if(mapView.compassSensor != null) {
                mapView.compassSensor.removeListener(this);
            }
        }
        else {
            if(mapView.compassSensor != null) {
                mapView.compassSensor.listen(this);
            }
        }
    }

    /**
     * Looks for a usable camera off the UI thread by opening and releasing one. With a back camera
     * it tries index 0; otherwise it tries index 1 and then 0. It returns -1 when none opens. A
     * missing camera permission is requested with code 456, and onRequestPermissionsResult reruns
     * this check once the permission is granted.
     */
    public final void detectCamera(final View cameraButton) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            public Integer doInBackground(Void[] params) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    // there is a back facing cam, check if we have permission
                    if (ContextCompat.checkSelfPermission(BaseMapViewActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BaseMapViewActivity.this, new String[]{Manifest.permission.CAMERA}, 456);
                    }

                    try {
                        // Opening is the test itself: a RuntimeException from open, for example a
                        // camera in use, leaves the result at -1.
                        Camera cam = android.hardware.Camera.open(0);
                        cam.release();
                        return 0;
                    } catch (RuntimeException ignored) {
                    }
                } else {
                    // don't know which cam is built in. we reverse pick the front one
                    try {
                        Camera cam = android.hardware.Camera.open(1);
                        cam.release();
                        return 1;
                    } catch (Exception e) {
                        try {
                            Camera cam = Camera.open(0);
                            cam.release();
                            return 0;
                        } catch (Exception ignored) { }
                    }
                }

                return -1;
            }

            // Back on the UI thread, AR is offered only when the device reports a compass and the
            // tracker's static flag says GPS is available; a null gpsManager counts as no GPS.
            @Override
            protected void onPostExecute(Integer result) {
                PackageManager packageManager = getPackageManager();
                boolean hasCompass = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);

                boolean hasGPS = false;
                if(gpsManager != null) {
                    hasGPS = LocationTracker.gpsAvailable;
                }

                boolean arDeviceFeature = hasCompass && hasGPS;

                // save camera id for camera activity
                cameraIntent.putExtra("CAMERA_ID", result);

                showCameraButton(cameraButton, result, arDeviceFeature);
            }
        }.execute((Void) null);
    }

    /**
     * Alpha encodes three states: 0.25 and disabled when GPS is missing or its state is not 3, 0.5
     * when enabled but not following, and 1.0 when following. switchAutoFollow uses the same 0.5
     * and 1.0.
     */
    public final void updateFollowButton() {
        View followButton = findViewById(R.id.imageButtonFollow);

        float alpha = 0.25f;
        if (gpsManager != null && LocationTracker.gpsAvailable) {
            if (gpsManager.getGpsState() == 3) {
                alpha = recordingState.isFollowing() ? 1.0f : 0.5f;
                followButton.setEnabled(true);
            } else {
                followButton.setEnabled(false);
            }
        } else {
            followButton.setEnabled(false);
        }

        followButton.setAlpha(alpha);
    }

    /**
     * In this class, recordType is 1 with a finished track's id and 2 with a new waypoint's id; a
     * missing activity is reported instead of crashing.
     */
    public final void openAddDetails(int recordType, long rowId) {
        Intent intent = new Intent(this, AddDetailsActivity.class);
        intent.putExtra("addType", recordType);
        intent.putExtra("id", rowId);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * toggleRecording sets REC_ON and saves it before calling this.
     */
    public void startTrackService() {
        startService(new Intent(this, GPSTrackService.class));
    }

    /**
     * Starts or stops track recording according to the saved record state, and returns true in
     * every case. Starting needs GpsUtils.canRecord and a new track row. Stopping saves the state,
     * halts the service, closes the track in the location overlay and opens the details screen for
     * it. The record icon is updated only once the options menu exists.
     */
    public final boolean toggleRecording() {
        boolean updateButtons = false;
        switch (recordingState.recordState) {
            case REC_OFF:
                if (!GpsUtils.canRecord()) {
                    Toast.makeText(this, R.string.cant_start, Toast.LENGTH_LONG).show();
                } else {
                    TrackDatabase trackDb = (TrackDatabase) dataStore;
                    long newTrackId;
                    try {
                        // start new track
                        newTrackId = trackDb.insertTrack(true);
                    } catch (Exception e) {
                        ErrorReporter.getInstance().report(e);
                        Log.e("db", "cannot create a track row");
                        // A failed insert gives id -1, which blocks the start of recording below.
                        newTrackId = -1;
                    }
                    boolean result = (newTrackId != -1);

                    if (result) {
                        if (mapView != null) {
                            mapView.locationOverlay.startRecording();
                        }
                        recordingState.recordState = AppStatus.RecordState.REC_ON;
                        recordingState.saveState(0);
                        startTrackService();
                        updateButtons = true;
                    }
                }

                if(updateButtons && recordMenuItem != null) {
                    recordMenuItem.setIcon(R.drawable.ic_menu_rec_on);
                }

                break;
            case REC_ON:
                // Stopping first zooms to 0.7 and flies to the last fix, with a toast when that
                // fix lies outside the map.
                mapView.setScale(0.7);
                if(!mapView.animateToLocation(latitude, longitude)) {
                    Toast.makeText(this, R.string.coordinates_outside_map, Toast.LENGTH_LONG).show();
                }

                // The status is stopped, unpaused and saved before the service is contacted, so a
                // stop that finds no service instance still leaves the app out of recording.
                recordingState.stopRecording();
                recordingState.pauseState = AppStatus.PauseState.PAUSE_OFF;
                recordingState.saveState(1);
                boolean valid = false;
                long trackId = -1;

                GPSTrackService service = GPSTrackService.instance;
                if (service != null) {
                    service.stopRecording();
                } else {
                    ErrorReporter.getInstance().report(new Exception("GPSService is null"));
                }

                // The overlay returns the closed track's id; any value of -1 or below is treated
                // as not saved.
                trackId = mapView.locationOverlay.stopTrackRecording();
                valid = trackId > -1;

                if (!valid) {
                    Toast.makeText(
                            this,
                            R.string.track_not_saved,
                            Toast.LENGTH_LONG).show();
                } else {
                    openAddDetails(1, trackId);
                }

                // Resets both the record and the pause icons, because stopping also clears any
                // pause.
                if(recordMenuItem != null) {
                    recordMenuItem.setIcon(R.drawable.ic_menu_rec_off);
                    optionsMenu.findItem(R.id.buttonPause).setIcon(R.drawable.ic_menu_pause_off);
                }

                break;
        }
        return true;
    }

    /**
     * Returns false only when the toponym storage exists and ToponymDatabaseHelper is not busy; in
     * every other case it shows a toast and returns true, which keeps search closed.
     */
    public final boolean isDatabaseBusy() {
        if (app.storage != null && !ToponymDatabaseHelper.busy) {
            return false;
        } else {
            Toast.makeText(this, R.string.toponyms_db_is_being_updated, Toast.LENGTH_LONG).show();
            return true;
        }
    }

    /**
     * Writes the last fix to the readouts: UTM (northing with zone, then easting) when
     * coordinateType is 2, degrees otherwise, plus whole-metre altitude. Nothing happens while
     * either coordinate is exactly 0. When the marker is shown, it is moved and, if following, the
     * map recentres; an IllegalArgumentException from the map is logged with the coordinates
     * rather than thrown.
     */
    public void updateCoordinateViews() {
        if (latitude != 0 && longitude != 0) {
            if (recordingState.coordinateType == 2) {
                UtmPoint pos = CoordinateConverter.toUtm(latitude, longitude);
                latitudeView.setText(getString(R.string.format_northing, pos.northing, pos.zone));
                longitudeView.setText(getString(R.string.format_easting, pos.easting));
            } else {
                latitudeView.setText(getString(R.string.format_float_2_4_degrees, latitude));
                longitudeView.setText(getString(R.string.format_float_2_4_degrees, longitude));
            }

            altitudeView.setText(getString(R.string.format_int_meters, altitude));

            if (showLocationMarker) {
                try {
                    mapView.updateMarker(latitude, longitude);
                    if (recordingState.isFollowing()) {
                        mapView.centerOn(latitude, longitude);
                    }
                } catch (IllegalArgumentException ignored) {
                    ErrorReporter.getInstance().log("Invalid location " + latitude + "," + longitude);
                }
            }
        }
    }

    public void goToTracks(View view) {
        Intent intent = new Intent(this, TracksListActivity.class);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * The accuracy icon is refreshed before the null check, so a null location (as onDisabled
     * sends) still updates it while the last coordinates are kept. A real fix overwrites position,
     * altitude (truncated, so 12.9 m becomes 12), time and provider, then redraws the readouts.
     */
    @Override
    public void onLocation(Location location, boolean addToGroup) {
        int sourceImage = GpsUtils.getAccuracyIcon(location);
        if (accuracyIcon != sourceImage) {
            gpsAccuracyView.setImageResource(sourceImage);
            accuracyIcon = sourceImage;
        }

        if (location == null) return;

        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = (int) location.getAltitude();
        fixTime = location.getTime();
        provider = location.getProvider().toUpperCase(Locale.ENGLISH);
        updateCoordinateViews();
    }

    public void showSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Sets followState to 1 when following was on and to 2 otherwise, saving it with saveState(2).
     * Turning following on centres at once on the last fix if there is one, and shows a toast when
     * that fix lies outside the map.
     */
    public void switchAutoFollow(View view) {
        if (recordingState.isFollowing()) {
            recordingState.followState = 1;
            recordingState.saveState(2);
            view.setAlpha(0.5f);
        } else {
            recordingState.followState = 2;
            recordingState.saveState(2);
            view.setAlpha(1.0f);
            if (latitude != 0 && longitude != 0) {
                if(!mapView.centerOn(latitude, longitude)) {
                    Toast.makeText(this, R.string.coordinates_outside_map, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Expands the search field from the search key unless isDatabaseBusy; the expand listener then
     * hides the other menu items.
     */
    @Override
    public boolean onSearchRequested() {
        if (isDatabaseBusy()) return false;
        searchMenuItem.expandActionView();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu and the search and record items in fields, because later state changes
        // update their icons and visibility outside this callback.
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_map_view, menu);
        // Get the SearchView and set the searchable configuration
        searchMenuItem = menu.findItem(R.id.buttonSearch);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning false refuses the expansion, so no search can start while the toponym
                // data is unavailable.
                if (isDatabaseBusy()) {
                    return false;
                }

                // While searching, the grouped items are hidden and map following is paused; the
                // collapse handler reverses both.
                optionsMenu.setGroupVisible(R.id.group_items_hide_for_searchview, false);
                mapView.followEnabled = false;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                optionsMenu.setGroupVisible(R.id.group_items_hide_for_searchview, true);
                mapView.followEnabled = true;
                return true;
            }
        });

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        recordMenuItem = menu.findItem(R.id.buttonRec);

        return true;
    }

    /**
     * Saves a waypoint of the chosen type at the last fix and opens its details; when
     * GpsUtils.canRecord fails it only warns. The label is local time as day/month/year-hh:mm:ss.
     * Hours, minutes and seconds are padded to two digits (9:05:07 becomes 09:05:07) but day and
     * month are not. Time months are zero-based, hence the +1. The waypoint gets the current
     * track's id, or -1 when trackDb has no current track.
     */
    @Override
    public void onWaypointSelected(int type) {
        if (!GpsUtils.canRecord()) {
            Toast.makeText(this, R.string.waypoint_not_saved, Toast.LENGTH_LONG).show();
            return;
        }

        UtmPoint utm = CoordinateConverter.toUtm(latitude, longitude);

        // label in the form day/month/year-hh:mm:ss
        Time now = new Time();
        now.setToNow();
        StringBuilder builder = new StringBuilder(24);
        builder.append(now.monthDay);
        builder.append("/");
        builder.append(now.month + 1);
        builder.append("/");
        builder.append(now.year);
        builder.append("-");
        if (now.hour < 10) {
            builder.append("0");
        }
        builder.append(now.hour);
        builder.append(":");
        if (now.minute < 10) {
            builder.append("0");
        }
        builder.append(now.minute);
        builder.append(":");
        if (now.second < 10) {
            builder.append("0");
        }
        String time = builder.append(now.second).toString();
        String fixTime1 = DateUtil.currentTime();

        // get current track
        TrackDatabase trackDb = (TrackDatabase) dataStore;

        Waypoint waypoint = new Waypoint();
        waypoint.setLabel(time);
        waypoint.setNote("");
        waypoint.setLatitude((float) latitude);
        waypoint.setLongitude((float) longitude);
        waypoint.setUtmPoint(utm);
        waypoint.setAltitude(altitude);
        waypoint.setChecked(true);
        waypoint.setTypefabric(type);
        waypoint.setFixTimeFormatted(fixTime1);

        TrackSession curTrack = trackDb.currentTrack;
        waypoint.setTrackId((curTrack == null) ? -1 : curTrack.id);

        // Near-zero coordinates or a missing UTM point are reported, but the waypoint is still
        // saved.
        if (Math.abs(waypoint.latitude) < 0.1 || Math.abs(waypoint.longitude) < 0.1 || waypoint.utm == null || Math.abs(waypoint.utm.northing) < 0.1) {
            ErrorReporter.getInstance().report(new IllegalArgumentException("0 coordinate: " + waypoint.latitude + ", " + waypoint.longitude + " " + waypoint.utm));
        }

        // A result of -1 means the insert failed and shows an error; any other id opens the
        // details screen with record type 2.
        long id = trackDb.createWaypointRecord(waypoint);

        if (id == -1) {
            Toast.makeText(this, R.string.waypoint_generic_error, Toast.LENGTH_LONG).show();
        } else {
            openAddDetails(2, id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        boolean returnValue = true;
        // Returning false for search lets the platform expand its action view. The pause item
        // switches between paused and running through GPSTrackService. The waypoint item flies the
        // map to the last fix before showing the type popup.
        switch (id) {
            case R.id.buttonSearch:
                return false;
            case R.id.buttonRec:
                toggleRecording();
                break;
            case R.id.buttonPause:
                AppStatus.PauseState saveState = null;
                switch (recordingState.pauseState) {
                    case PAUSE_OFF:
                        boolean updateButtons = false;
                        // Pausing applies only during an active, unpaused recording; in any other
                        // state this branch does nothing.
                        if(recordingState.recordState == AppStatus.RecordState.REC_ON && recordingState.pauseState == AppStatus.PauseState.PAUSE_OFF) {
                            updateButtons = true;
                        }

                        if(updateButtons) {
                            GPSTrackService service = GPSTrackService.instance;
                            if(service != null) {
                                service.pauseRecording();
                                saveState = AppStatus.PauseState.PAUSE_ON;
                                recordingState.pauseState = saveState;
                                recordingState.saveState(1);
                            }

                            item.setIcon(R.drawable.ic_menu_pause_on);
                        }
                        break;
                    case PAUSE_ON:
                        GPSTrackService service = GPSTrackService.instance;
                        if(service != null) {
                            service.resumeRecording();
                            saveState = AppStatus.PauseState.PAUSE_OFF;
                            recordingState.pauseState = saveState;
                            recordingState.saveState(1);
                        }

                        item.setIcon(R.drawable.ic_menu_pause_off);
                        break;
                }
                break;
            case R.id.buttonWaypoint:
                mapView.animateToLocation(latitude, longitude);

                // The popup hangs under the toolbar button when that button is laid out as a view,
                // otherwise under the map switcher; if neither is found, no popup appears.
                View mapViewWaypointTarget = findViewById(R.id.buttonWaypoint);
                if (mapViewWaypointTarget == null) {
                    mapViewWaypointTarget = findViewById(R.id.mapViewSwitch);
                    if (mapViewWaypointTarget == null) {
                        break;
                    }
                    popupHelper.showAsDropDown(mapViewWaypointTarget, 0, 0);
                } else {
                    popupHelper.showAsDropDown(mapViewWaypointTarget);
                }

                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onLowMemory() {
        // Low-memory events are sent to the error reporter as an OutOfMemoryError labelled with
        // the activity; nothing is freed here.
        ErrorReporter.getInstance().report(new OutOfMemoryError("MapViewActivity"));
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Unregisters this activity from the tracker, the map and the map's data feed, and
        // detaches the map from the container. app.mapView ends up null, so the next LoadMapTask
        // builds a new map instead of reusing this one.
        super.onDestroy();

        if(gpsManager != null) {
            if(LocationTracker.gpsAvailable) {
                gpsManager.removeListener(this);
            }
        }

        LinearLayout container = findViewById(R.id.mapViewContainer);
        container.removeView(mapView);

        mapView.removeListener(this);

        if (app.mapView == null) {
            app.mapView = null;
        } else {
            app.mapView = null;
        }

        mapView.removeDataListener(dataStore);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent keeps getIntent current, so LoadMapTask.onPostExecute handles the newest
        // intent when one arrives before the map is ready; after that, intents are handled here at
        // once.
        super.onNewIntent(intent);
        setIntent(intent);
        if (mapReady) {
            handleIntent(intent);
        }
    }

    /**
     * The gesture callbacks from here down are empty; onMapClick is the only map input this class
     * acts on.
     */
    @Override
    public void onPan(int x, int y, int dx, int dy) {
    }

    @Override
    public void onPress(int x, int y) {
    }

    @Override
    public void onZoomStart(double newScale) {
    }

    @Override
    public void onZoomEnd(double newScale) {
    }

    @Override
    public void onViewportChanged() {
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight) {
    }

    @Override
    public void onDown(int x, int y) {
    }

    @Override
    public void onDragStart(int x, int y) {
    }

    @Override
    public void onUp(int x, int y) {
    }

    @Override
    public void onTap() {
    }

    @Override
    public void onLongPress(int x, int y) {
    }

    @Override
    public void onZoomChange(double s) {
    }

    @Override
    public void onScroll(int x, int y) {
    }

    @Override
    public void onFling(int x, int y) {
    }

    @Override
    public void onDisabled() {
        // When GPS is switched off: warns, stops a running recording through the normal stop path
        // (which opens details when a track was saved), and clears the accuracy icon through
        // onLocation(null) while keeping the last coordinates. The menu and follow button are then
        // refreshed to match the new GPS state.
        Toast.makeText(this, R.string.gps_disabled, Toast.LENGTH_SHORT).show();

        if (recordingState.isRecording()) {
            toggleRecording();
        }

        GpsUtils.getAccuracyIcon(null);
        onLocation(null, false);
        invalidateOptionsMenu();
        updateFollowButton();
    }

    @Override
    public void onEnabled() {
        // onPrepareOptionsMenu and updateFollowButton read the GPS state themselves, so refreshing
        // them is enough here.
        invalidateOptionsMenu();
        updateFollowButton();
    }

    @Override
    public void onRelease(int x, int y) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request 123, once granted, reruns the GPS check, camera detection, follow button and
        // menu, so the affected features return without a restart.
        if (requestCode == 123) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                checkGpsFeatures();
                detectCamera(findViewById(R.id.imageButtonAR));
                updateFollowButton();
                invalidateOptionsMenu();
            }
        }

        // Request 456 is the camera request from detectCamera; once granted, camera detection runs
        // again.
        if (requestCode == 456) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                detectCamera(findViewById(R.id.imageButtonAR));
            }
        }
    }

    @Override
    public void onBearingChanged(float bearing) {
        // Rounds to whole degrees and folds into 0-359: -10.4 gives (-10 + 360) % 360 = 350, and
        // 370 gives 730 % 360 = 10.
        bearingView.setText(getString(R.string.format_int_degrees, (Math.round(bearing) + 360) % 360));
    }

    /**
     * Shows the loading child, prepares the map view on the UI thread, waits in the background for
     * the subclass's products, then attaches the map, marks it ready and handles the start intent.
     * retryCount counts the 100 ms waits.
     */
    public class LoadMapTask extends AsyncTask<Void, Void, Void> {
        public int retryCount = 0;

        @Override
        public void onPreExecute() {
            // Reuses the map held by the application, rebinding its zoom controls to this activity
            // and clearing following, or else builds a new one. For a new map the maximum scale is
            // display density times 1.5 (density 2.0 gives 3.0), forced to 1.5 at 120 dpi, and the
            // minimum is the initial scale because scaleFixed was just cleared.
            super.onPreExecute();
            mapViewSwitch.setDisplayedChild(0);

            mapView = app.mapView;
            if (mapView == null) {
                double initialScale = getInitialScale();

                DisplayMetrics display = getResources().getDisplayMetrics();
                double screenRatio = display.density * 1.5;
                if(display.densityDpi == 120) screenRatio = 1.5;
                mapView = createMapView(1, initialScale, screenRatio, app);
                mapView.scaleFixed = false;
                mapView.reset();
                MapViewBase baseView = mapView;
                if (!baseView.scaleFixed) {
                    baseView.minScale = initialScale;
                }
                baseView.maxScale = screenRatio;
                baseView.setScale(baseView.currentScale);
                mapView.setBackgroundColor(Color.YELLOW);

                // The new map is stored in the application so later activities can reuse it until
                // onDestroy clears it.
                if (app.mapView == null) {
                    app.mapView = mapView;
                } else if (mapView == null) {
                    app.mapView = mapView;
                }
            } else {
                mapView.zoomControls.bindViews(BaseMapViewActivity.this);
                mapView.following = false;
            }

            // Registered for both new and reused maps; onDestroy removes it.
            mapView.addListener(BaseMapViewActivity.this);
        }

        @Override
        public Void doInBackground(Void[] params) {
            // wait for the products, giving up after about 25 seconds
            while (areProductsLoading()) {
                if (retryCount > 250) {
                    throw new IllegalStateException("Products yet not ready");
                }
                retryCount++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    ErrorReporter.getInstance().report(e);
                }
            }

            onProductsReady();

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // A view can have only one parent, so a reused map is first removed from whatever
            // holds it, this container included, before it is added. Next the data listener is
            // attached, the scale reset to 1.0, the map child shown and mapReady set;
            // invalidateOptionsMenu then lets onPrepareOptionsMenu enable the items.
            super.onPostExecute(result);
            LinearLayout mapViewContainer = findViewById(R.id.mapViewContainer);
            ViewParent mapViewParent = mapView.getParent();

            if (mapViewContainer.equals(mapViewParent)) {
                mapViewContainer.removeView(mapView);
            } else {
                if (mapViewParent instanceof ViewGroup) {
                    ((ViewGroup) mapViewParent).removeView(mapView);
                }
            }

            mapViewContainer.addView(mapView);

            mapView.addDataListener(dataStore);

            mapView.setScale(1.0);
            mapView.updateMapSize();
            mapViewSwitch.setDisplayedChild(1);

            mapReady = true;
            invalidateOptionsMenu();

            // The launching intent, or the newest one stored by onNewIntent, is handled only now
            // that the map exists.
            Intent intent = getIntent();
            handleIntent(intent);

            // check if we already loaded tracks
            TrackDatabase trackDb = (TrackDatabase) dataStore;
            // tracksLoaded is set before loading starts, so loading begins at most once per
            // TrackDatabase, even across activity recreations; it runs on the thread pool instead
            // of the serial AsyncTask queue.
            if (!trackDb.tracksLoaded) {
                trackDb.tracksLoaded = true;

                new TrackLoadTask(trackDb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        }
    }

    @Override
    public void onStart() {
        // Rereads display preferences on each start: started comes from the show-scale setting
        // (default true), and coordinateType becomes 1 for "latlon" or 2 for "utm"; any other
        // stored text keeps the previous value.
        super.onStart();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        recordingState.started = preferences.getBoolean(getString(R.string.pref_show_scale_key), true);

        String coordinateType = preferences.getString(getString(R.string.pref_coord_type_key), getString(R.string.pref_coord_type_default));

        switch (coordinateType) {
            case "latlon":
                recordingState.coordinateType = 1;
                break;
            case "utm":
                recordingState.coordinateType = 2;
                break;
        }
    }

    @Override
    public void onStop() {
        // An open search is closed before the activity leaves view, which also restores the menu
        // items and following through the collapse listener.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        super.onStop();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Record, pause and waypoint are disabled and dimmed to alpha 64 of 255 unless a tracker
        // exists, GPS is available, its state is 3 and the map is ready. Otherwise icons follow
        // the saved record and pause states at full alpha. recordMenuItem comes from
        // onCreateOptionsMenu, which the framework runs first.
        if(gpsManager == null || !LocationTracker.gpsAvailable || gpsManager.getGpsState() != 3 || !mapReady) {
            recordMenuItem.setEnabled(false).getIcon().setAlpha(64);
            menu.findItem(R.id.buttonPause).setEnabled(false).getIcon().mutate().setAlpha(64);
            menu.findItem(R.id.buttonWaypoint).setEnabled(false).getIcon().mutate().setAlpha(64);
        } else {
            switch (recordingState.recordState) {
                case REC_OFF:
                    recordMenuItem.setIcon(R.drawable.ic_menu_rec_off).getIcon().setAlpha(255);
                    break;
                case REC_ON:
                    recordMenuItem.setIcon(R.drawable.ic_menu_rec_on).getIcon().setAlpha(255);
                    break;
            }

            switch (recordingState.pauseState) {
                case PAUSE_OFF:
                    menu.findItem(R.id.buttonPause).setIcon(R.drawable.ic_menu_pause_off).getIcon().setAlpha(255);
                    break;
                case PAUSE_ON:
                    menu.findItem(R.id.buttonPause).setIcon(R.drawable.ic_menu_pause_on).getIcon().setAlpha(255);
                    break;
            }

            menu.findItem(R.id.buttonWaypoint).getIcon().setAlpha(255);
        }

        return true;
    }

    @Override
    public void onResume() {
        // Reattaches what onPause detached: the tracker listener, map sensors and compass. The
        // bottom views used by onMapClick are looked up here, and the waypoint popup is built only
        // once. While recording, position and accuracy icon are copied from the running
        // GPSTrackService before the readouts are redrawn.
        super.onResume();

        if(gpsManager == null) {
            // A tracker that was missing at onCreate is looked up again on each resume.
            gpsManager = app.getGpsSettings(this);
        }

        if(gpsManager != null) {
            if(LocationTracker.gpsAvailable) {
                gpsManager.addListener(this);
            }
        }

        if(mapView != null) {
            mapView.startSensors(this);
        }

        setCompassListening(false);

        infoBottomView = findViewById(R.id.infoBottom);
        bottomButtonBar = findViewById(R.id.bottomButtonBar);

        if (altitude != -1) {
            altitudeView.setText(getString(R.string.format_int_meters, altitude));
        }

        final View legendButton = findViewById(R.id.imageButtonLegend);
        legendButton.setOnClickListener(getLegendClickListener());

        if (popupHelper == null) {
            popupHelper = new WaypointsPopupWindow(BaseMapViewActivity.this, getResources());
        }

        mapView.updateZoomControls();
        if (recordingState.isRecording()) {
            // we reuse data calculated by GPSService
            GPSTrackService service = GPSTrackService.instance;
            // Only latitude and longitude are stored; the service's altitude goes straight to the
            // label, so the altitude field keeps its earlier value.
            latitude = service.latitude;
            longitude = service.longitude;
            altitudeView.setText(getString(R.string.format_int_meters, (int) service.altitude));
            gpsAccuracyView.setImageResource(service.accuracyIcon);
            accuracyIcon = service.accuracyIcon;
        }
        updateCoordinateViews();
    }

    @Override
    public void onPause() {
        // Mirrors onResume: stops the map sensors, drops the tracker listener and detaches from
        // the compass, so neither fixes nor bearings from these sources arrive while the activity
        // is paused.
        super.onPause();

        mapView.stopSensors();
        if(gpsManager != null) {
            if(LocationTracker.gpsAvailable) {
                gpsManager.removeListener(this);
            }
        }

        setCompassListening(true);
    }


}
