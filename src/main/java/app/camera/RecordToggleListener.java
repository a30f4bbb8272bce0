/*
 * Toggles video recording on the camera activity, sharing its recording flag, recorder, camera and
 * buttons. Stopping stops and releases the recorder, closes the output file, relocks the camera
 * and resets the buttons. Starting follows MediaRecorder's required order: unlock the camera, then
 * set the camera, sources, profile, output and preview, then prepare and start. recording becomes
 * true only after start.
 */
package app.camera;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.camera.CameraActivity;

import java.io.FileNotFoundException;
import java.io.IOException;

import reporting.ErrorReporter;

public final class RecordToggleListener implements View.OnClickListener {
    public final CameraActivity activity;
    // the output of the recording, closed once the recording stops or fails to start
    public ParcelFileDescriptor videoFile;

    public RecordToggleListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ErrorReporter reporter;

        if (activity.recording) {
            if (activity.mediaRecorder != null) {
                try {
                    // stop throws when no valid data was recorded, such as right after starting;
                    // it is reported and teardown continues.
                    activity.mediaRecorder.stop();
                } catch (RuntimeException exception) {
                    ErrorReporter.getInstance().report(exception);
                }
            }

            activity.releaseRecorder();
            closeVideoFile();
            // Takes the camera back from the recorder for photos and preview.
            activity.camera.lock();
            activity.captureButton.setImageResource(R.drawable.ic_menu_rec_off);
            activity.videoButton.setEnabled(true);
            activity.recording = false;

        } else {
            activity.mediaRecorder = new MediaRecorder();
            // The camera must be unlocked before the MediaRecorder can use it.
            activity.camera.unlock();
            activity.mediaRecorder.setCamera(activity.camera);
            activity.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            // Both sources must be set before setProfile, which sets the formats and encoders for
            // both.
            activity.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            CamcorderProfile camProfile = CamcorderProfile.get(activity.cameraId, CamcorderProfile.QUALITY_HIGH);
            activity.mediaRecorder.setProfile(camProfile);
            try {
                // The output is a descriptor opened read-write on the URI the activity creates.
                videoFile = activity.getContentResolver().openFileDescriptor(activity.createMediaUri(2), "rw");
            } catch (FileNotFoundException exception) {
                ErrorReporter.getInstance().report(exception);
                activity.releaseRecorder();
                // a start that failed releases the recorder once more
                activity.releaseRecorder();
                return;
            }

            activity.mediaRecorder.setOutputFile(videoFile.getFileDescriptor());
            // Keeps the live preview showing while recording.
            activity.mediaRecorder.setPreviewDisplay(activity.cameraPreview.holder.getSurface());

            // On failure the recorder is released inside the catch and again below, and the camera
            // stays unlocked with recording still false.
            boolean isPrepared;
            try {
                activity.mediaRecorder.prepare();
                isPrepared = true;

            } catch (IllegalStateException exception) {
                reporter = ErrorReporter.getInstance();
                reporter.report(exception);
                exception.getMessage();
                activity.releaseRecorder();
                isPrepared = false;

            } catch (IOException exception) {
                reporter = ErrorReporter.getInstance();
                reporter.report(exception);
                exception.getMessage();
                activity.releaseRecorder();
                isPrepared = false;
            }

            // start is called only after prepare succeeded.
            if (isPrepared) {
                activity.mediaRecorder.start();
                activity.captureButton.setImageResource(R.drawable.ic_menu_rec_on);
                activity.videoButton.setEnabled(false);
                activity.recording = true;
            } else {
                activity.releaseRecorder();
                closeVideoFile();
            }
        }
    }

    /**
     * Used by both the stop path and a failed start; a close failure is only reported.
     */
    public void closeVideoFile() {
        try {
            videoFile.close();
        } catch (IOException exception) {
            ErrorReporter.getInstance().report(exception);
        }
    }
}
