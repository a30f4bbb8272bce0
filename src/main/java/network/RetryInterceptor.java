package network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application interceptor that sends a request again when it fails with an IOException, up to
 * maxRetries extra attempts. A cancelled call is not retried.
 */
public class RetryInterceptor implements Interceptor {
	public int maxRetries = 0;

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * maxRetries 0 (the default) or less means no retry; with 2, a request is sent at most three
	 * times before the last IOException is thrown.
	 */
	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		int attempt = 0;
		while (true) {
			try {
				return chain.proceed(request);
			} catch (IOException e) {
				if (attempt >= maxRetries || chain.call().isCanceled())
					throw e;
				attempt++;
			}
		}
	}
}
