/*
 * Sends one request to the community web service and turns its JSON reply into a result code for a
 * callback. A caller builds an instance with an operation tag, a payload and a callback, then
 * calls start() or execute(). That call fills the JSON body for the operation and either posts it
 * at once when directPost is set, or first sends a form login whose handler is given this
 * instance. post() sends the body through the shared client from getClient(), decodes the reply
 * with Moshi into TabaccoResponse, and maps its numeric error code to a CommunityResultCode before
 * calling back. The OkHttp client, its persistent cookie jar and directPost are static and shared
 * by all instances, while result, json and call belong to each instance.
 */
package com.evmerex.tabaccomapp.community;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.ToJson;

import network.RetryInterceptor;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reporting.ErrorReporter;

/**
 * Each instance describes a single request; its json body is built up in place by execute(), so
 * one instance is meant to be run once.
 */
public class TabaccoCommunityOperation {

    /**
     * The second argument depends on the operation: the UserInfo for an authenticated login, the
     * list of product IDs for purchases info, the server's error text for an inactive safety
     * service, and null otherwise.
     */
    public interface OperationCallback {
        void onResult(CommunityResultCode result, Object responseJSON);
    }

    /**
     * Operation tags; the constructor picks the endpoint URL from them and execute() and
     * onResponse switch on them to build the body and read the reply.
     */
    final static int OPERATION_LOGIN = 1;
    public final static int OPERATION_RIDE_UPLOAD = 2;
    final static int OPERATION_SAFETY_TRACK = 3;
    final static int OPERATION_REQUEST_PURCHASES_INFO = 4;
    final static int OPERATION_SAVE_PURCHASE_DATA = 5;
    public final static int OPERATION_RESET_PASSWORD = 6;
    public final Context context;
    public final int type;

    /**
     * Media type of every body sent by post().
     */
    public static final MediaType JSON = MediaType.get("application/json");

    /**
     * Shared by every operation once getClient() has created it.
     */
    public static OkHttpClient client;
    /**
     * Static switch for all operations: true posts straight to the endpoint, false first runs the
     * form login in execute().
     */
    public static boolean directPost = false;
    /**
     * Per-instance Moshi that carries the ordinal adapter, so TabaccoResponse.code is read from a
     * plain number.
     */
    public final Moshi moshi;

    /**
     * Codes the server returns as numbers, decoded by position through getErrorCode(). VALUES
     * caches values(), which builds a new array on each call.
     */
    public enum CommunityErrorCode {
        OK,
        ERROR_ADMIN_AUTHENTICATION,
        ERROR_USER_AUTHENTICATION,
        ERROR_INVALID_JSON,
        ERROR_EMPTY_TRACK,
        ERROR_TRACK_OUTSIDE_RANGE,
        ERROR_SAVING_TRACK,
        ERROR_INCOMPLETE_PURCHASE_DATA,
        ERROR_INVALID_GPX,
        ERROR_INACTIVE_SAFETY_SERVICE,
        ERROR_UNHANDLED_EXCEPTION,
        ERROR_ALREADY_PURCHASED,
        ERROR_NOT_ACTIVATED,
        ERROR_CANT_SEND_MAIL,
        ERROR_MAIL_DOESNT_EXIST,
        UNRESOLVED;
        public static final CommunityErrorCode[] VALUES = values();
    }

    /**
     * Outcome handed to the callback, mapped from CommunityErrorCode in onResponse, plus
     * COMMUNICATION_ERROR for transport failures, non-2xx replies and unreadable bodies.
     */
    public enum CommunityResultCode {
        OK,
        COMMUNICATION_ERROR,
        ADMIN_AUTHENTICATION_FAILED,
        USER_AUTHENTICATION_FAILED,
        INVALID_JSON,
        EMPTY_TRACK,
        TRACK_OUTSIDE_RANGE,
        SAVE_TRACK_FAILED,
        INCOMPLETE_PURCHASE_DATA,
        INVALID_GPX,
        INACTIVE_SAFETY_SERVICE,
        UNHANDLED_EXCEPTION,
        RESTORE_ERROR,
        CANT_SEND_EMAIL,
        MAIL_DOESNT_EXIST,
        NOT_ACTIVATED
    }

    /**
     * Starts as OK in the constructor; onResponse only overwrites it on error paths, so OK reaches
     * the callback when no case matched.
     */
    public CommunityResultCode result;
    public final Object payload;
    public final OperationCallback callback;
    public final String url;
    public final JSONObject json;
    /**
     * The in-flight call, set when a request is enqueued and reset to null once the callback has
     * run.
     */
    public Call call;

    /**
     * Registered with Moshi so the enum is written as its ordinal and read back through
     * getErrorCode(), which also handles the out-of-range codes 21 and 22.
     */
    public static class TCommunityOperationErrorCodeAdapter {
        @ToJson public int toJson(CommunityErrorCode u) {
            return u.ordinal();
        }
        @FromJson public CommunityErrorCode fromJson(int i) {
            return getErrorCode(i);
        }
    }

    public static class OperationException extends RuntimeException {
        public OperationException(String message) {
            super(message);
        }
    }

    @Keep
    public static class UserInfo {
        public String username;
        public String email;
        public String nome;
        public String cognome;

        @Override
        public String toString() {
            return "UserInfo{" +
                    "username='" + username + '\'' +
                    ", email='" + email + '\'' +
                    ", nome='" + nome + '\'' +
                    ", cognome='" + cognome + '\'' +
                    '}';
        }
    }

    /**
     * The empty default remains when the reply has no "android" key; an explicit JSON null
     * replaces it with null.
     */
    @Keep
    public static class PurchasesInfo {
        public List<String> android = Collections.emptyList();

        @Override
        public String toString() {
            return "PurchasesInfo{" +
                    "android=" + android +
                    '}';
        }
    }

    /**
     * Any field absent from the reply keeps its default here, so a reply without "code" decodes as
     * OK and one without "success" counts as a failure.
     */
    @Keep
    public static class TabaccoResponse {
        public UserInfo user;
        public CommunityErrorCode code = CommunityErrorCode.OK;
        public boolean authenticated = false;
        public boolean success = false;
        public String error;
        public PurchasesInfo acquisti_dispositivo;

        @Override
        public String toString() {
            return "TabaccoResponse{" +
                    "user=" + user +
                    ", code=" + code +
                    ", authenticated=" + authenticated +
                    ", success=" + success +
                    ", error='" + error + '\'' +
                    ", acquisti_dispositivo=" + acquisti_dispositivo +
                    '}';
        }
    }

    /**
     * A boxed value lets a missing number resolve to UNRESOLVED. For example, 3 returns VALUES[3],
     * ERROR_INVALID_JSON, and 22 returns ERROR_MAIL_DOESNT_EXIST.
     */
    @NonNull
    private static CommunityErrorCode getErrorCode(Integer i) {
        if (i == null)
            return CommunityErrorCode.UNRESOLVED;
        switch (i) {
            case 21:
                return CommunityErrorCode.ERROR_CANT_SEND_MAIL;
            case 22:
                return CommunityErrorCode.ERROR_MAIL_DOESNT_EXIST;
            default:
                // Ordinals 0..15 map straight into VALUES by position, so reordering or inserting
                // constants in CommunityErrorCode shifts every decoded code. Codes 21 and 22 are
                // mapped by hand because they sit past the end of the array; any other value of 16
                // or more, or a negative one, is UNRESOLVED.
                return i >= 0 && i < CommunityErrorCode.VALUES.length ? CommunityErrorCode.VALUES[i] : CommunityErrorCode.UNRESOLVED;
        }
    }

    /**
     * Synchronized so that concurrent first calls build one client only.
     */
    public static synchronized OkHttpClient getClient(@NonNull Context context) {
        // Lazily built once and shared process-wide (the catalog load and a login arrive together
        // at start; one client keeps the login's session cookie). The cookie jar is tied to the
        // first Context passed in.
        if (client == null) {
            RetryInterceptor retryInterceptor = new RetryInterceptor();
            retryInterceptor.setMaxRetries(1);
            // Cookies are kept in shared preferences as well as in memory, so they outlive the
            // process.
            PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The call timeout spans the whole call, retries included; post() raises it to 150
            // seconds for ride uploads only.
            builder.callTimeout(30, TimeUnit.SECONDS);
            builder.retryOnConnectionFailure(true);
            builder.interceptors().add(retryInterceptor);
            builder.cookieJar(cookieJar);
            ServerRedirect.install(builder);
            // This block runs only below API 22; newer devices use OkHttp's default socket factory
            // and connection specs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) { // force TLS 1.2 on older Android versions
                try {
                    // Update the security provider through Google Play services
                    ProviderInstaller.installIfNeeded(context);
                    // A null KeyStore gives the system's default trust store. OkHttp's
                    // sslSocketFactory needs the matching X509TrustManager, hence the check for
                    // exactly one.
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init((KeyStore) null);
                    TrustManager[] trustManagers = tmf.getTrustManagers();
                    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                        throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                    }

                    X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                    SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                    sslContext.init(null, new TrustManager[] { trustManager }, null);
                    SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                    builder.sslSocketFactory(new TlsSocketFactory(sslSocketFactory), trustManager);

                    // Connection specs are tried in order: TLS 1.2 only, then the broader
                    // compatible set; CLEARTEXT allows plain http URLs.
                    ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build();

                    List<ConnectionSpec> specs = new ArrayList<>();
                    specs.add(cs);
                    specs.add(ConnectionSpec.COMPATIBLE_TLS);
                    specs.add(ConnectionSpec.CLEARTEXT);
                    builder.connectionSpecs(specs);
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException
                        | KeyManagementException | NoSuchAlgorithmException | RuntimeException | KeyStoreException e) {
                    // A failure here is reported, not rethrown, so the client is still built at
                    // the end with whatever settings were applied before the exception.
                    Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", e);
                    ErrorReporter.getInstance().report(e);
                }
            }
            client = builder.build();
        }
        return client;
    }

    /**
     * The callback must not be null, since every outcome calls it directly. appContext is also
     * used for the shared client and its cookie store if this is the first request.
     */
    public TabaccoCommunityOperation(
            final int operationTag,
            final Object data,
            OperationCallback callback,
            final Context appContext) {
        Moshi.Builder builder = new Moshi.Builder();
        builder.add(new TCommunityOperationErrorCodeAdapter());
        this.moshi = builder.build();
        type = operationTag;
        context = appContext;
        result = CommunityResultCode.OK;
        payload = data;
        json = new JSONObject();
        this.callback = callback;
        // 0 is not a valid operation
        if (operationTag == 0)
            throw new NullPointerException();
        switch (operationTag) {
            case OPERATION_LOGIN:
                url = "https://api.example/app/utente";
                break;
            case OPERATION_RIDE_UPLOAD:
                url = "https://api.example/app/carica_percorso";
                break;
            case OPERATION_SAFETY_TRACK:
                url =  "https://api.example/app/servizio_sicurezza";
                break;
            case OPERATION_REQUEST_PURCHASES_INFO:
                url = "https://api.example/app/mappe/acquisti";
                break;
            case OPERATION_SAVE_PURCHASE_DATA:
                url = "https://api.example/app/mappe/acquisti/salva";
                break;
            case OPERATION_RESET_PASSWORD:
                url = "https://api.example/app/password_dimenticata";
                break;
            default:
                url = "";
        }
    }

    /**
     * Put the user credentials into the request json
     */
    public final void putUser() {
        // Nests the credentials under "user", unlike login and purchases info, which put them at
        // the top level. facebook_id is added only when the fallback name is longer than one
        // character.
        JSONObject jo = new JSONObject();
        try {
            if (UserSession.fallbackName.length() > 1)
                jo.put("facebook_id", UserSession.fallbackName);
            jo.put("username", UserSession.username);
            jo.put("password", UserSession.password);
            json.put("user", jo);
        } catch (JSONException e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    /**
     * Same as execute(), under the name most callers use.
     */
    public void start() {
        execute();
    }

    /**
     * Fills json for the operation's type, then sends it. A JSONException while filling is
     * reported and the request still goes out with whatever fields were added before it.
     */
    public void execute() {
        switch (type) {
            // The payload must be a JSONObject holding "gpx_track" and "photos" arrays; post() may
            // drop "photos" if the body is too large.
            case OPERATION_RIDE_UPLOAD:
                try {
                    putUser();
                    JSONObject jsonObject = (JSONObject)payload;
                    json.put("gpx_track", jsonObject.getJSONArray("gpx_track"));
                    json.put("photos", jsonObject.getJSONArray("photos"));
                } catch (JSONException e) {
                    ErrorReporter.getInstance().report(e);
                }
                break;
            case OPERATION_SAFETY_TRACK:
                try {
                    putUser();
                    // The payload is stored as-is under "gpx".
                    json.put("gpx", payload);
                } catch (JSONException e) {
                    ErrorReporter.getInstance().report(e);
                }
                break;
            case OPERATION_LOGIN:
            case OPERATION_REQUEST_PURCHASES_INFO:
                try {
                    // Credentials go at the top level here; facebook_id is added whenever the
                    // fallback name is non-empty.
                    if (!UserSession.fallbackName.isEmpty())
                        json.put("facebook_id", UserSession.fallbackName);
                    json.put("username", UserSession.username);
                    json.put("password", UserSession.password);
                } catch (JSONException e) {
                    ErrorReporter.getInstance().report(e);
                }
                break;
            case OPERATION_RESET_PASSWORD:
                try {
                    // The payload is sent as the address under "email".
                    json.put("email", payload);
                } catch (JSONException e) {
                    ErrorReporter.getInstance().report(e);
                }
                break;
            // The payload must be a PurchaseRecord; its developerPayload is sent as the only
            // element of the "mappe" array.
            case OPERATION_SAVE_PURCHASE_DATA:
                JSONArray ja = new JSONArray();
                PurchaseRecord pr = (PurchaseRecord)payload;
                try {
                    putUser();
                    json.put("totale", pr.price);
                    json.put("numero ricevuta", pr.orderId);
                    String date;
                    // The shared formatter is locked so that concurrent operations don't format
                    // through it at the same time.
                    synchronized (PurchaseRecord.DATE_FORMAT) {
                        date = PurchaseRecord.DATE_FORMAT.format(pr.purchaseDate);
                    }
                    json.put("data", date);
                    ja.put(pr.developerPayload);
                    json.put("mappe", ja);
                    json.put("dispositivo","android");
                } catch (JSONException e) {
                    ErrorReporter.getInstance().report(e);
                }
                break;
        }
        if (directPost)
            post();
        else {
            // Sends a form login with the fixed values below; the cookies it sets are kept by the
            // client's cookie jar, and the handler is given this operation.
            final String user = "user@api.example";
            final String pass = "PASSWORD_PLACEHOLDER";
            FormBody formBody = new FormBody.Builder()
                    .add("username", user)
                    .add("password", pass)
                    .build();
            Request.Builder builder = new Request.Builder();
            builder.url("https://api.example/login");
            builder.method("POST", formBody);
            Request request = builder.build();
            call = getClient(context).newCall(request);
            call.enqueue(new LoginResponseHandler(this));
        }
    }

    /**
     * Do the POST operation
     */
    public final void post() {
        // Builds the body from json, picks a client, and enqueues the call; the result reaches the
        // callback from OkHttp's background thread.
        ErrorReporter reporter = ErrorReporter.getInstance();
        RequestBody body = null;
        try {
            // If serializing runs out of memory, the photo count is logged, "photos" is dropped
            // and the body is built once more; a second OutOfMemoryError is not caught.
            try {
                body = RequestBody.create(JSON, json.toString());
            } catch (OutOfMemoryError oom) {
                reporter.log("T_COMMUNITY_PHOTOS: " + ((JSONObject)payload).getJSONArray("photos").length());
                reporter.report(oom);
                json.remove("photos");
                body = RequestBody.create(JSON, json.toString());
            }
        } catch (JSONException e) {
            reporter.report(e);
        }
        OkHttpClient thisClient = getClient(context);
        if (type == OPERATION_RIDE_UPLOAD) {
            // longer timeout
            OkHttpClient.Builder builder = thisClient.newBuilder();
            builder.readTimeout(150, TimeUnit.SECONDS);
            builder.callTimeout(150, TimeUnit.SECONDS);
            thisClient = builder.build();
        }
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.method("POST", body);
        Request request = builder.build();
        call = thisClient.newCall(request);
        Callback contactCallback = new Callback() {
            @Override
            public void onFailure(@NonNull Call request, @NonNull IOException e) {
                // Unknown hosts and timeouts are only logged as messages; any other IOException is
                // reported as an error. Every failure reaches the callback as COMMUNICATION_ERROR
                // with null.
                boolean handled = e instanceof UnknownHostException || e instanceof SocketTimeoutException;
                if (handled)
                    reporter.log(e.getMessage());
                else
                    reporter.report(e);
                result = CommunityResultCode.COMMUNICATION_ERROR;
                if (e instanceof SocketTimeoutException)
                    Log.e("userOp", "SocketTimeoutExc", e);
                else
                    Log.e("userOperation", "Exception", e);
                callback.onResult(result, null);
                call = null;
            }

            @Override
            public void onResponse(@NonNull Call request, @NonNull Response response)
                    throws IOException {
                // A non-2xx status, or a body that is not a response JSON, reaches the callback as
                // COMMUNICATION_ERROR with a null payload.
                if (!response.isSuccessful()) {
                    reporter.log("Unexpected code " + response);
                    response.close();
                    communicationError();
                    return;
                }
                Object processed = null;
                String message = response.body().string();
                JsonAdapter<TabaccoResponse> responseAdapter = moshi.adapter(TabaccoResponse.class);
                TabaccoResponse jr;
                try {
                    jr = responseAdapter.fromJson(message);
                } catch (IOException | RuntimeException e) {
                    reporter.report(e);
                    jr = null;
                }
                if (jr == null) {
                    communicationError();
                    return;
                }
                // OK when the reply carried no code.
                CommunityErrorCode resultCode = jr.code;

                // First pass: codes that mean the same for every operation; the per-type switch
                // below may override them.
                switch (resultCode) {
                    case ERROR_ADMIN_AUTHENTICATION:
                        result = CommunityResultCode.ADMIN_AUTHENTICATION_FAILED;
                        break;
                    case ERROR_USER_AUTHENTICATION:
                        result = CommunityResultCode.USER_AUTHENTICATION_FAILED;
                        break;
                    case ERROR_INVALID_JSON:
                        result = CommunityResultCode.INVALID_JSON;
                        break;
                    case ERROR_UNHANDLED_EXCEPTION:
                        result = CommunityResultCode.UNHANDLED_EXCEPTION;
                        break;
                }

                switch (type) {
                    case OPERATION_LOGIN:
                        // Example: authenticated false with code OK or ERROR_USER_AUTHENTICATION
                        // gives USER_AUTHENTICATION_FAILED; ERROR_NOT_ACTIVATED gives
                        // NOT_ACTIVATED; any other code is reported and gives UNHANDLED_EXCEPTION.
                        if (jr.authenticated)
                            processed = jr.user;
                        else {
                            switch (resultCode) {
                                case OK:
                                case ERROR_USER_AUTHENTICATION:
                                    result = CommunityResultCode.USER_AUTHENTICATION_FAILED;
                                    break;
                                case ERROR_NOT_ACTIVATED:
                                    result = CommunityResultCode.NOT_ACTIVATED;
                                    break;
                                default:
                                    reporter.report(new OperationException("LOGIN "
                                            + resultCode
                                            + " " + jr));
                                    result = CommunityResultCode.UNHANDLED_EXCEPTION;
                            }
                        }
                        break;
                    case OPERATION_RIDE_UPLOAD:
                        // Every failed upload is reported with the raw reply before its code is
                        // mapped.
                        if (!jr.success) {
                            reporter.report(new OperationException(fmt(OPERATION_RIDE_UPLOAD)
                                    + " "
                                    + resultCode + " " + message));
                            switch (resultCode) {
                                case ERROR_EMPTY_TRACK:
                                    result = CommunityResultCode.EMPTY_TRACK;
                                    break;
                                case ERROR_TRACK_OUTSIDE_RANGE:
                                    result = CommunityResultCode.TRACK_OUTSIDE_RANGE;
                                    break;
                                case ERROR_SAVING_TRACK:
                                    result = CommunityResultCode.SAVE_TRACK_FAILED;
                                    break;
                                case ERROR_ADMIN_AUTHENTICATION:
                                case ERROR_USER_AUTHENTICATION:
                                    // Keeps the result set by the general switch above.
                                    break;
                                default:
                                    result = CommunityResultCode.UNHANDLED_EXCEPTION;
                            }
                        }
                        break;
                    case OPERATION_SAFETY_TRACK:
                        if (!jr.success) {
                            // INVALID_GPX and INACTIVE_SAFETY_SERVICE are expected outcomes and
                            // are not reported; only other codes are.
                            switch (resultCode) {
                                case ERROR_INVALID_GPX:
                                    result = CommunityResultCode.INVALID_GPX;
                                    break;
                                case ERROR_INACTIVE_SAFETY_SERVICE:
                                    result = CommunityResultCode.INACTIVE_SAFETY_SERVICE;
                                    processed = jr.error;
                                    break;
                                default:
                                    reporter.report(new OperationException(fmt(OPERATION_SAFETY_TRACK)
                                            + " " + resultCode + " " + message));
                                    result = CommunityResultCode.UNHANDLED_EXCEPTION;
                            }
                        }
                        break;
                    case OPERATION_SAVE_PURCHASE_DATA:
                        if (!jr.success) {
                            reporter.report(new OperationException(fmt(OPERATION_SAVE_PURCHASE_DATA)
                                    + " "
                                    + resultCode + " " + message));
                            switch (resultCode) {
                                case ERROR_INCOMPLETE_PURCHASE_DATA:
                                    result = CommunityResultCode.INCOMPLETE_PURCHASE_DATA;
                                    break;
                                case ERROR_UNHANDLED_EXCEPTION:
                                    // The general switch has already set UNHANDLED_EXCEPTION; it
                                    // becomes USER_AUTHENTICATION_FAILED only when the error text
                                    // contains this exact sentence.
                                    if (jr.error.contains("Le credenziali dell'utente non sono valide."))
                                        result = CommunityResultCode.USER_AUTHENTICATION_FAILED;
                                    break;
                                // A purchase the server already holds counts as saved, so the
                                // callback gets OK.
                                case ERROR_ALREADY_PURCHASED:
                                    result = CommunityResultCode.OK;
                                    break;
                                default:
                                    result = CommunityResultCode.UNHANDLED_EXCEPTION;
                            }
                            String resultName = result.name();
                            String codeName = resultCode.name();
                        }
                        break;
                    case OPERATION_REQUEST_PURCHASES_INFO:
                        if (!jr.success) {
                            reporter.report(new OperationException(fmt(OPERATION_REQUEST_PURCHASES_INFO)
                                    + " "
                                    + resultCode + " " + message));
                            result = CommunityResultCode.UNHANDLED_EXCEPTION;
                        }
                        else {
                            // List of product IDs purchased on this device
                            processed = jr.acquisti_dispositivo.android;
                            if (processed == null)
                                reporter.log(message);
                        }
                        break;
                    case OPERATION_RESET_PASSWORD:
                        if (!jr.success) {
                            reporter.report(new OperationException(fmt(OPERATION_RESET_PASSWORD)
                                    + ": errorCode: "
                                    + resultCode + " response =" + message));
                            // Example: code 22 decodes to ERROR_MAIL_DOESNT_EXIST and reaches the
                            // callback as MAIL_DOESNT_EXIST.
                            switch (resultCode) {
                                case ERROR_CANT_SEND_MAIL:
                                    result = CommunityResultCode.CANT_SEND_EMAIL;
                                    break;
                                case ERROR_MAIL_DOESNT_EXIST:
                                    result = CommunityResultCode.MAIL_DOESNT_EXIST;
                                    break;
                                default:
                                    result = CommunityResultCode.UNHANDLED_EXCEPTION;
                            }
                        }
                        break;
                }
                // When no case changed it, result is still OK here.
                callback.onResult(result, processed);
                call = null;
            }

            // Shared by the non-2xx and unreadable-body paths.
            private void communicationError() {
                result = CommunityResultCode.COMMUNICATION_ERROR;
                callback.onResult(result, null);
                call = null;
            }
        };
        call.enqueue(contactCallback);
    }

    @NonNull
    private static String fmt(int operation) {
        return "OPERATION_" + operation;
    }
}
