package com.evmerex.tabaccomapp.augmentedreality;

import app.arview.AbitatoFilterClickListener;
import app.arview.ArContextWrapper;
import app.arview.CameraCompat;
import app.arview.CameraPreview;
import app.arview.CimaFilterClickListener;
import app.arview.FarModeClickListener;
import app.arview.InfiniteModeClickListener;
import app.arview.MediumModeClickListener;
import app.arview.NearModeClickListener;
import app.arview.OverlayView;
import app.arview.PassoFilterClickListener;
import app.arview.RifugioFilterClickListener;
import app.arview.SensorData;
import app.arview.ToggleAnimationClickListener;
import app.datasource.DataSourceManager;
import app.location.LocationFinder;
import ar.brasalor.QueryManager;
import sources.DataSourceEntry;
import geometry.camera.Matrix3;
import placemark.ArConfig;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evmerex.tabaccomapp.R;

/**
 * Questa classe rappresenta l'implementazione dell'Activity della vista
 * dei punti della realtà aumentata.
 */
public class AugmentedRealityActivity extends Activity implements SensorEventListener {

    // Variabili statiche
	public static ArConfig config;
    /**
     * Static, so both outlive any single activity instance. onCreate creates them and every
     * onResume replaces both.
     */
    public static ARState state;

    // Elementi di comunicazione con la logica dell'applicazione
    public CameraPreview cameraView;
    public OverlayView overlayView;

    public SensorData arSensors;

    public RelativeLayout previewLayout;
    public RelativeLayout.LayoutParams layoutParams;

    public boolean ready = true;

    public ImageButton rifugiButton;
    public ImageButton passButton;
    public ImageButton abitatiButton;
    public ImageButton cimeButton;

    public boolean shelterEnabled = true;
    public boolean passEnabled = true;
    public boolean townEnabled = true;

    /**
     * Instance field, so it starts false in every new activity.
     */
    public boolean initialized;

    /**
     * True while the filter bar is shown; ToggleAnimationClickListener flips it.
     */
    public boolean filterBarShown;

    public Button infiniteButton;
    public Button farButton;
    public Button mediumButton;
    public Button nearButton;

    /**
     * Once set it stays set. throwIfFailed then aborts onCreate and onResume, and onPause finishes
     * the activity.
     */
    public boolean errorReported;

    /**
     * Metodo che permette di caricare i punti abilitati nella vista.
     */
    public final void loadEnabledPois() {
        // se i rifugi sono abilitati, abilita il loro filtro
        if (shelterEnabled) {
            // toggleFilter flips the state, so it is called only when the filter is off. Calling
            // it unconditionally would switch an enabled filter off.
            if (!(state.getFilter(DataSourceEntry.FilterType.RIFUGIO).enabled)) {
                state.toggleFilter(DataSourceEntry.FilterType.RIFUGIO);
            }
        }
        // se i passi sono abilitati, abilita il loro filtro
        if (passEnabled) {
            if (!(state.getFilter(DataSourceEntry.FilterType.PASSO).enabled)) {
                state.toggleFilter(DataSourceEntry.FilterType.PASSO);
            }
        }
        // se i punti di interesse cittadini sono abilitati, abilita il loro filtro
        if (townEnabled) {
            if (!(state.getFilter(DataSourceEntry.FilterType.ABITATO).enabled)) {
                state.toggleFilter(DataSourceEntry.FilterType.ABITATO);
            }
        }
    }

    /**
     * Called by the range buttons before the range changes: keeps the filter flags up to date.
     */
    public final void onModeChanging() {
        updateFilterState();
    }

    /**
     * Called by the range buttons after the range has changed: switches the kept filters back on.
     */
    public final void onModeChanged() {
        loadEnabledPois();
    }

    /**
     * Registra un errore (una sola volta) e aggiorna l'overlay.
     */
    public void reportError(Exception e) {
        // Only the first exception is printed. Later ones just trigger a repaint.
        if (!errorReported) {
            errorReported = true;
            e.printStackTrace();
        }
        // overlayView is still null if the failure came before addOverlay, so the repaint is
        // guarded.
        try {
            // aggiorna l'interfaccia
            overlayView.invalidate();
        } catch (Exception ignored) {}
    }

    /**
     * Restituisce le informazioni relative ai sensori di cui dispone il dispositivo.
     */
    public final SensorData getArSensors() {
        // Created lazily and kept for the life of the activity. Every sensor field used below
        // lives on this one object.
        if (arSensors == null) {
            arSensors = new SensorData(new ArContextWrapper(this));
        }

        return arSensors;
    }

    /**
     * Controllo sullo stato d'errore dell'applicazione.
     */
    public void throwIfFailed() throws Exception {
        if (errorReported)
            throw new Exception();
    }

    /**
     * Aggiunge la vista sovrapposta alla vista camera.
     */
    public final void addOverlay() {
        if (overlayView == null)
            overlayView = new OverlayView(this);

        // A view that already has a parent cannot be added again (addView throws
        // IllegalStateException), and onRestart calls this again. Index 1 puts the overlay above
        // the camera at index 0, so addCameraView must run first.
        if (overlayView.getParent() == null) {
            previewLayout.addView(overlayView, 1, layoutParams);
        }
    }

    /**
     * Aggiunge la vista camera al layout.
     */
    public final void addCameraView() {
        if (cameraView == null)
            cameraView = new CameraPreview(this);
        if (cameraView.getParent() == null) {
            // Index 0 keeps the camera preview beneath every other child of the layout.
            previewLayout.addView(cameraView, 0, layoutParams);
        }
    }

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // mantiene lo schermo acceso finche' e' in visualizzazione AugmentedReality
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            throwIfFailed();

            // crea un'istanza del layout di default
            this.setContentView(R.layout.activity_augmented_reality);

            // layout che contiene la preview della camera sullo sfondo
            previewLayout = findViewById(R.id.ar_camera_preview_layout);

            // Gestisce la barra dei filtri
            final View v = findViewById(R.id.linearLayoutARBars);

            // lunghezze animazioni
            Animation slideLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);
            // Both slides last 100 ms. The bar's visibility changes only when an animation ends.
            slideLeft.setDuration(100);
            slideLeft.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.VISIBLE);
                }
            });

            Animation slideRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);
            slideRight.setDuration(100);
            slideRight.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                }
            });

            // un click sulla preview mostra o nasconde la barra
            previewLayout.setOnClickListener(new ToggleAnimationClickListener(AugmentedRealityActivity.this, v, slideRight, slideLeft));

            // imposta i parametri di layout
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Aligning to both parent edges stretches the views across
            // the layout width despite WRAP_CONTENT.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            // aggiunge la vista camera al layout
            addCameraView();

            // aggiunge l'overlay sopra la vista camera
            addOverlay();

            // onResume replaces both objects again, so these instances matter only until then.
            if (!initialized) {
                // crea la configurazione e lo stato iniziali
                config = new ArConfig();
                state = new ARState(getArSensors().owner);
                initialized = true;
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Aggiorna lo stato dei filtri in base all'ultimo filtro modificato.
     */
    public final void updateFilterState() {

        DataSourceEntry.FilterType passo = DataSourceEntry.FilterType.PASSO;
        DataSourceEntry.FilterType abitato = DataSourceEntry.FilterType.ABITATO;
        // Switches on the ordinal, so the cases depend on the declaration order of FilterType.
        // Reordering its constants changes which flags get refreshed. Ordinal 0 refreshes all
        // three flags, 1 the shelter flag, 2 the pass flag, 3 the town flag, and any other value none.
        switch (state.changedFilter.ordinal()) {
            case 0:
                shelterEnabled = state.getFilter(DataSourceEntry.FilterType.RIFUGIO).enabled;
                townEnabled = state.getFilter(abitato).enabled;
                passEnabled = state.getFilter(passo).enabled;
                break;
            case 1:
                shelterEnabled = state.getFilter(DataSourceEntry.FilterType.RIFUGIO).enabled;
                break;
            case 2:
                passEnabled = state.getFilter(passo).enabled;
                break;
            case 3:
                townEnabled = state.getFilter(abitato).enabled;
                break;
            default:
        }
    }

    /**
     * @see Activity#onPause()
     */
    @Override
    public void onPause() {
        // scollega i sensori a onPause ed evita memory-leaks nel caso di crash
        try {
            // Mirrors the registration in onResume. sensorManager is set to null here and fetched
            // again there.
            getArSensors().sensorManager.unregisterListener(this, getArSensors().accelerometer);
            getArSensors().sensorManager.unregisterListener(this, getArSensors().magnetometer);
            getArSensors().sensorManager = null;

            LocationFinder lf = (LocationFinder) getArSensors().owner.getLocationController();
            if (lf.locationManager != null) {
                lf.locationManager.removeUpdates(lf.getLocationListener());
                lf.state = 2;
            }

            // Only the stopped flag is set. onResume either clears it or resubmits the worker.
            QueryManager worker = (QueryManager) getArSensors().owner.getQueryManager();
            worker.stopped = true;
        } catch (Exception ignored) {}

        try {
            // chiude l'Activity se c'e' stato un errore
            if (errorReported) {
                this.finish();
            }
        } catch (Exception e) {
            // notifica l'errore
            this.reportError(e);
        }

        super.onPause();
    }

    /**
     * @see Activity#onRestart()
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // Views are added back only if they were detached. The getParent checks make repeated
        // calls harmless.
        addCameraView();
        addOverlay();
    }

    /**
     * @see Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            // After a failed onCreate this throws, so resume skips straight to the cleanup in the
            // catch block.
            throwIfFailed();

            // aggiorna l'activity associata al contesto
            ArContextWrapper owner = getArSensors().owner;
            synchronized (owner) {
                owner.activity = this;
            }

            // ricrea lo stato
            state = null;
            // A new session on every resume resets everything ARState holds. The sample count is
            // zeroed, and the location finder starts from the session's last location.
            state = new ARState(arSensors.owner);
            config = new ArConfig();

            // aggiorna le ultime variabili memorizzate
            state.stats.count = 0;
            LocationFinder controller = (LocationFinder) state.context.getLocationController();
            controller.firstLocation = state.lastLocation;

            // mostra la barra di avanzamento
            View progress = findViewById(R.id.progressBarAR);
            progress.setVisibility(View.VISIBLE);

            // Carica nella vista i punti della realtà aumentata
            DataSourceManager manager = (DataSourceManager) getArSensors().owner.getDataSourceProvider();
            manager.loadDefaultSources();

            // prende informazioni sulla rotazione dello schermo
            int rotation = CameraCompat.getDisplayRotation(this);

            // rotazione di base di -90 gradi
            double xAngle = Math.toRadians(-90);
            // Rotation about X by -90°: cos is about 0 and sin is -1, so the rows are about
            // (1,0,0), (0,0,1), (0,-1,0).
            getArSensors().baseRotation.set(1, 0, 0, 0, (float) StrictMath.cos(xAngle),
                    (float) -StrictMath.sin(xAngle), 0, (float) StrictMath.sin(xAngle),
                    (float) StrictMath.cos(xAngle));

            // definisce la direzione della rotazione
            double firstAngle = Math.toRadians(-90);
            double secondAngle = Math.toRadians(-90);
            // Only ROTATION_90 takes this branch, while 0, 180 and 270 all use the other one.
            // onSensorChanged makes the same test when remapping axes, and the two must stay in
            // step.
            if (rotation == Surface.ROTATION_90) {

                // prima rotazione
                double angle = firstAngle;
                getArSensors().rotationA.set(1, 0, 0, 0, (float) StrictMath.cos(angle),
                        (float) -StrictMath.sin(angle), 0, (float) StrictMath.sin(angle),
                        (float) StrictMath.cos(angle));

                // seconda rotazione
                angle = secondAngle;
                // Rotation about Y by -90°: the rows are about (0,0,-1), (0,1,0), (1,0,0).
                getArSensors().rotationB.set((float) StrictMath.cos(angle), 0, (float) StrictMath.sin(angle), 0, 1,
                        0, (float) -StrictMath.sin(angle), 0, (float) StrictMath.cos(angle));
            } else {

                // prima rotazione
                double angle = firstAngle;
                getArSensors().rotationA.set((float) StrictMath.cos(angle), 0, (float) StrictMath.sin(angle), 0, 1, 0,
                        (float) -StrictMath.sin(angle), 0, (float) StrictMath.cos(angle));

                // seconda rotazione
                angle = secondAngle;
                getArSensors().rotationB.set(1, 0, 0, 0, (float) StrictMath.cos(angle),
                        (float) -StrictMath.sin(angle), 0, (float) StrictMath.sin(angle),
                        (float) StrictMath.cos(angle));
            }

            // azzera la declinazione
            getArSensors().declinationMatrix.setIdentity();

            // inizializza le variabili vettore
            for (int i = 0; i < getArSensors().matrixHistory.length; ++i) {
                // Fresh matrices are created on every resume. Until the ring buffer wraps once,
                // the average also includes these.
                getArSensors().matrixHistory[i] = new Matrix3();
            }

            // inizializza i sensori
            getArSensors().sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);

            // fetcha l'accelerometro
            getArSensors().sensors = getArSensors().sensorManager
                    .getSensorList(Sensor.TYPE_ACCELEROMETER);
            // With no accelerometer listed, the field keeps whatever it held before. The same
            // holds for the magnetometer below.
            if (!getArSensors().sensors.isEmpty()) {
                getArSensors().accelerometer = getArSensors().sensors.get(0);
            }

            // fetcha il magnetometro
            getArSensors().sensors = getArSensors().sensorManager
                    .getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
            if (!getArSensors().sensors.isEmpty()) {
                getArSensors().magnetometer = getArSensors().sensors.get(0);
            }

            // Registra i Listener per i Sensori
            getArSensors().sensorManager.registerListener(this, getArSensors().accelerometer,
                    SensorManager.SENSOR_DELAY_GAME);
            getArSensors().sensorManager.registerListener(this, getArSensors().magnetometer,
                    SensorManager.SENSOR_DELAY_GAME);

            // inizializza la posizione se possibile
            try {
                LocationFinder lf = (LocationFinder) getArSensors().owner.getLocationController();
                Location location = lf.getLastLocation();
                // Without a last known location, declination stays the identity set above. Any
                // exception here is swallowed with the same result.
                GeomagneticField geomagneticField = (location == null) ? null : new GeomagneticField(
                        (float) location.getLatitude(), (float) location.getLongitude(),
                        (float) location.getAltitude(), System.currentTimeMillis());
                // risolve la declinazione
                if (geomagneticField != null) {
                    // Example: a declination of 3° gives a rotation of -3° (about -0.0524 rad)
                    // about the Y axis.
                    double angle = Math.toRadians(-geomagneticField.getDeclination());

                    getArSensors().declinationMatrix.set((float) StrictMath.cos(angle), 0, (float) StrictMath.sin(angle), 0,
                            1, 0, (float) -StrictMath.sin(angle), 0, (float) StrictMath.cos(angle));
                }
            } catch (Exception ignored) {}

            QueryManager worker = (QueryManager) getArSensors().owner.getQueryManager();
            int workerState = worker.workerState;
            // avvia il worker se e' fermo, altrimenti lo riattiva
            if (QueryManager.IDLE == workerState) {
                // An idle worker is resubmitted to its executor. Any other state only
                // clears the stopped flag set in onPause.
                worker.executor.execute(worker);
            } else {
                worker.stopped = false;
            }

            LocationFinder lf = (LocationFinder) getArSensors().owner.getLocationController();
            // onPause left the finder stopped (state 2): search the providers again.
            boolean stopped = lf.state == 2;
            lf.initLocationManager();
            if (stopped) {
                lf.startProviderSearch();
            }

        } catch (Exception e) {
            reportError(e);

            // gestisce le stesse operazioni di onPause() nel caso ci sia qualche errore, garantendo lo stop dei sensori
            try {
                // Same teardown as onPause, but each step checks for null because the failure may
                // have come before the sensors or the owner were set up.
                if (getArSensors().sensorManager != null) {
                    getArSensors().sensorManager.unregisterListener(this, getArSensors().accelerometer);
                    getArSensors().sensorManager.unregisterListener(this, getArSensors().magnetometer);
                    getArSensors().sensorManager = null;
                }

                if (getArSensors().owner != null) {
                    LocationFinder lf = (LocationFinder) getArSensors().owner.getLocationController();
                    if (lf.locationManager != null) {
                        lf.locationManager.removeUpdates(lf.getLocationListener());
                        lf.state = 2;
                    }

                    QueryManager worker = (QueryManager) getArSensors().owner.getQueryManager();
                    worker.stopped = true;
                }
            } catch (Exception ignored) {
            }
        }

        // Inizializza i filtri
        cimeButton = findViewById(R.id.buttonARCime);
        // The filter buttons are wired even after a failure, since this runs outside the try
        // block.
        cimeButton.setOnClickListener(CimaFilterClickListener.instance);

        passButton = findViewById(R.id.buttonARPassi);
        passButton.setOnClickListener(PassoFilterClickListener.instance);

        rifugiButton = findViewById(R.id.buttonARRifugi);
        rifugiButton.setOnClickListener(RifugioFilterClickListener.instance);

        abitatiButton = findViewById(R.id.buttonARAbitati);
        abitatiButton.setOnClickListener(AbitatoFilterClickListener.instance);

        // colori di base dei filtri 
        Drawable bgOn = this.getResources().getDrawable(R.drawable.ar_filter_magenta);
        Drawable bgOff = this.getResources().getDrawable(R.drawable.ar_filter_blue);

        // Inizializza i pulsanti per cambiare raggio delle viste dei punti
        infiniteButton = findViewById(R.id.buttonAR20_);
        farButton = findViewById(R.id.buttonAR10_20);
        mediumButton = findViewById(R.id.buttonAR5_10);
        nearButton = findViewById(R.id.buttonAR0_5);
        // All four range listeners share the same two Drawable instances.
        infiniteButton.setOnClickListener(new InfiniteModeClickListener(this, bgOn, bgOff));
        farButton.setOnClickListener(new FarModeClickListener(this, bgOn, bgOff));
        mediumButton.setOnClickListener(new MediumModeClickListener(this, bgOn, bgOff));
        nearButton.setOnClickListener(new NearModeClickListener(this, bgOn, bgOff));
    }

    @Override
    public boolean onSearchRequested() {
        // disabilita la ricerca
        return false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        // Only magnetometer accuracy is handled.
        if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD)
            return;

                                /* Informa sulla affidabilita' dei dati presi dalla bussola
                                 * (una sola volta, quando lo stato della bussola
                                 * e' inaffidabile e il contatore e' uguale a zero) */
        if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE && getArSensors().compassWarnings == 0) {
            // Shown only while compassWarnings is zero. Incrementing it stops later unreliable reports
            // from repeating the toast.
            Toast.makeText(getApplicationContext(), "Compass data unreliable. Please recalibrate compass.", Toast.LENGTH_LONG).show();
            getArSensors().compassWarnings++;
        }
    }

    /**
     * @see SensorEventListener#onSensorChanged(SensorEvent)
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event updates only one sensor's values, but orientation is recomputed from the
        // latest values of both. Any exception is printed and that event dropped, so the listener
        // keeps running.
        try {
            // raggiunge i dati dell'accelerometro
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                // memorizza i valori letti
                getArSensors().accelerometerValues[0] = event.values[0];
                getArSensors().accelerometerValues[1] = event.values[1];
                getArSensors().accelerometerValues[2] = event.values[2];

                // aggiorna l'overlay
                overlayView.postInvalidate();
            }

            // ottiene dati magnetometro (quali sono i vettori della bussola)
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

                // memorizza i valori letti
                getArSensors().magneticValues[0] = event.values[0];
                getArSensors().magneticValues[1] = event.values[1];
                getArSensors().magneticValues[2] = event.values[2];

                // Aggiorna l'overlay
                overlayView.postInvalidate();
            }

            // get rotation matrix to get gravity vector
            SensorManager.getRotationMatrix(getArSensors().rotationMatrix, getArSensors().tempMatrix, getArSensors().accelerometerValues,
                    getArSensors().magneticValues);

            /* transform rotation matrix for different device rotations:
               remaps the axes according to the display rotation.
            */
            int rotation = CameraCompat.getDisplayRotation(this);
            // Same ROTATION_90 test that onResume uses to choose rotationA and rotationB. Indexes
            // 0 to 8 are then read as a row-major 3x3 matrix, which holds only while these arrays
            // have nine elements.
            if (rotation == Surface.ROTATION_90) {
                SensorManager.remapCoordinateSystem(getArSensors().rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z,
                        getArSensors().remappedMatrix);
            } else {
                SensorManager.remapCoordinateSystem(getArSensors().rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_Z,
                        getArSensors().remappedMatrix);
            }

            // prende la matrice di rotazione dai punti di vista del dispositivo
            getArSensors().deviceRotation.set(getArSensors().remappedMatrix[0], getArSensors().remappedMatrix[1],
                    getArSensors().remappedMatrix[2], getArSensors().remappedMatrix[3], getArSensors().remappedMatrix[4],
                    getArSensors().remappedMatrix[5], getArSensors().remappedMatrix[6], getArSensors().remappedMatrix[7],
                    getArSensors().remappedMatrix[8]);

            // prende la matrice di rotazione
            getArSensors().combinedMatrix.setIdentity();
            // Order matters because matrix products don't commute: declination, base rotation,
            // device rotation, then rotationB and rotationA. The result is inverted afterwards.
            getArSensors().combinedMatrix.multiply(getArSensors().declinationMatrix);
            getArSensors().combinedMatrix.multiply(getArSensors().baseRotation);
            getArSensors().combinedMatrix.multiply(getArSensors().deviceRotation);
            getArSensors().combinedMatrix.multiply(getArSensors().rotationB);
            getArSensors().combinedMatrix.multiply(getArSensors().rotationA);
            getArSensors().combinedMatrix.invert();

                                /*
                                 * aggiorna il vettore con la nuova matrice più recente.
                                 */
            getArSensors().matrixHistory[getArSensors().historyIndex].copy(getArSensors().combinedMatrix);
            // matrixHistory is a ring buffer. The index wraps to 0 once it reaches the length, so
            // the oldest sample is overwritten next.
            getArSensors().historyIndex++;
            if (getArSensors().historyIndex >= getArSensors().matrixHistory.length) {
                getArSensors().historyIndex = 0;
            }

            // Calcola la media dei rotation matrix per avere un effetto di smoothing.
            getArSensors().averageMatrix.set(0, 0, 0, 0, 0, 0, 0, 0, 0);
            for (int i = 0; i < getArSensors().matrixHistory.length; ++i) {
                getArSensors().averageMatrix.add(getArSensors().matrixHistory[i]);
            }
            // Equal weights: with ten entries, each matrix contributes 0.1. A longer history
            // smooths more but follows turns more slowly.
            getArSensors().averageMatrix.scale(1f / getArSensors().matrixHistory.length);

            // copia la matrice media nel contesto condiviso
            ArContextWrapper owner = getArSensors().owner;
            Matrix3 averageMatrix = getArSensors().averageMatrix;
            // The copy runs under the lock on owner.orientation, so a reader that locks the same object
            // never sees half an update.
            synchronized (owner.orientation) {
                owner.orientation.copy(averageMatrix);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
