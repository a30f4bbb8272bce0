/*
 * Starts buying one catalog product. When billing is ready and the device is online, it shows a
 * progress dialog and logs in to the user session. It prepares a PurchaseLauncher for the
 * product's SKU, which LoginCheckTask uses once login succeeds.
 */
package app.billing;

import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.Locale;

import common.ConnectivityChecker;
import app.catalog.Product;
import com.evmerex.tabaccomapp.community.UserSession;

public final class StartPurchaseTask implements Runnable {
    public final BillingActivity billingActivity;
    public final Product request;

    @Override
    public final void run() {
        BillingActivity billingActivity = this.billingActivity;
        Product request = this.request;

        // If either check fails, the task returns with no dialog and no message.
        if (billingActivity.billingClient.isReady() && ConnectivityChecker.isOnline(billingActivity)) {
            // The SKU is the product code lower-cased with Italian locale rules, e.g. "RQ001A"
            // becomes "rq001a".
            String sku = request.code.toLowerCase(Locale.ITALY);
            ArrayList skuList = new ArrayList(1);
            skuList.add(sku);

            skuList = new ArrayList(skuList);

            // This dialog stays up through login and is closed by LoginCheckTask or by
            // PurchaseLauncher.onPurchasesQueried.
            ProgressDialog progressDialog = new ProgressDialog(billingActivity);
            progressDialog.show();
            // The activity is passed twice: as the owner of the cache and client, and as the
            // Activity that launches the billing flow.
            PurchaseLauncher purchaseLauncher = new PurchaseLauncher(billingActivity, progressDialog, sku, billingActivity, request);
            // Login uses the stored session credentials, and its result reaches
            // OperationResultListener, which moves it to the UI thread.
            UserSession.login(billingActivity.getApplicationContext(),
                    UserSession.getLoginId(), UserSession.password, UserSession.fallbackName,
                    new OperationResultListener(billingActivity, purchaseLauncher, progressDialog));
        }
    }

    public StartPurchaseTask(BillingActivity billingActivity, Product request) {
        this.billingActivity = billingActivity;
        this.request = request;
    }
}
