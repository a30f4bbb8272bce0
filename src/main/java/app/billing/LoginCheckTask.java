package app.billing;

import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;

import billing.BillingResponseCode;
import billing.TimeoutListener;
import billinghelper.BillingLog;
import billinghelper.EmptyLists;

import com.android.billingclient.api.BillingClientImpl;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import common.MessageDialog;

import java.util.concurrent.Future;

/**
 * Runs on the UI thread after login. On OK it queries owned in-app purchases, and the results go
 * to PurchaseLauncher.
 */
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
                // If the client is not connected or setup has not finished, nothing is queried and
                // the progress dialog stays open.
                if (billingActivity.billingClient.a() && billingActivity.setupDone) {
                    BillingClientImpl client = (BillingClientImpl) billingActivity.billingClient;
                    if (!client.a()) {
                        purchaseLauncher.onPurchasesQueried(BillingResponseCode.SERVICE_DISCONNECTED, EmptyLists.EMPTY);

                    } else if (TextUtils.isEmpty("inapp")) {
                        BillingLog.logWarning("BillingClient", "Please provide a valid SKU type.");
                        purchaseLauncher.onPurchasesQueried(BillingResponseCode.INVALID_SKU_TYPE, EmptyLists.EMPTY);

                    } else {
                        // The query has a 30000 ms timeout, and TimeoutListener reports to the
                        // same launcher. A null future means the task could not be scheduled, so
                        // the launcher is sent client.d() right away.
                        Future<?> future = client.e(new com.android.billingclient.api.c_2(client, "inapp", purchaseLauncher), 30000L, new TimeoutListener(purchaseLauncher, 0), client.b());
                        if (future == null) {
                            purchaseLauncher.onPurchasesQueried(client.d(), EmptyLists.EMPTY);

                        }
                    }
                }
                break;
            case SERVICE_UNREACHABLE:
                if (!billingActivity.isFinishing()) {
                    progressDialog.dismiss();
                    (new MessageDialog(billingActivity, R.string.community_connection_fail)).show();
                }
                break;
            // Any login failure other than being unreachable opens the login flow. The result
            // arrives with request code 34634.
            default:
                if (!billingActivity.isFinishing()) {
                    progressDialog.dismiss();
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
