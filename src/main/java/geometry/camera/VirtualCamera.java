package geometry.camera;

/**
 * The AR view's virtual camera: it stands at position, turned by orientation (world to camera
 * space), and projects onto a screen of width x height pixels. focalLength is the focal length in
 * pixels that the field of view gives.
 */
public class VirtualCamera {
    /** Field of view across the screen width, in radians. */
    public static final float DEFAULT_VIEW_ANGLE = (float) Math.toRadians(45);

    /**
     * Position and orientation are final; they are moved and turned by changing them in place.
     */
    public final Vector3 position = new Vector3(0, 0, 0);
    public final Matrix3 orientation = new Matrix3();
    public final int width;
    public final int height;
    public float viewAngle;
    public float focalLength;

    public VirtualCamera(int width, int height) {
        this.width = width;
        this.height = height;
        setViewAngle(DEFAULT_VIEW_ANGLE);
    }

    /**
     * A 45 degree view on a 1080 pixel wide screen gives a focal distance of about 1304 pixels.
     */
    public void setViewAngle(float viewAngle) {
        this.viewAngle = viewAngle;
        // Only the width matters here; height plays no part. viewAngle is in radians, between 0
        // and pi: at 0 the tangent is 0 and the focal length becomes infinite.
        this.focalLength = (width / 2f) / (float) Math.tan(viewAngle / 2f);
    }
}
