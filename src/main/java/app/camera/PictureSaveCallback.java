/*
 * Shows a saving toast when a photo arrives, hands its JPEG bytes to a new SaveImageTask of the
 * camera activity, and restarts the preview.
 */
package app.camera;

import android.hardware.Camera;
import android.widget.Toast;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.camera.CameraActivity;

public final class PictureSaveCallback implements Camera.PictureCallback {
    public final CameraActivity activity;

    public PictureSaveCallback(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Toast.makeText(this.activity.getApplicationContext(), R.string.saving_photo, Toast.LENGTH_SHORT)
            .show();

        this.activity.new SaveImageTask()
            .execute(data);

        // Android stops the preview after takePicture, so restarting it lets the user keep
        // shooting.
        camera.startPreview();
    }
}
