package app.arview;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;

import geometry.camera.Matrix3;

/**
 * Plain holder of the sensor handles and preallocated buffers for orientation computation, all
 * owned by one ArContextWrapper.
 */
public class SensorData
{

    public final ArContextWrapper owner;

    public SensorData(ArContextWrapper context)
    {
        owner = context;
        // The 9-element arrays hold 3x3 matrices in row order; the 3-element arrays hold one x, y,
        // z reading each.
        rotationMatrix = new float[9];
        inverseMatrix = new float[9];
        tempMatrix = new float[9];
        accelerometerValues = new float[3];
        magneticValues = new float[3];
        sampleCount = 0;
        rotationState = new Matrix3();
        inverseState = new Matrix3();
        tempState = new Matrix3();
        // The 60-slot sample array starts with every slot null. sampleIndex and sampleCount both
        // start at zero.
        samples = new Matrix3[60];
        filtered = new Matrix3();
        filteredPrev = new Matrix3();
        scratch = new Matrix3();
        scratchB = new Matrix3();
        sampleIndex = 0;
    }

    public SensorManager sensorManager;
    public Sensor accelerometer;
    public Sensor magnetometer;

    public float[] rotationMatrix;
    public float[] inverseMatrix;
    public float[] tempMatrix;
    public float[] accelerometerValues;
    public float[] magneticValues;
    public int sampleCount;

    public Matrix3 rotationState;
    public Matrix3 inverseState;
    public Matrix3 tempState;
    public Matrix3[] samples;

    public Matrix3 filtered;
    public Matrix3 filteredPrev;
    public Matrix3 scratch;
    public Matrix3 scratchB;
    public int sampleIndex;
    public List<Sensor> sensors;

}
