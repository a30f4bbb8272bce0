/*
 * Receives the login outcome and posts a LoginCheckTask to the activity's UI thread. That task
 * dismisses or shows dialogs and calls the billing client.
 */
package app.billing;

import android.app.ProgressDialog;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.community.UserSession;

public final class OperationResultListener implements UserSession.LoginCallback {
    public final BillingActivity billingActivity;
    public final PurchaseLauncher purchaseLauncher;
    public final ProgressDialog progressDialog;

    @Override
    public final void onResult(TabaccoCommunityOperation.CommunityResultCode opResult) {
        // runOnUiThread runs the task at once when called on the UI thread; otherwise it queues
        // the task there.
        this.billingActivity.runOnUiThread((Runnable) (new LoginCheckTask(this.billingActivity, opResult, this.purchaseLauncher, this.progressDialog)));
    }

    public OperationResultListener(BillingActivity billingActivity, PurchaseLauncher purchaseLauncher, ProgressDialog progressDialog) {
        this.billingActivity = billingActivity;
        this.purchaseLauncher = purchaseLauncher;
        this.progressDialog = progressDialog;
    }
}
