/*
 * Robolectric tests for the camera screen, which is started with a camera id, a position and a fix
 * time in its intent. The platform media store is replaced by MediaStandIn, registered under
 * MediaStore.AUTHORITY, so each photo or video the activity saves shows up as an inserted row with
 * a numbered URI and a file in the cache directory. Tests drive the capture and video buttons,
 * complete autofocus or call the picture callback by hand, and poll with short sleeps for work the
 * activity finishes on background threads.
 */
package com.evmerex.tabaccomapp.camera;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.evmerex.tabaccomapp.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tracking.AppStatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraActivityTest extends AppTestBase {

    /** The phone's media store: keeps what is inserted and the files written to it. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * The values of every insert in order; the list size also numbers the URIs, so the first
         * insert gets id 1 and the second id 2.
         */
        final List<ContentValues> inserted = new ArrayList<>();

        /**
         * One cache file per URI path with slashes turned to underscores, e.g.
         * /external/images/media/2 becomes _external_images_media_2; tests read the written bytes
         * through it.
         */
        File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getPath().replace('/', '_'));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Appends the new list size to the given URI, so ids start at 1 and rise with each
            // insert.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the mapped file in the mode the caller asks for, e.g. "w"; the activity writes
            // the photo or video through this descriptor.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries, types, deletes and updates are not used by these tests and answer null or
            // 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private MediaStandIn media;
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void openCamera() {
        // Microphone permission is left out here; the video tests grant or refuse it themselves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        media = Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
        // Position and fix time handed to the activity; the shutter test checks they come back as
        // the camera's GPS parameters.
        Intent intent = new Intent(app, CameraActivity.class).putExtra("CAMERA_ID", 0)
                .putExtra("lat", 46.5086).putExtra("lon", 11.8286).putExtra("alt", 3152)
                .putExtra("time", 1718000000000L).putExtra("method", "GPS");
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        activity = controller.get();
        // Runs what start-up posted to the main looper before a test clicks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitInserts(int count) throws InterruptedException {
        // Up to 250 passes of 20 ms, idling the main looper each time so callbacks posted from
        // background work run; the count must then match exactly, so an extra insert fails too.
        for (int i = 0; i < 250 && media.inserted.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, media.inserted.size());
    }

    /** Job: the shutter saves a position-tagged JPEG, and the photo joins the track being recorded. */
    @Test
    public void shutterSavesTaggedPhotoIntoRecordedTrack() throws Exception {
        // the app's start-up copy of the catalog runs first on the serial AsyncTask queue the photo is saved on
        CountDownLatch startedUp = new CountDownLatch(1);
        // The serial executor runs tasks in submit order, so this latch opens only after every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(startedUp::countDown);
        assertTrue(startedUp.await(30, TimeUnit.SECONDS));
        // A new track and REC_ON, so the saved photo is recorded against this track.
        long track = app.recorder.insertTrack(true);
        app.appStatus.recordState = AppStatus.RecordState.REC_ON;
        // The click only starts autofocus; the picture is taken once the focus callback reports
        // success.
        activity.captureButton.performClick();
        Camera camera = activity.camera;
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        awaitInserts(1);

        Camera.Parameters tags = camera.getParameters();
        // Intent values become camera parameters: the int altitude 3152 reads "3152.0" and the
        // time 1718000000000 ms reads "1718000000" s.
        assertEquals("46.5086", tags.get("gps-latitude"));
        assertEquals("11.8286", tags.get("gps-longitude"));
        assertEquals("3152.0", tags.get("gps-altitude"));
        assertEquals("1718000000", tags.get("gps-timestamp"));
        assertEquals("GPS", tags.get("gps-processing-method"));
        ContentValues photo = media.inserted.get(0);
        // Display name is IMG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(photo.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals("Pictures", photo.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The first insert got id 1, so the track's image row should hold this URI as its path.
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // The image row is written in the background; wait up to about 5 s for it.
        for (int i = 0; i < 250 && !hasImage(track); i++) {
            Thread.sleep(20);
        }
        try (Cursor c = app.recorder.queryImages(track)) {
            assertTrue(c.moveToFirst());
            assertEquals(saved.toString(), c.getString(c.getColumnIndexOrThrow("path")));
            assertEquals(46.5086, c.getDouble(c.getColumnIndexOrThrow("latitude")), 1e-9);
            assertEquals(11.8286, c.getDouble(c.getColumnIndexOrThrow("longitude")), 1e-9);
        }

        // Robolectric's camera hands over an empty picture; the bytes a camera gives are written as they are
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, 0, 8, 'E', 'x', 'i', 'f', (byte) 0xFF, (byte) 0xD9};
        // Called by hand to feed known bytes; this second save is insert number 2.
        activity.pictureCallback.onPictureTaken(jpeg, camera);
        awaitInserts(2);
        File second = media.file(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2));
        // The file can fill after the insert, so wait until it holds at least as many bytes before
        // comparing.
        for (int i = 0; i < 250 && second.length() < jpeg.length; i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(jpeg, Files.readAllBytes(second.toPath()));
    }

    private boolean hasImage(long track) {
        // The cursor is closed on each poll.
        try (Cursor c = app.recorder.queryImages(track)) {
            return c.getCount() > 0;
        }
    }

    /** Job: in video mode the capture button starts a recording into a new video and stops it. */
    @Test
    public void recordButtonStartsAndStopsVideo() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A QUALITY_HIGH profile for camera 0 is registered before recording starts.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1920, 1080, 3, 128000, 48000, 2));
        // Video mode first; the capture click then starts recording.
        activity.videoButton.performClick();
        activity.captureButton.performClick();

        MediaRecorder recorder = activity.mediaRecorder;
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadow.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.CAMERA, shadow.getVideoSource());
        // The recorder's output is a descriptor opened through MediaStandIn.openFile for the
        // inserted video.
        assertTrue(shadow.getOutputFileDescriptor().valid());
        ContentValues video = media.inserted.get(0);
        assertTrue(video.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertEquals("video/mp4", video.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The mode switch is locked while recording.
        assertFalse(activity.videoButton.isEnabled());

        // The second click stops and releases the recorder, clears the field and unlocks the mode
        // switch.
        activity.captureButton.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertNull(activity.mediaRecorder);
        assertTrue(activity.videoButton.isEnabled());
    }

    /** Refusing the microphone switches back to photo mode. */
    @Test
    public void refusedMicrophoneReturnsToPhotoMode() {
        // With no RECORD_AUDIO grant, entering video mode asks for it.
        activity.videoButton.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answers that request as denied; after it the activity must be back in photo mode.
        activity.onRequestPermissionsResult(3465, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isPhotoMode);
        // Capture now focuses for a photo and creates no recorder.
        activity.captureButton.performClick();
        assertNull(activity.mediaRecorder);
        assertTrue(shadowOf(activity.camera).hasRequestedAutoFocus());
    }

    /** Job: back from a pause the camera opens once, and a dialog over the preview leaves it as it is. */
    @Test
    public void cameraOpenedAfterResumeIsKeptThroughADialog() {
        // The Camera reference is taken only after resume and window focus.
        controller.pause().resume().windowFocusChanged(true);
        Camera camera = activity.camera;
        // Losing and regaining focus, as a dialog over the preview does, must keep the same Camera
        // object.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertSame(camera, activity.camera);
        // one preview beside the buttons
        assertEquals(2, activity.relativeLayoutPreview.getChildCount());
    }
}
