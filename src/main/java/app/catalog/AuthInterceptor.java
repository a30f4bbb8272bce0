package app.catalog;

import g7.ByteString;

import java.io.IOException;
import java.nio.charset.Charset;

import u6.Interceptor;
import u6.Request;
import u6.Response;

import v6.Util;

public final class AuthInterceptor implements Interceptor {
    public static final AuthInterceptor INSTANCE = new AuthInterceptor();

    public AuthInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response build;
        if (originalRequest.header("Authorization") != null) {
            build = chain.proceed(originalRequest);
        } else {
            build = chain.proceed(originalRequest.newBuilder()
                    .b("Authorization", credentials("USERNAME", "PASSWORD", Util.j))
                    .build());
        }
        return build;
    }

    // Builds the value of a Basic authorization header
    static String credentials(String username, String password, Charset charset) {
        String usernameAndPassword = username + ":" + password;
        return "Basic " + new ByteString(usernameAndPassword.getBytes(charset)).base64();
    }
}
