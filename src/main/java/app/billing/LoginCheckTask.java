/*
 * Acts on the outcome of the user-session login that precedes a purchase, and runs on the UI
 * thread. On OK it queries owned in-app purchases and hands them to the PurchaseLauncher, which
 * dismisses the progress dialog itself. On a communication error it dismisses the dialog and shows
 * a connection message. On any other result it dismisses the dialog and opens the login flow for a
 * result.
 */
package app.billing;

import android.app.ProgressDialog;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import common.MessageDialog;

public final class LoginCheckTask implements Runnable {
    public final BillingActivity billingActivity;
    public final TabaccoCommunityOperation.CommunityResultCode operationResult;
    public final PurchaseLauncher purchaseLauncher;
    public final ProgressDialog progressDialog;

    @Override
    public final void run() {
        BillingActivity billingActivity = this.billingActivity;
        TabaccoCommunityOperation.CommunityResultCode operationResult = this.operationResult;
        PurchaseLauncher purchaseLauncher = this.purchaseLauncher;
        ProgressDialog progressDialog = this.progressDialog;

        switch (operationResult) {
            case OK:
                // The purchase query is issued only when the client is ready and the activity's
                // setup is done.
                if (billingActivity.billingClient.isReady() && billingActivity.setupDone) {
                    // In this branch the dialog is not dismissed here; onPurchasesQueried does
                    // that when the query returns.
                    billingActivity.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchaseLauncher::onPurchasesQueried);
                }
                break;
            case COMMUNICATION_ERROR:
                // Dialogs are neither dismissed nor shown once the activity is finishing, so
                // nothing touches a window that is going away.
                if (!billingActivity.isFinishing()) {
                    progressDialog.dismiss();
                    (new MessageDialog(billingActivity, R.string.community_connection_fail)).show();
                }
                break;
            default:
                if (!billingActivity.isFinishing()) {
                    progressDialog.dismiss();
                    // The login screen's result comes back to the activity's result handler under
                    // request code 34634.
                    billingActivity.startActivityForResult(new Intent(billingActivity, LoginFlowActivity.class), 34634);
                }
        }
    }

    public LoginCheckTask(BillingActivity billingActivity, TabaccoCommunityOperation.CommunityResultCode operationResult, PurchaseLauncher purchaseLauncher, ProgressDialog progressDialog) {
        this.billingActivity = billingActivity;
        this.operationResult = operationResult;
        this.purchaseLauncher = purchaseLauncher;
        this.progressDialog = progressDialog;
    }
}
