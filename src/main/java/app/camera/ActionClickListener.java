/*
 * Routes clicks from three different screens through one listener class, choosing the action by
 * the mode given at construction. Mode 0 toggles the camera activity's capture mode and mode 1
 * submits a password reset. Any other mode opens the registration web page from the signup choice
 * screen, but only when the device is online. The target is cast to the type its mode expects, so
 * a mismatched pair fails with a ClassCastException on the first click.
 */
package app.camera;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.login.ForgotPasswordFragment;
import app.login.RegistrationWebFragment;
import app.login.SignupChoiceFragment;

import common.ConnectivityChecker;

import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.camera.CameraActivity;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; it must agree with the runtime type of target.
     */
    public final int mode;
    public final Object target;

    public ActionClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                ((CameraActivity) target).toggleCaptureMode();
                break;
            case 1:
                ((ForgotPasswordFragment) target).submitReset();
                break;
            default:
                // Every mode other than 0 and 1 lands here.
                LoginFlowActivity activity = ((SignupChoiceFragment) target).activity;

                // When offline the click does nothing.
                if (ConnectivityChecker.isOnline(activity)) {
                    // Stored on the activity so it knows which fragment is current.
                    activity.currentFragment = new RegistrationWebFragment();
                    Bundle instance = new Bundle();
                    instance.putBoolean("facebook", false);
                    activity.currentFragment.setArguments(instance);
                    FragmentManager fragmentManager = activity.fragmentManager;
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.frameLayoutLoginContainer, activity.currentFragment);
                    // Adding to the back stack lets Back return to the signup choice screen.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
        }
    }
}
