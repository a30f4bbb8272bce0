/*
 * Turns orientation sensor angles into two results on the camera activity. One is a UI rotation
 * snapped to 0, 90, 180 or 270, which animates the capture and video buttons. The other is the
 * JPEG rotation written into the camera parameters. The display's current rotation chooses which
 * angle-to-rotation mapping applies.
 */
package app.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import com.evmerex.tabaccomapp.camera.CameraActivity;

public class CameraOrientationListener extends OrientationEventListener {
    public final CameraActivity activity;

    public CameraOrientationListener(CameraActivity activity, Context context, int rate) {
        super(context, rate);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int angle) {
        // An unknown angle (device lying flat) changes neither the UI rotation nor the JPEG one.
        if (this.activity.cameraParameters == null || angle == ORIENTATION_UNKNOWN)
           return;

        // The previous value, kept so the animation can start from it.
        int rotation = this.activity.rotation;

        int defaultRot = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
            .getRotation();

        boolean isDefLandscape;
        // Display rotation 0 selects the first mapping; any other rotation selects the second.
        if (defaultRot == Surface.ROTATION_0) {
            isDefLandscape = true;
        } else {
            isDefLandscape = false;
        }

        // Angle 250 gives 90 here and 0 in the second mapping; angles of 315 and above or below 45
        // give 0 here and 270 there.
        if (isDefLandscape) {
            if (angle < 315 && angle >= 45) {
                if (angle < 315 && angle >= 225) {
                    if (this.activity.rotation != 90) {
                        this.activity.rotation = 90;
                    }
                } else if (angle < 225 && angle >= 135) {
                    if (this.activity.rotation != 180) {
                        this.activity.rotation = 180;
                    }
                } else if (angle < 135 && angle > 45 && this.activity.rotation != 270) {
                    this.activity.rotation = 270;
                }

            } else if (this.activity.rotation != 0) {
                this.activity.rotation = 0;
            }

        } else if (angle < 315 && angle >= 45) {
            if (angle < 315 && angle >= 225) {
                if (this.activity.rotation != 0) {
                    this.activity.rotation = 0;
                }
            } else if (angle < 225 && angle >= 135) {
                if (this.activity.rotation != 90) {
                    this.activity.rotation = 90;
                }
            } else if (angle < 135 && angle > 45 && this.activity.rotation != 180) {
                this.activity.rotation = 180;
            }

        } else if (this.activity.rotation != 270) {
            this.activity.rotation = 270;
        }

        if (rotation != this.activity.rotation) {
            // Takes the short way round: going from 270 to 0, 270 - 0 > 180, so the start becomes
            // -90 and the buttons turn 90 degrees, not 270.
            if (rotation - this.activity.rotation > 180) {
               rotation -= 360;
            }

            int target;
            // Going from 0 to 270, the target becomes -90, so the turn is 0 to -90.
            if (this.activity.rotation - rotation > 180) {
                target = this.activity.rotation - 360;
            } else {
               target = this.activity.rotation;
            }

            RotateAnimation animation = new RotateAnimation(rotation, target, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(500L);
            // Keeps the buttons at the final angle after the animation ends.
            animation.setFillAfter(true);
            this.activity.captureButton.startAnimation(animation);
            this.activity.videoButton.startAnimation(animation);
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(this.activity.cameraId, info);
        // Rounds to the nearest multiple of 90: 100 gives (145 / 90) * 90 = 90, and 350 gives 360.
        int angleStep = ((angle + 45) / 90) * 90;

        int rotationAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera is mirrored, so the step is subtracted: orientation 270 with step 360
            // gives (270 - 360 + 360) % 360 = 270.
            rotationAngle = ((info.orientation - angleStep) + 360) % 360;
        } else {
            // Orientation 90 with step 90 gives 180; step 360 wraps back to 90.
            rotationAngle = (info.orientation + angleStep) % 360;
        }

        this.activity.cameraParameters.setRotation(rotationAngle);
    }
}
