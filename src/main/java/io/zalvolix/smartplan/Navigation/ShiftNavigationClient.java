/*
 * Extends the navigation client for a shift page so that page can get its location and segment
 * tabs from the native side. The constructor adds a script object named NATIVE to the fragment's
 * WebView. Each page start replaces the page's position request with one that stores its callbacks
 * on NATIVE and calls listen, which hands off to the shift activity. Each page finish reads the
 * page's segments and passes them to the fragment. The fragment is held weakly and checked before
 * use.
 */
package io.zalvolix.smartplan.Navigation;

import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.zalvolix.smartplan.Model.SegmentMetadata;
import io.zalvolix.smartplan.ShiftPresentActivity;
import io.zalvolix.smartplan.ShiftRefreshableBrowserFragment;
import io.zalvolix.smartplan.Util.Javascript;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShiftNavigationClient extends NavigationClient {
    /**
     * Weak, so this client does not keep the fragment alive; get() may return null at any later
     * use.
     */
    private WeakReference<ShiftRefreshableBrowserFragment> browserFragment;

    public ShiftNavigationClient(ShiftRefreshableBrowserFragment browserFragment) {
        // No WebView yet: the parent's callbacks store the view they are called with before they
        // use it.
        super(null);
        this.browserFragment = new WeakReference<>(browserFragment);
        createTheNativeToJSInterface();
    }

    @Override
    public Boolean performURL(String url) {
        if (url.endsWith("#replace")) {
            // A URL ending in #replace is stored as the fragment's target before the parent routes
            // it as usual.
            if (this.browserFragment.get() != null) {
                this.browserFragment.get().targetUrl = url;
            }
        }

        return super.performURL(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Runs after the parent, so the admin panel flag is set first, and runs again on every
        // page start because a new page drops earlier script changes.
        overrideBrowserPositioning(view);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        view.evaluateJavascript(Javascript.tryCatch(Javascript.getSegments()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String resultCallback) {
                try {
                    // The result is a JSON-encoded string, which is decoded first. Each item needs
                    // "title" and "selected". A missing key throws, and then no control is added.
                    String trimmed = new JSONTokener(resultCallback).nextValue().toString();
                    JSONArray array = new JSONArray(trimmed);
                    ArrayList<SegmentMetadata> pairs = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String title = jsonObject.getString("title");
                        boolean isSelected = jsonObject.getBoolean("selected");

                        pairs.add(new SegmentMetadata(title, isSelected));
                    }
                    if (browserFragment.get() != null) {
                        browserFragment.get().addSegmentedControl(pairs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }



    private void createTheNativeToJSInterface() {
        if (this.browserFragment != null) {
            // Page script calls listen; it casts the activity set on this client to
            // ShiftPresentActivity.
            this.browserFragment.get().getWebView().addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void listen() {
                    //listen on Shift start
                    ((ShiftPresentActivity) activity).listenForLocation();
                }
            }, "NATIVE");
        }
    }

    private void overrideBrowserPositioning(WebView view) {
        // Page code that asks for the position hands its callbacks to NATIVE, so native code can
        // answer through them later.
        String function = "if (window.native == undefined) { window.native = {} };" +
                "navigator.geolocation.getCurrentPosition = function(success, error, options) { " +
                "NATIVE.locationSuccess = success;" +
                "NATIVE.locationError = error;" +
                "NATIVE.listen();" +
                "};";
        view.evaluateJavascript(function, null);
    }
}
