/*
 * Sensor events come into sensorListener, which low-pass filters accelerometer and magnetometer
 * readings into gravity and geomagnetic. Once both have arrived, each new reading recomputes the
 * heading. updateHeading builds the rotation matrix, takes the azimuth, adds screenRotation, wraps
 * the result into 0 ... 360, stores it in heading and notifies each listener. orientationListener
 * keeps screenRotation current, which is read once in the constructor.
 */
package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collection;

import compass.HeadingListener;

/**
 * Works out the compass heading from the accelerometer and the magnetometer and hands it to the
 * listeners, in degrees clockwise from magnetic north (0 ... 360), for the top of the screen. The
 * sensors are registered by the owner (TiledMapView.startSensors) for sensorListener; the orientation
 * listener follows screen rotations.
 */
public class CompassSensor {

    /** Weight of a new reading in the smoothing of the raw sensor values. */
    public static final float SMOOTHING = 0.25f;

    public final Context context;
    public final SensorManager sensorManager;
    public final SensorEventListener sensorListener;
    public final OrientationEventListener orientationListener;
    /**
     * Duplicates and null are refused by listen. Notifying goes over a copy, so a listener may add
     * or remove listeners during its callback.
     */
    public final Collection<HeadingListener> listeners = new ArrayList<HeadingListener>();

    public final float[] gravity = new float[3];
    public final float[] geomagnetic = new float[3];
    /**
     * The has flags mark that a first reading exists. That reading is copied unfiltered, so the
     * filter does not start from zeros.
     */
    public boolean hasGravity;
    public boolean hasGeomagnetic;
    public final float[] rotation = new float[9];
    public final float[] orientation = new float[3];

    /** Rotation of the screen against the natural device orientation, in degrees. */
    public int screenRotation;

    public float heading;

    public CompassSensor(Context context) {
        this.context = context;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.screenRotation = readScreenRotation();

        this.sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                int type = event.sensor.getType();
                if (type == Sensor.TYPE_ACCELEROMETER) {
                    // For example, with a previous value of 9.0 and a reading of 10.0, the
                    // smoothed value becomes 9.0 + 0.25 * 1.0 = 9.25.
                    smooth(event.values, gravity, hasGravity);
                    hasGravity = true;
                } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                    smooth(event.values, geomagnetic, hasGeomagnetic);
                    hasGeomagnetic = true;
                } else {
                    // Other sensor types change nothing and trigger no recomputation.
                    return;
                }
                // The rotation matrix needs both vectors, so no heading is computed until each
                // sensor has reported once.
                if (hasGravity && hasGeomagnetic) {
                    updateHeading();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        this.orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int deviceOrientation) {
                // Rotation is re-read only when the device orientation is known, for example not
                // while it lies flat.
                if (deviceOrientation != ORIENTATION_UNKNOWN) {
                    screenRotation = readScreenRotation();
                }
            }
        };
    }

    public void listen(HeadingListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(HeadingListener listener) {
        listeners.remove(listener);
    }

    public static void smooth(float[] input, float[] output, boolean hasPrevious) {
        for (int i = 0; i < 3; i++) {
            output[i] = hasPrevious ? output[i] + SMOOTHING * (input[i] - output[i]) : input[i];
        }
    }

    public final void updateHeading() {
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            // free fall or a magnetic field too weak to give a direction
            return;
        }
        SensorManager.getOrientation(rotation, orientation);
        // Azimuth comes in radians from -π to π, so in degrees it lies from -180 to 180.
        float azimuth = (float) Math.toDegrees(orientation[0]);
        // Java's % keeps the sign of the left operand, hence the correction below. For example, an
        // azimuth of -100 with screenRotation 90 gives -10, which becomes 350.
        float value = (azimuth + screenRotation) % 360f;
        if (value < 0) {
            value += 360f;
        }
        // The field is set before notifying, so listeners that read heading see the new value.
        heading = value;
        for (HeadingListener listener : new ArrayList<HeadingListener>(listeners)) {
            if (listener != null) {
                listener.onBearingChanged(value);
            }
        }
    }

    public final int readScreenRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager or display, the rotation is taken as 0.
        if (wm == null || wm.getDefaultDisplay() == null) {
            return 0;
        }
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
