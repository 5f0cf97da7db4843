package io.zalvolix.smartplan.Navigation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.zalvolix.smartplan.AppDelegate;
import io.zalvolix.smartplan.ErrorActivity;
import io.zalvolix.smartplan.MainActivity;
import io.zalvolix.smartplan.PushActivity;
import io.zalvolix.smartplan.R;
import io.zalvolix.smartplan.Util.State;

import java.util.Map;

/**
 * WebViewClient for the login flow: routes URLs to activities and records the account subdomain.
 */
public class LoginNavigationClient extends WebViewClient {

	private String TAG = "LoginNavigationClient";
	final private static String ERR_NAME_NOT_RESOLVED = "net::ERR_NAME_NOT_RESOLVED";
	final private static String ERR_ADDRESS_UNREACHABLE = "net::ERR_ADDRESS_UNREACHABLE";

	public final static String EXTRA_URL = "targetUrl";

	public Activity activity;
	private String loginUrl;


	@Override
	public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request){
		// Log non-static requests to the app host; loading is left to the default handling
		Uri url = request.getUrl();
		String host = url.getHost();

		if (host == null) {
			return super.shouldInterceptRequest(view, request);
		}
		// Substring match, so any host containing AppDelegate.HOST counts as the app host.
		if (!host.contains(AppDelegate.HOST)) {
			return super.shouldInterceptRequest(view, request);
		}
		// Any URL with "static" anywhere in it is skipped from logging.
		if(url.toString().contains("static")) {
			return super.shouldInterceptRequest(view, request);
		}

		Log.v(TAG, "[intrct?] " + url.toString());
		Map<String, String> headers = request.getRequestHeaders();
		String customHeader = headers.get("webview");
		String message = customHeader != null
						 ? customHeader + " <- headers had {'webview': '" + customHeader + "'} included"
						 : "<- headers didn't have a custom header included"
		;
		Log.v(TAG, "[webview] " + message);

		return super.shouldInterceptRequest(view, request);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url){
		Log.v(TAG, "[should?] " + url);

		// A pending activation link takes precedence over the login page once. It is cleared
		// before loading so the next /login is not redirected again, and the login page itself is
		// not loaded over it.
		if (url.contains("/login") && State.activationURL != null) {
		    String intentURL = State.activationURL.toString();
			State.activationURL = null;
            view.loadUrl(intentURL);
            return true;
		}

		// Handoff should set the url, this is not a real page
		if (url.contains("/account/handoff")) {
			String subdomain = getSubdomain(url);
			AppDelegate.appDelegate.getStorage().setUrl(subdomain);
			return false;
		}

		// Return to the main activity when the account profile follows a login, then retry this url
		if(url.matches(".*/account/profile/([^1-9n].*)?") && view.getUrl().contains("/?next=me/")) {
			Intent menuIntent = new Intent(AppDelegate.getContext(), MainActivity.class);
			menuIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			menuIntent.putExtra("EXIT", true);
			getActivity().startActivity(menuIntent);
			getActivity().overridePendingTransition(R.anim.slide_from_left_25p, R.anim.slide_out_to_right);

			// After 1000 ms this method runs again with the same url, on the main thread.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					shouldOverrideUrlLoading(view, url);
				}
			}, 1000);

			return false;
		}

		if (url.contains("?afterActivation")) {
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
			return false;
		}

		// Leaving the login page for the personal page
		if (view.getUrl().contains("/login") && url.contains("?next=me/")) {
			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
			return false;
		}

		// Switch accounts
		if (activity instanceof MainActivity && url.endsWith(AppDelegate.HOST + "/#switch")) {
			Log.d(TAG, "Switching accounts?");
			final String subdomain = getSubdomain(url);
			AppDelegate.appDelegate.getStorage().setUrl(subdomain);

			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();

			return true;
		}

		// Remember the personal page url; onPageFinished hands off to the main activity
		if (url.contains("/me/")) {
			// Remembered until onPageFinished sees the matching page.
			loginUrl = url;
		}
		else if(url.contains("push")) {
			Class targetActivity = PushActivity.class;
			Intent intent = new Intent(getActivity(), targetActivity);
			intent.putExtra(EXTRA_URL, url.toString());
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left_25p);
			return true;
		}

		// Loaded here with the header, so the WebView does not load it a second time
		view.loadUrl(url, NavigationClient.ANDROID_HEADER);
		return true;
	}

	private String getSubdomain(String url) {
		String subdomain = "";
		// Takes the text between "//" and the first dot. A URL with no "//" before its first dot
		// has no second part and throws.
		String arr[] = url.split("\\.");
		String sub = arr[0];
		arr = sub.split("//");
		subdomain = arr[1];
		return subdomain;
	}

	@Override
	public void onPageStarted (WebView view, String url, Bitmap favicon){
		Log.v(TAG, "[start..] " + url);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished (WebView view, String url){
		Log.v(TAG, "[finish.] " + url);
		Log.v(TAG, " ");
		super.onPageFinished(view,url);
		final AppDelegate app = (AppDelegate)getActivity().getApplication();

		// Compare against the remembered url with the next parameter normalized
		String meUrl = url.replace("/?next=me/", "/me/");

		if (loginUrl != null && loginUrl.equals(meUrl)) {
			loginUrl = null;

			String subdomain = getSubdomain(url);
			app.getStorage().setUrl(subdomain);

			getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
			getActivity().finish();
		}
	}

	private Activity getActivity() {
		return this.activity;
	}

	private void startErrorActivity() {
		Intent i = new Intent(getActivity(), ErrorActivity.class);
		getActivity().startActivity(i);
		getActivity().finish();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Only a DNS failure or an unreachable address opens the error screen; other errors get
		// default handling.
		if (description.equals(ERR_NAME_NOT_RESOLVED) || description.equals(ERR_ADDRESS_UNREACHABLE)) {
			startErrorActivity();
		}

		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
		// Redirect to deprecated method, for the page itself only: a failed image or script does
		// not close the screen
		if (req.isForMainFrame()) {
			onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
		}
	}
}
