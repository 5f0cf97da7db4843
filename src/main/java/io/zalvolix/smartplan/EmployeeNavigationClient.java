/*
 * After each page finishes loading, this client runs a script that reads the page's segments. It
 * parses the JSON result into a list of title and selected pairs and passes that list to the
 * owning fragment, which builds or updates its tabs.
 */
package io.zalvolix.smartplan;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import io.zalvolix.smartplan.Model.SegmentMetadata;
import io.zalvolix.smartplan.Navigation.NavigationClient;
import io.zalvolix.smartplan.Util.Javascript;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Subscribe for events from WebView.
 */

public class EmployeeNavigationClient extends NavigationClient {
    private EmployeeRefreshableBrowserFragment browserFragment;

    EmployeeNavigationClient (EmployeeRefreshableBrowserFragment browserFragment) {
        // Built with null like the base fragment's client; the fragment reference is the only
        // extra state.
        super(null);
        this.browserFragment = browserFragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The segment script is wrapped in try/catch, so pages without segments do not raise a
        // script error.
        view.evaluateJavascript(Javascript.tryCatch(Javascript.getSegments()), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // The result arrives JSON-encoded as a string, which is decoded first. For
                    // example, "[{\"title\":\"A\",\"selected\":true}]" becomes
                    // [{"title":"A","selected":true}].
                    String stringToParse = new JSONTokener(value).nextValue().toString();
                    JSONArray segments = new JSONArray(stringToParse);
                    ArrayList<SegmentMetadata> segmentsArray = new ArrayList<>();

                    for (int i = 0; i < segments.length(); i++) {
                        JSONObject segmentItem = segments.getJSONObject(i);
                        String title = segmentItem.getString("title");
                        boolean selected = segmentItem.getBoolean("selected");

                        segmentsArray.add(new SegmentMetadata(title, selected));
                    }

                    // An empty list is passed on too; the fragment ignores it.
                    browserFragment.addSegmentedControl(segmentsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
