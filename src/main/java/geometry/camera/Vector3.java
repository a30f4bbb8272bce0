package geometry.camera;

/**
 * A mutable point or direction in 3D space, in metres for the AR view (x east, y up, z south).
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Changes this object in place, so everyone holding it sees the new values.
     */
    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
