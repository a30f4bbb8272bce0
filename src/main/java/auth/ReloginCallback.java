package auth;

import android.content.Context;
import android.content.Intent;

import com.evmerex.tabaccomapp.SplashActivity;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

/**
 * Receives the result of the login SplashActivity runs again for the stored user. Without a
 * connection the stored user is kept; any other failure sends the user back to the login flow,
 * whose result the splash screen handles (request 23786).
 */
public final class ReloginCallback implements UserSession.LoginCallback {
    public final Context context;
    public final SplashActivity activity;

    public ReloginCallback(Context context, SplashActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public void onResult(TabaccoCommunityOperation.CommunityResultCode result) {
        // OK and COMMUNICATION_ERROR both keep the current session, so nothing is shown for them.
        switch (result) {
            case OK:
            case COMMUNICATION_ERROR:
                return;
            default:
                // Started on the UI thread, whatever thread delivers the result.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing is started once the splash screen is finishing.
                        if (!activity.isFinishing()) {
                            activity.loginPending = true;
                            activity.startActivityForResult(new Intent(context, LoginFlowActivity.class), 23786);
                        }
                    }
                });
        }
    }
}
