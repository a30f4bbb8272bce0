/*
 * Takes a picture as soon as autofocus finishes and hands the image to the activity's picture
 * callback.
 */
package app.camera;

import android.hardware.Camera;

import com.evmerex.tabaccomapp.camera.CameraActivity;

public final class AutoFocusCapture implements Camera.AutoFocusCallback {
    public final CameraActivity activity;

    public AutoFocusCapture(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Runs whether focusing succeeded or not.
        this.activity.camera.takePicture(null, null,this.activity.pictureCallback);
    }
}
