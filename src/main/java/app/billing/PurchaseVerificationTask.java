/*
 * Acts on the community server's verdict for a completed Play purchase, and runs as a task,
 * typically on the UI thread. OK finishes the purchase through the activity. A communication error
 * shows a connection message. Any other result shows a not-verified message. Dialogs are skipped
 * once the activity is finishing.
 */
package app.billing;

import com.android.billingclient.api.Purchase;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation;

import app.catalog.Product;
import common.MessageDialog;

public final class PurchaseVerificationTask implements Runnable {
    public final BillingActivity billingActivity;
    public final TabaccoCommunityOperation.CommunityResultCode operationResult;
    public final Product request;
    public final Purchase purchase;

    @Override
    public final void run() {
        BillingActivity billingActivity = this.billingActivity;
        TabaccoCommunityOperation.CommunityResultCode operationResult = this.operationResult;
        Product request = this.request;
        Purchase purchase = this.purchase;

        // The returned name is discarded; with a null result this line throws NullPointerException
        // before the switch would.
        operationResult.name();
        switch (operationResult) {
            case OK:
                // Only a verified result reaches completePurchase, which gets both the catalog
                // product and the Play purchase.
                billingActivity.completePurchase(request, purchase);
                break;
            case COMMUNICATION_ERROR:
                // The purchase is not completed on this path; only the message is shown.
                if (!billingActivity.isFinishing()) {
                    (new MessageDialog(billingActivity, R.string.community_connection_fail)).show();
                }

                break;
            // Any result other than OK or COMMUNICATION_ERROR shows the result code name as part
            // of the error text.
            default:
                if (!billingActivity.isFinishing()) {
                    (new MessageDialog(billingActivity, R.string.product_purchase_not_verified, operationResult.name())).show();
                }

                break;
        }

    }

    public PurchaseVerificationTask(BillingActivity billingActivity, TabaccoCommunityOperation.CommunityResultCode operationResult, Product request, Purchase purchase) {
        this.billingActivity = billingActivity;
        this.operationResult = operationResult;
        this.request = request;
        this.purchase = purchase;
    }
}
