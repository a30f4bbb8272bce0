/*
 * Drives ProductInfoActivity's purchase callback with hand-built Purchase objects and checks that
 * each refused or pending delivery shows exactly one new dialog and grants nothing. Each test must
 * call open() first. It logs the user in, records how many purchases the account already has
 * saved, and waits until billing set-up has finished, so later callbacks reach a ready activity.
 * deliver() builds the purchase JSON, feeds it to the callback, drains the main looper and returns
 * the latest alert's message. assertNotGranted() then compares the product flag and the saved
 * count against the baseline taken in open().
 */
package app.billing;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.catalog.CatalogTestBase;
import com.evmerex.tabaccomapp.catalog.ProductInfoActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseVerificationTest extends CatalogTestBase {

    private ProductInfoActivity info;
    /**
     * Number of purchases saved for the account before any delivery; assertNotGranted requires it
     * to be unchanged at the end.
     */
    private int saved;

    private ProductInfoActivity open() throws Exception {
        awaitCatalog();
        logIn("hiker", "alps2024");
        // The baseline is read after login and before the activity exists, so any purchase saved
        // during set-up or a delivery shows up as a difference.
        saved = purchasesSaved("hiker");
        Intent intent = new Intent(app, ProductInfoActivity.class).putExtra("product code", "RQE02G");
        info = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
        // Callbacks sent before set-up completes would race the billing connection, so the test
        // blocks until the activity reports it is done.
        waitFor("billing set-up", () -> info.setupDone);
        return info;
    }

    /**
     * Every field except the payload and the purchase state is fixed, so successive calls differ
     * only in what the verifier checks.
     */
    private String deliver(int code, String payload, int state) throws Exception {
        JSONObject json = new JSONObject().put("productId", "rqe02g").put("orderId", "GPA.1").put("purchaseToken", "token-1")
                .put("purchaseState", state).put("acknowledged", false).put("developerPayload", payload);
        Purchase purchase = new Purchase(json.toString(), "bm90IGEgc2lnbmF0dXJl");
        // Counting shown dialogs before and after makes each delivery produce exactly one dialog;
        // none or two fails here rather than in the message comparison.
        int shown = ShadowDialog.getShownDialogs().size();
        info.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), Collections.singletonList(purchase));
        // The dialog is posted to the main looper, so the looper is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void assertNotGranted() throws Exception {
        // Both the in-memory flag and the stored count must stay as they were; a grant that
        // reached only one of them still fails.
        assertFalse(info.productCatalog.products.findByCode("RQE02G").purchased);
        assertEquals(saved, purchasesSaved("hiker"));
    }

    /** A purchase whose signature does not verify, or whose payload names another sheet, user or device, is not accepted. */
    @Test
    public void badSignatureOrPayloadNotAccepted() throws Exception {
        open();
        // All three deliveries expect the same refusal text, so the test shows only that none was
        // accepted, not which check rejected each one.
        String refused = app.getString(R.string.product_purchase_not_verified, "rqe02g-NV");
        // The payload uses space-separated key:value pairs with this device's id and the logged-in
        // user; used unchanged, its refusal rests on the fixed signature string.
        String payload = "productcode:RQE02G v:1 android_id:" + PurchaseVerifier.androidId + " tabaccouser:hiker";
        assertEquals(refused, deliver(BillingClient.BillingResponseCode.OK, payload, 0));
        // Only the user differs here: walker instead of the logged-in hiker.
        assertEquals(refused, deliver(BillingClient.BillingResponseCode.OK, payload.replace("hiker", "walker"), 0));
        // ITEM_ALREADY_OWNED with a payload naming another sheet must also be refused, not taken
        // as proof of an earlier purchase.
        assertEquals(refused, deliver(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, payload.replace("RQE02G", "RQE13G"), 0));
        assertNotGranted();
    }

    /** A pending payment is not a purchase: the user is told and nothing is granted. */
    @Test
    public void pendingPurchaseNotAccepted() throws Exception {
        open();
        String payload = "productcode:RQE02G v:1 android_id:" + PurchaseVerifier.androidId + " tabaccouser:hiker";
        // Purchase state 4 is the pending case; the expected message is the pending text formatted
        // with 0.
        assertEquals(app.getString(R.string.transaction_pending, 0), deliver(BillingClient.BillingResponseCode.OK, payload, 4));
        assertNotGranted();
    }
}
