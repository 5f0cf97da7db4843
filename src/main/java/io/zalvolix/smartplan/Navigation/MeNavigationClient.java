/*
 * Drives the personal page's native controls from its web content. At each page start it replaces
 * the page's geolocation lookup so that requests reach the NATIVE bridge. At each page finish it
 * reads segments and tabs by script and hands them to the fragment and the activity. On personal
 * pages it also asks whether the clock-in button should be shown.
 */
package io.zalvolix.smartplan.Navigation;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.zalvolix.smartplan.MainActivity;
import io.zalvolix.smartplan.MeRefreshableBrowserMenuFragment;
import io.zalvolix.smartplan.Model.SegmentMetadata;
import io.zalvolix.smartplan.Util.Javascript;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MeNavigationClient extends NavigationClient {
	
	private String TAG = "MeNavigationClient";
	private MeRefreshableBrowserMenuFragment browserFragment;
	private final MainActivity mainActivity;

	public MeNavigationClient(MeRefreshableBrowserMenuFragment meRefreshableBrowserFragment, MainActivity mainActivity) {
		super(null);

		this.browserFragment = meRefreshableBrowserFragment;
		this.mainActivity = mainActivity;

		// Registered in the constructor, before any page loads, because an added interface is only
		// visible to pages loaded afterwards.
		createTheNativeToJSInterface();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Repeated on every page start because each new page gets its own script context without
		// the override.
		overrideBrowserPositioning(view);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// Load tabs and segments for mainActivity
		view.evaluateJavascript(Javascript.tryCatch(Javascript.getSegments()), new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				// Any JSONException, such as a missing title or selected field, skips
				// addSegmentedControl entirely.
				try {
					// The result arrives JSON-encoded as a quoted string, which is decoded first.
					String jsonString = new JSONTokener(value).nextValue().toString();
					JSONArray arr = new JSONArray(jsonString);

					ArrayList<SegmentMetadata> segments = new ArrayList<>();
					for (int i = 0; i < arr.length(); i++) {
						JSONObject jsonObject = arr.getJSONObject(i);

						String title = jsonObject.getString("title");
						boolean selected = jsonObject.getBoolean("selected");

						SegmentMetadata segment = new SegmentMetadata(title, selected);
						segments.add(segment);
					}

					browserFragment.addSegmentedControl(segments);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		view.evaluateJavascript(Javascript.tryCatch(Javascript.getTabs()), new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String title) {
				if (title == null) {
					return;
				}
				
				// Drops the first and last characters and splits on commas. For the raw text
				// ["Week\n plan","Me"] the pieces are "Week\n plan" and "Me", and the loop turns
				// the first into "Weekplan". The double quotes stay part of each entry.
				String[] arr = title.substring(1, title.length() - 1).split(",");
				// strip out newlines and whitespace from tab element
				String[] refArr = new String[arr.length];
				for (int i = 0; i < arr.length; i++) {
					// Removes the two-character sequence backslash-n as literal text, before all
					// whitespace is dropped.
					refArr[i] = arr[i].replace("\\n", "");
					refArr[i] = refArr[i].replaceAll("\\s", "");;
				}

				if(mainActivity != null) {
					mainActivity.setTabs(refArr);
				}
			}
		});

		if (url.contains("/me/")) {
			checkPunchClockAccess(view);
		}
	}

	public void checkPunchClockAccess(final WebView view) {
		view.evaluateJavascript("checkPunchClockAccess()", new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				if(value == null) { return; }
				// Quotes are stripped so a string "true" parses like a boolean true; any other
				// text hides the button.
				value = value.replace("\"", "");
				boolean show = Boolean.parseBoolean(value);
				browserFragment.toggleClockInButton(show);
			}
		});
	}

	/*
		JAVASCRIPT INTERFACE
	 */

	private void createTheNativeToJSInterface() {
		if(browserFragment != null){
			WebView myWebView = browserFragment.getWebView();
			myWebView.addJavascriptInterface(new Object(){
				// Runs on a WebView background thread; activity comes from the parent class, and
				// the cast fails unless it is a MainActivity.
				@JavascriptInterface
				public void listen(){
					((MainActivity) activity).listenForLocation();
				}
			}, "NATIVE");
		}

	}
	private void overrideBrowserPositioning(WebView view) {
		// Routes the page's geolocation requests to the NATIVE interface.
		String jsScript = "if (window.native == undefined) { window.native = {} };" +
				"navigator.geolocation.getCurrentPosition = function(success, error, options) " +
				"{ NATIVE.locationSuccess = success;" +
				"NATIVE.locationError = error;" +
				"NATIVE.listen();" +
				"};";
		view.evaluateJavascript(jsScript, null);
	}

}
