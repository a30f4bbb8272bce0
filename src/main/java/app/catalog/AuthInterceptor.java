package app.catalog;

import okio.ByteString;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds Basic credentials to each outgoing request that does not already carry an Authorization
 * header.
 */
public final class AuthInterceptor implements Interceptor {
    public static final AuthInterceptor INSTANCE = new AuthInterceptor();

    public AuthInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response;
        // A header set by the caller is sent unchanged and is never overwritten.
        if (originalRequest.header("Authorization") != null) {
            response = chain.proceed(originalRequest);
        } else {
            response = chain.proceed(originalRequest.newBuilder()
                    .header("Authorization", credentials("USERNAME", "PASSWORD", StandardCharsets.ISO_8859_1))
                    .build());
        }
        return response;
    }

    // Builds the value of a Basic authorization header
    static String credentials(String username, String password, Charset charset) {
        String usernameAndPassword = username + ":" + password;
        // ISO-8859-1 gives one byte per character: "a:b" becomes "Basic YTpi".
        return "Basic " + new ByteString(usernameAndPassword.getBytes(charset)).base64();
    }
}
