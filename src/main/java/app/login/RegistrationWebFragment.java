/*
 * Shows the community site's registration pages in a WebView with JavaScript enabled, loading the
 * Facebook login page or the plain registration page depending on the "facebook" argument. The
 * pages report their outcome by navigating to an app scheme URL, which RegistrationWebViewClient
 * intercepts. In Facebook mode, a user callback logs in with the Facebook id taken from the URL,
 * and an error callback shows a message. In mail mode, any such callback counts as a finished sign
 * up. Loading progress is passed to the activity, and load and HTTP errors go to ErrorReporter.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evmerex.tabaccomapp.R;
import com.evmerex.tabaccomapp.community.UserSession;
import com.evmerex.tabaccomapp.login.LoginFlowActivity;

import common.MessageDialog;
import java.util.List;
import reporting.ErrorReporter;

/**
 * Registration web fragment.
 */
public class RegistrationWebFragment extends Fragment {
	/**
	 * Read from the arguments in onCreate and false when there are none; it picks both the start
	 * page and the way app scheme callbacks are handled.
	 */
	public boolean facebook;
	public LoginFlowActivity activity;
	public WebView webView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (LoginFlowActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Retrieving arguments.
		Bundle args = getArguments();
		if (args != null) facebook = args.getBoolean("facebook");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container==null) return null;
		webView = (WebView) inflater.inflate(R.layout.fragment_webview, container, false);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The chrome client reports 0 to 100 and the activity progress scale runs to
				// 10000, so for example 45 becomes 4500.
				activity.setProgress(progress * 100);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new RegistrationWebViewClient());
		//Loading appropriate main URL according to session type.
		if (facebook) webView.loadUrl("https://community.example/portal/facebook_login?callback=/");
		else webView.loadUrl("https://community.example/portal/registrazione/modulo/");
		//Requesting focus for the web view.
		webView.requestFocus(View.FOCUS_DOWN);
		return webView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing the WebView and stopping any load keeps it idle while the fragment is paused;
		// onResume restarts it.
		webView.onPause();
		webView.stopLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	/**
	 * Web view client handling registration pages and app scheme callbacks.
	 */
	public final class RegistrationWebViewClient extends WebViewClient {
		/**
		 * @return the fragment owning this client.
		 */
		public RegistrationWebFragment getFragment() {
			return RegistrationWebFragment.this;
		}

		@Override
		public void onReceivedError(final WebView _webView, final int errorCode, final String description, final String failingUrl) {
			// This older callback shows the description in a short toast and also reports the
			// error code and the failing URL.
			Toast.makeText(requireActivity().getApplicationContext(), "Errore. " + description, Toast.LENGTH_SHORT).show();
			ErrorReporter.getInstance().report(new Exception("WebView error "+errorCode+" : "+description+failingUrl));
		}

		/** Ignoring the missing favicon of the community site. */
		@Override
		public void onReceivedHttpError(final WebView _webView, final WebResourceRequest request, final WebResourceResponse errorResponse) {
			Uri uri = request.getUrl();
			int statusCode = errorResponse.getStatusCode();
			// A 404 for the favicon is skipped. Any other status, including other statuses on that
			// same URL, is reported.
			if (uri.toString().equals("https://community.example/favicon.ico") && statusCode==404) {
				return;
			}
			ErrorReporter.getInstance().report(new Exception("WebView HTTP error "+uri+" : "+statusCode+" "+errorResponse.getReasonPhrase()));
		}

		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//Handling app scheme callbacks.
			if ((url.length() > 14) && (url.startsWith("exampleshop://"))) {
				if (facebook) {
					int facebook_error = 0;
					if (url.startsWith("exampleshop://user")) {
						// The user callback needs more than 5 characters after its 18-character
						// prefix; otherwise it counts as error 1.
						if ((url.length() - 18) > 5) {
							List<String> path = Uri.parse(url).getPathSegments();
							// The Facebook id is the next-to-last path segment, so a path of /ID/x
							// yields ID.
							String fb_id = path.get(path.size() -2);
							ProgressDialog dialog = new ProgressDialog(activity);
							dialog.show();
							// ResetPasswordCallback gets this client as its owner and, on a
							// result, runs a task on the UI thread with this client and the
							// spinner.
							UserSession.login(requireContext(), null, null, fb_id, new ResetPasswordCallback(this, dialog));
						} else facebook_error = 1;
					} else if (url.startsWith("exampleshop://error/15")) facebook_error = 2;
					else if (url.startsWith("exampleshop://error")) facebook_error = 1;
					//Managing facebook errors.
					if (facebook_error > 0) {
						// Value 2 comes only from the error/15 callback; it is not reported and
						// selects facebook_already_registered. Value 1 covers other error
						// callbacks and short user callbacks; it is reported and selects
						// facebook_try_again_later.
						if (facebook_error != 2) ErrorReporter.getInstance().report(new Exception("WebView unknown Facebook error url : "+url));
						Log.w("FacebookRegistrationErr", " "+facebook_error);
						Dialog messageDialog;
						if (facebook_error == 2) messageDialog = new MessageDialog(activity, requireActivity().getString(R.string.facebook_already_registered));
						else messageDialog = new MessageDialog(activity, requireActivity().getString(R.string.facebook_try_again_later));
						messageDialog.show();
					}
				} else {
					//Logging results to analytics.
					FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(requireContext());
					// In mail mode every app scheme callback is logged as a successful classic
					// sign up before replaceFragment(true) is called.
					Bundle analyticsBundle = new Bundle();
					analyticsBundle.putString(FirebaseAnalytics.Param.METHOD, "Classic");
					analyticsBundle.putLong(FirebaseAnalytics.Param.SUCCESS, 1);
					analytics.logEvent("sign_up", analyticsBundle);
					activity.replaceFragment(true);
				}
				// Returning true keeps the WebView from loading the app scheme URL itself.
				return true;
			} else return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError){
			// The newer error callback only reports the request and the error, with no toast.
			ErrorReporter.getInstance().report(new Exception("WebView error "+webResourceRequest+" : "+webResourceError));
		}
	}
}
