/*
 * Dispatches four unrelated clicks on kind, casting the target to the type each branch needs.
 * Kinds 0 and 1 open the altimetric profile of the track shown in AddDetailsActivity or
 * TracksListActivity, passing its id as track_id. Kind 2 takes a photo in CameraActivity. Any
 * other kind opens a web sign-in page in a Custom Tab from the signup choice fragment.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.evmerex.tabaccomapp.AddDetailsActivity;
import com.evmerex.tabaccomapp.AltimetricProfileActivity;
import com.evmerex.tabaccomapp.TracksListActivity;
import com.evmerex.tabaccomapp.camera.CameraActivity;

import java.util.List;

import app.camera.AutoFocusCapture;
import app.login.SignupChoiceFragment;
import tracking.TrackSession;

public final class MultiPurposeClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public MultiPurposeClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                TrackDetailsFragment trackDetailsFragment = (TrackDetailsFragment) this.target;
                AddDetailsActivity addDetailsActivity = (AddDetailsActivity) trackDetailsFragment.requireActivity();
                // The fragment must already hold a track, since its id is read directly.
                TrackSession trackSession = trackDetailsFragment.track;
                Intent intent = new Intent(addDetailsActivity.getApplicationContext(), AltimetricProfileActivity.class);
                intent.putExtra("track_id", trackSession.id);
                addDetailsActivity.startActivity(intent);
                return;
            case 1:
                TrackListDetailsFragment listDetailsFragment = (TrackListDetailsFragment) this.target;
                TracksListActivity tracksListActivity = (TracksListActivity) listDetailsFragment.requireActivity();
                TrackSession trackSession2 = listDetailsFragment.track;
                Intent intent2 = new Intent(tracksListActivity.getApplicationContext(), AltimetricProfileActivity.class);
                intent2.putExtra("track_id", trackSession2.id);
                tracksListActivity.startActivity(intent2);
                return;
            case 2:
                CameraActivity cameraActivity = (CameraActivity) this.target;
                // Without an open camera or preview, the tap does nothing.
                if (cameraActivity.camera != null && cameraActivity.cameraPreview != null) {
                    Camera.Parameters parameters = cameraActivity.cameraParameters;
                    Camera.Size size = cameraActivity.cameraPreview.previewSize;
                    // The preview size is written into the stored parameters, and the whole set is
                    // applied to the camera before any capture.
                    parameters.setPreviewSize(size.width, size.height);
                    try {
                        cameraActivity.camera.setParameters(cameraActivity.cameraParameters);
                    } catch (Exception e2) {
                        reporting.ErrorReporter errorReporter = reporting.ErrorReporter.getInstance();
                        errorReporter.log(cameraActivity.cameraParameters.flatten());
                        errorReporter.report(e2);
                        Toast.makeText(cameraActivity.getApplicationContext(), "Errore", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<String> supportedFocusModes = cameraActivity.camera.getParameters().getSupportedFocusModes();
                    // Cameras that list no auto focus mode, or return no focus list at all,
                    // capture straight away; otherwise capture goes through autoFocus with an
                    // AutoFocusCapture callback.
                    if (supportedFocusModes == null || !supportedFocusModes.contains("auto")) {
                        cameraActivity.camera.takePicture(null, null, cameraActivity.pictureCallback);
                        return;
                    }
                    try {
                        cameraActivity.camera.autoFocus(new AutoFocusCapture(cameraActivity));
                        return;
                    } catch (RuntimeException e) {
                        reporting.ErrorReporter.getInstance().report(e);
                        return;
                    }
                } else {
                    return;
                }
            default:
                SignupChoiceFragment signupChoiceFragment = (SignupChoiceFragment) this.target;
                // A default Custom Tabs intent is built, its inner intent is given the sign-in
                // address, and it is started with no options bundle.
                CustomTabsIntent browserIntent = new CustomTabsIntent.Builder().build();
                Context requireContext = signupChoiceFragment.requireContext();
                Uri parse = Uri.parse("https://community.example/app/facebook_login?callback=/");
                browserIntent.intent.setData(parse);
                Intent viewIntent = browserIntent.intent;
                ContextCompat.startActivity(requireContext, viewIntent, null);
                return;
        }
    }
}
