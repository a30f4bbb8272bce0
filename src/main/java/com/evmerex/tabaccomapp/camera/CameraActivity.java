/*
 * Runs a camera screen that takes photos or records video with the legacy Camera API, tags the
 * camera parameters with the latest GPS fix, and saves media through MediaStore or a FileProvider
 * URI. onCreate() reads the camera id and a starting fix from the intent and wires the buttons.
 * openCamera() and onPause() open and free the camera, preview, orientation listener and location
 * listener as a pair, with cameraReleased and cameraWasReleased deciding whether opening waits for
 * window focus. onLocation() keeps the fix fields current, and SaveImageTask reads them when it
 * writes a photo and, while a track is recording, adds an images row. toggleCaptureMode() swaps
 * the capture button between the photo and recording listeners.
 */
package com.evmerex.tabaccomapp.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.evmerex.tabaccomapp.R;

import app.camera.ActionClickListener;
import app.camera.CameraOrientationListener;
import app.camera.CameraPreview;
import app.camera.PictureSaveCallback;
import app.camera.RecordToggleListener;

import app.tracks.TrackDatabase;

import app.ui.BaseTrackApplication;
import app.ui.MultiPurposeClickListener;

import tracking.LocationCallback;
import tracking.LocationTracker;

import reporting.ErrorReporter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraActivity extends Activity implements LocationCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Starting value of rotation.
     */
    public static final int  DEFAULT_OFFSET = 0;
    public Camera camera;
    public MediaRecorder mediaRecorder;
    public ImageButton captureButton;
    public ImageButton videoButton;
    public BaseTrackApplication appContainer;
    public double latitude;
    public double longitude;
    public double altitude;
    public long fixTime;
    public String locationProvider;
    public LocationTracker locationHelper;
    public CameraPreview cameraPreview;
    /**
     * Id passed to Camera.open(); it comes from the CAMERA_ID extra, or 0 when that extra is
     * absent.
     */
    public int cameraId;
    public RelativeLayout relativeLayoutPreview;

    // indica la rotazione
    public int rotation = DEFAULT_OFFSET;
    /**
     * Parameters read from the open camera; applyGpsToParameters() writes the fix into this object
     * and does nothing while it is null.
     */
    public Camera.Parameters cameraParameters;

    // modalita photo and video
    public boolean isPhotoMode = true;

    public boolean recording = false;

    // registratore mvideo mdp
    public final View.OnClickListener recordClickListener = new RecordToggleListener(this);

    // Se camera viene rilasciata
    public boolean cameraWasReleased = false;
    /**
     * Set true by onPause() and whenever window focus is lost; onResume() copies it into
     * cameraWasReleased to decide whether to open the camera at once or wait for focus.
     */
    public boolean cameraReleased = false;

    // The callback to handle the image data
    public Camera.PictureCallback pictureCallback = new PictureSaveCallback(this);

    // Listener per l'orientamento
    public OrientationEventListener orientationListener;

    // Il listener per il click per avere un immagine
    public View.OnClickListener captureClickListener = new MultiPurposeClickListener(this, 2);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.appContainer = (BaseTrackApplication) getApplication();
        this.locationHelper = appContainer.getGpsSettings(this);
        this.cameraId = getIntent().getIntExtra("CAMERA_ID", 0);
        this.latitude = getIntent().getDoubleExtra("lat", 0);
        this.longitude = getIntent().getDoubleExtra("lon", 0);
        // The altitude extra is read as an int and widened into the double field.
        this.altitude = getIntent().getIntExtra("alt", 0);
        this.fixTime = getIntent().getLongExtra("time", 0);
        this.locationProvider = getIntent().getStringExtra("method");

        getWindow().setBackgroundDrawable(null);

        // Set the camera layout as the content of our activity.
        setContentView(R.layout.activity_camera);

        relativeLayoutPreview = findViewById(R.id.camera_preview_layout);

        // Add a listener to the Capture button
        captureButton = findViewById(R.id.button_capture_ref);
        captureButton.setOnClickListener(captureClickListener);

        videoButton = findViewById(R.id.buttonVideo_ref);
        videoButton.setOnClickListener(new ActionClickListener(this, 0));
        // modalita video
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume cameraReleased is still false, so the camera opens here; after any
        // pause it is true and opening waits for onWindowFocusChanged(true).
        cameraWasReleased = cameraReleased;
        if (!cameraWasReleased) {
            openCamera(); 
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        cameraReleased = !hasFocus;
        // The camera is opened here only when onResume skipped it, and only once; cameraReleased
        // tracks focus loss so the next resume knows whether to wait.
        if (cameraWasReleased && hasFocus) {
            cameraWasReleased = false;
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // Marked first so the next onResume() defers opening until focus returns. The recorder is
        // released before the camera because releaseRecorder() calls camera.lock(), which needs
        // the camera still open.
        cameraReleased = true;
        // release recorder
        releaseRecorder();
        // release camera
        if (camera != null) {
            // Teardown order: stop frames and preview, detach the preview view from the camera and
            // its surface holder, then release the camera and remove the view so the next
            // openCamera() can add a fresh one.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            cameraPreview.camera = null;
            cameraPreview.holder.removeCallback(cameraPreview);
            camera.release();
            camera = null;
            relativeLayoutPreview.removeView(cameraPreview);
            cameraPreview = null;
        }
        // Relies on openCamera() having run at least once, since that is where orientationListener
        // is created.
        orientationListener.disable();
        // The location listener is removed under the same gpsAvailable check that openCamera()
        // used to add it.
        if (LocationTracker.gpsAvailable) {
            locationHelper.removeListener(this);
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Senza il permesso per l'audio torna alla modalita foto
        if (requestCode == 3465 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // toggleCaptureMode() already switched to video before asking, so calling it again
            // returns to photo mode; an empty result array, as when the request is cancelled,
            // counts as denied.
            toggleCaptureMode();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means no search is started from this screen.
        return false;
    }

    public final void openCamera() {
        // The camera selected by the intent
        int id = cameraId;
        try {
            // If opening fails, the error is reported and logged and camera stays null: no preview
            // is added, but the orientation and location listeners below are still started.
            camera = Camera.open(id);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
            Log.w("getCameraInstance " + id, e.getMessage());
            camera = null;
        }

        if (camera != null) {
            cameraParameters = camera.getParameters();
            // imposta l'autofocus se supportato
            List<String> FocusModes = cameraParameters.getSupportedFocusModes();
            if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(cameraParameters);
            }
            // Writes the fix passed in the intent, or the latest one from onLocation(), into the
            // parameters read above.
            applyGpsToParameters(cameraParameters);

            cameraPreview = new CameraPreview(this);
            cameraPreview.camera = camera;
            if (camera != null) {
                cameraPreview.supportedSizes = camera.getParameters().getSupportedPreviewSizes();
                cameraPreview.requestLayout();
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.RelativeLayoutCameraButtons);
            // Index 0 places the preview beneath the other children of the layout, and LEFT_OF
            // keeps it beside the button column.
            relativeLayoutPreview.addView(cameraPreview, 0, layoutParams);
        }
        // Created once and reused on later resumes; enabled only when the device can report
        // orientation.
        if (orientationListener == null) {
            orientationListener = new CameraOrientationListener(this, this, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        if (LocationTracker.gpsAvailable) {
            locationHelper.addListener(this);
        }
    }

    public final void releaseRecorder() {
        // reset() then release() frees the recorder, and camera.lock() takes the camera back from
        // it, so camera must be open whenever mediaRecorder is set.
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    public final void applyGpsToParameters(Camera.Parameters p) {
        // Nothing is written until a provider name is known, from the method extra or from
        // onLocation(), or while no parameters exist yet.
        if ((p != null) && (locationProvider != null)) {
            // imposta i parametri gps
            p.setGpsLatitude(latitude);
            p.setGpsLongitude(longitude);
            p.setGpsAltitude(altitude);
            // fixTime is a Location time in milliseconds; the GPS tag takes seconds
            p.setGpsTimestamp(fixTime / 1000);
            p.setGpsProcessingMethod(locationProvider);
        }
    }

    // mediaType: 1 = image, 2 = video
    public final Uri createMediaUri(int mediaType) {
        // Names are IMG_ or VID_ plus the local time to the second, so two captures in the same
        // second get the same name.
        final String formatString = "yyyyMMdd_HHmmss";
        final SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, Locale.US);
        final String dateString = dateFormat.format(new Date());
        final String picturesFileName = "IMG_" + dateString + ".jpg";
        final String moviesFileName = "VID_" + dateString + ".mp4";

        // From API level Q a MediaStore row is inserted under Pictures or Movies and its URI
        // returned. Older versions build a path under a TABACCOMapp folder in public Pictures for
        // both images and videos and return a FileProvider URI without creating the file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            Uri mediaContentUri;
            switch (mediaType) {
                case 1: {
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, picturesFileName);
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                break;
                case 2: {
                    contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, moviesFileName);
                    contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                    mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                break;
                default:
                    throw new IllegalStateException("Unexpected mediaType value: " + mediaType);
            }
            return getContentResolver().insert(mediaContentUri, contentValues);
        } else {
            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TABACCOMapp");
            if (!mediaStorageDir.exists()) {
                // If the folder cannot be created the method returns null, which callers must
                // check.
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }

            File mediaFile;
            switch (mediaType) {
                case 1:
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + picturesFileName);
                    break;
                case 2:
                    mediaFile = new File(mediaStorageDir.getPath() + File.separator + moviesFileName);
                    break;
                default:
                    throw new IllegalStateException("Unexpected mediaType value: " + mediaType);
            }
            // The authority is the package name plus .provider and must match a FileProvider
            // declared for the app.
            return FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", mediaFile);
        }
    }

    public final void toggleCaptureMode() {
        // In photo mode the photo controls are replaced with recording ones, and back otherwise.
        if (isPhotoMode) {
            videoButton.setImageResource(R.drawable.ic_menu_photo);
            captureButton.setImageResource(R.drawable.ic_menu_rec_off);
            captureButton.setOnClickListener(recordClickListener);
            // isPhotoMode flips before the audio permission is requested, so a denial handled in
            // onRequestPermissionsResult() can switch straight back.
            isPhotoMode = false;
            // Controllo dei permessi runtime per l'audio
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Se l'utente non ha ancora concesso il permesso, richiedilo
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 3465);
            }
        } else {
            videoButton.setImageResource(R.drawable.ic_menu_video);
            captureButton.setImageResource(R.drawable.ic_menu_photo);
            captureButton.setOnClickListener(captureClickListener);
            isPhotoMode = true;
        }
    }

    @Override
    public void onDisabled() {

    }

    @Override
    public void onEnabled() {

    }

    @Override
    public void onLocation(Location location, boolean providerChanged) {
        // Null fixes are ignored; otherwise every field used for GPS tags and image rows is
        // replaced.
        if (location == null) {
            return;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        altitude = location.getAltitude();
        fixTime = location.getTime();
        // Uppercased with a fixed locale so the result does not depend on the device language; it
        // becomes the GPS processing method, and applying it has no effect before openCamera() has
        // read parameters.
        locationProvider = location.getProvider().toUpperCase(Locale.US);
        applyGpsToParameters(cameraParameters);
    }

    @SuppressLint("StaticFieldLeak")
    public class SaveImageTask extends AsyncTask<byte[], Void, Void> {
        @Override
        public Void doInBackground(byte[]... data) {
            // Only data[0] is written; a null URI skips both the write and the database row.
            Uri mediaContentUri = createMediaUri(1);
            if (mediaContentUri != null) {
                try (OutputStream outputStream = getContentResolver().openOutputStream(mediaContentUri)) {
                    outputStream.write(data[0]);
                } catch (IOException e) {
                    ErrorReporter.getInstance().report(e);
                    return null;
                }

                // Se c'è una traccia in registrazione inserisci il punto
                if (appContainer.appStatus.isRecording()) {
                    TrackDatabase trackDatabase = appContainer.recorder;
                    String path = mediaContentUri.toString();
                    if (trackDatabase.currentTrack != null) {
                        ContentValues values = new ContentValues();
                        values.put("path", path);
                        values.put("track_id", trackDatabase.currentTrack.id);
                        values.put("latitude", latitude);
                        values.put("longitude", longitude);
                        try {
                            trackDatabase.db.insertOrThrow("images", null, values);
                        } catch (SQLException e) {
                            ErrorReporter.getInstance().report(e);
                            Log.e("d", "createWaypointRecord: failed on inserting the waypoint");
                        }
                    }
                }
            }
            return null;
        }
    }

}
