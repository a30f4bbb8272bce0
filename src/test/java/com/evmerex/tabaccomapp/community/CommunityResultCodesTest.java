package com.evmerex.tabaccomapp.community;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Parcel;

import com.evmerex.tabaccomapp.R;

import com.evmerex.tabaccomapp.community.TabaccoCommunityOperation.CommunityResultCode;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.ui.TrackShareFragment;
import app.ui.UploadCallback;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class CommunityResultCodesTest extends CommunityTestBase {

    /**
     * Waits at most 10 s for the callback, so an operation that never calls back fails with a
     * timeout.
     */
    private CommunityResultCode run(int operation, Object payload) throws Exception {
        CompletableFuture<CommunityResultCode> result = new CompletableFuture<>();
        new TabaccoCommunityOperation(operation, payload, (code, data) -> result.complete(code), app).execute();
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Fields are written in the order the PurchaseRecord constructor reads them: a long, a float,
     * then two strings. setDataPosition(0) rewinds the parcel for reading.
     */
    private static PurchaseRecord purchase() {
        Parcel parcel = Parcel.obtain();
        parcel.writeLong(System.currentTimeMillis());
        parcel.writeFloat(4.99f);
        parcel.writeString("GPA.1234-5678");
        parcel.writeString("RQE02G");
        parcel.setDataPosition(0);
        return new PurchaseRecord(parcel);
    }

    // An account not activated yet is told apart from wrong credentials, and stays logged out.
    @Test
    public void notActivatedAccount() throws Exception {
        File accounts = new File(serverData(), "accounts.properties");
        // The server's data is shared across the run, so the account is appended only once.
        if (!new String(Files.readAllBytes(accounts.toPath()), UTF_8).contains("dormant."))
            Files.write(accounts.toPath(), "\ndormant.password=snow\ndormant.active=false\n".getBytes(UTF_8), StandardOpenOption.APPEND);
        CompletableFuture<CommunityResultCode> result = new CompletableFuture<>();
        UserSession.login(app, "dormant", "snow", null, result::complete);
        assertEquals(CommunityResultCode.NOT_ACTIVATED, result.get(10, TimeUnit.SECONDS));
        assertFalse(UserSession.loggedIn);
    }

    // Saving a purchase with bad credentials is a user authentication failure, known by the server's text.
    @Test
    public void purchaseWithBadCredentials() throws Exception {
        File saved = new File(serverData(), "received/hiker/purchases");
        // list() is null before the user's first saved purchase.
        int before = saved.list() == null ? 0 : saved.list().length;
        UserSession.username = "hiker";
        UserSession.password = "wrong";
        assertEquals(CommunityResultCode.USER_AUTHENTICATION_FAILED, run(TabaccoCommunityOperation.OPERATION_SAVE_PURCHASE_DATA, purchase()));
        // A refused save leaves the server's purchase count unchanged.
        assertEquals(before, saved.list() == null ? 0 : saved.list().length);
    }

    // A purchase the server already has counts as saved.
    @Test
    public void alreadyPurchasedCountsAsOk() throws Exception {
        // success false with code 11 still maps to OK.
        serve(200, "{\"success\":false,\"code\":11,\"error\":\"Acquisto gia' registrato.\"}");
        loginAsHiker();
        assertEquals(CommunityResultCode.OK, run(TabaccoCommunityOperation.OPERATION_SAVE_PURCHASE_DATA, purchase()));
    }

    // Server code 21 (past the ordered codes) is the mail that could not be sent.
    @Test
    public void mailNotSent() throws Exception {
        serve(200, "{\"success\":false,\"code\":21}");
        assertEquals(CommunityResultCode.CANT_SEND_EMAIL, run(TabaccoCommunityOperation.OPERATION_RESET_PASSWORD, "hiker@example.org"));
    }

    // A server code the app does not know (not 21 or 22, past the ordered codes) is an unhandled error, not a lost answer.
    @Test
    public void unknownCodeIsUnhandled() throws Exception {
        serve(200, "{\"success\":false,\"code\":30}");
        assertEquals(CommunityResultCode.UNHANDLED_EXCEPTION, run(TabaccoCommunityOperation.OPERATION_RESET_PASSWORD, "hiker@example.org"));
    }

    // An upload that ends once its track screen's fragment is gone still closes the progress dialog and shows the result.
    @Test
    public void uploadResultAfterTheFragmentIsGone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fragment that was never attached stands for one that is gone.
        ProgressDialog progress = ProgressDialog.show(activity, null, null, true);
        new UploadCallback(new TrackShareFragment(), progress, activity).onResult(CommunityResultCode.OK, null);
        assertEquals(app.getString(R.string.upload_success), awaitMessage());
        assertFalse(progress.isShowing());
    }

    // An answer that is not 2xx is a communication error.
    @Test
    public void errorStatusIsCommunicationError() throws Exception {
        // The status alone decides: a body claiming success is ignored under 503.
        serve(503, "{\"success\":true,\"code\":0}");
        assertEquals(CommunityResultCode.COMMUNICATION_ERROR, run(TabaccoCommunityOperation.OPERATION_RESET_PASSWORD, "hiker@example.org"));
    }

    // An answer that is not JSON is a communication error, and the login is not taken.
    @Test
    public void nonJsonIsCommunicationError() throws Exception {
        serve(200, "<html>Maintenance</html>");
        CompletableFuture<CommunityResultCode> result = new CompletableFuture<>();
        UserSession.login(app, "hiker", "alps2024", null, result::complete);
        assertEquals(CommunityResultCode.COMMUNICATION_ERROR, result.get(10, TimeUnit.SECONDS));
        assertFalse(UserSession.loggedIn);
    }
}
