/*
 * Holds the sensor handles and preallocated working buffers for orientation calculations, tied to
 * the owning context wrapper. It has no methods; other code fills and reads these fields.
 * Allocating everything up front means no new arrays or matrices are needed per sensor reading.
 */
package app.arview;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

import geometry.camera.Matrix3;

public class SensorData
{

    public final ArContextWrapper owner;

    public SensorData(ArContextWrapper context)
    {
        owner = context;
        // Nine floats hold a 3x3 row-major matrix and three floats hold one x, y, z reading, the
        // sizes that SensorManager's matrix and event APIs work with.
        rotationMatrix = new float[9];
        remappedMatrix = new float[9];
        tempMatrix = new float[9];
        accelerometerValues = new float[3];
        magneticValues = new float[3];
        historyIndex = 0;
        deviceRotation = new Matrix3();
        combinedMatrix = new Matrix3();
        averageMatrix = new Matrix3();
        // The 60-slot history starts with every slot null. compassWarnings and historyIndex both
        // start at zero.
        matrixHistory = new Matrix3[60];
        baseRotation = new Matrix3();
        rotationA = new Matrix3();
        rotationB = new Matrix3();
        declinationMatrix = new Matrix3();
        compassWarnings = 0;
    }

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;

    public float[] rotationMatrix;
    public float[] remappedMatrix;
    public float[] tempMatrix;
    public float[] accelerometerValues;
    public float[] magneticValues;
    /**
     * Index into matrixHistory, which has 60 slots, so valid values are 0 to 59.
     */
    public int historyIndex;

    public Matrix3 deviceRotation;
    public Matrix3 combinedMatrix;
    public Matrix3 averageMatrix;
    public Matrix3[] matrixHistory;

    public Matrix3 baseRotation;
    public Matrix3 rotationA;
    public Matrix3 rotationB;
    public Matrix3 declinationMatrix;
    public int compassWarnings;
    public List<Sensor> sensors;

}
