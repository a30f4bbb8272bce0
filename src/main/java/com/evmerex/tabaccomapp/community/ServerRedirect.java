package com.evmerex.tabaccomapp.community;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Off unless the Java system property {@code tabacco.server} is set (for example
 * {@code http://127.0.0.1:8787}): then every request for the maker's hosts goes to that server
 * instead, keeping path and query. The original host travels in the X-Forwarded-Host header.
 */
public final class ServerRedirect implements Interceptor {
	/**
	 * Name of the system property that holds the target server URL.
	 */
	public static final String PROPERTY = "tabacco.server";
	public static final List<String> HOSTS = Arrays.asList("api.example", "files.example", "download.example", "community.example");

	public final HttpUrl server;

	public ServerRedirect(HttpUrl server) {
		this.server = server;
	}

	/**
	 * Puts the redirect first among the builder's interceptors when the property is set; leaves the
	 * builder unchanged otherwise.
	 */
	public static OkHttpClient.Builder install(OkHttpClient.Builder builder) {
		String value = System.getProperty(PROPERTY);
		// An empty value leaves the redirect off. HttpUrl.parse returns null for a string it
		// cannot read, so an unparsable value does too.
		HttpUrl target = (value == null || value.isEmpty()) ? null : HttpUrl.parse(value);
		if (target != null)
			builder.interceptors().add(0, new ServerRedirect(target));
		return builder;
	}

	@Override
	public okhttp3.Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		HttpUrl url = request.url();
		// Only exact host names match; any other host passes through unchanged.
		if (HOSTS.contains(url.host())) {
			HttpUrl redirected = url.newBuilder()
					.scheme(server.scheme())
					.host(server.host())
					.port(server.port())
					.build();
			request = request.newBuilder()
					.url(redirected)
					.header("X-Forwarded-Host", url.host())
					.build();
		}
		return chain.proceed(request);
	}
}
