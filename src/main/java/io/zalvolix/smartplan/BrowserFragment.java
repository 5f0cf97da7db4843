/*
 * Fragment that shows one URL, taken from its arguments, in a WebView, and installs a navigation
 * client and a chrome client once the view exists. Loading can be put off: with shouldPreload
 * false, nothing loads until a caller runs loadIfNeeded, which loads once per fragment. On resume,
 * the page's domLoad is run only when the URL's section matches AppDelegate's current page and
 * this is not the first resume. On inbox pages, a send item in the menu is shown when the page has
 * a send-message element, and tapping it calls triggerSendMessage in the page. Subclasses change
 * the layout and the client through getLayoutId and createNavigationClient.
 */
package io.zalvolix.smartplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.zalvolix.smartplan.Navigation.NavigationClient;

public class BrowserFragment extends Fragment {
    private final String TAG = BrowserFragment.class.getSimpleName();
    private ActionBar supportActionBar;
    private WebView webView;
    private String targetUrl;
    /**
     * The first resume that gets past the page check only clears this flag, so domLoad is skipped
     * for the page's initial display.
     */
    private boolean isFirstLoad = true;
    public boolean shouldPreload = true;
    /**
     * Set once the URL has been loaded and never cleared, so a WebView made again by onCreateView
     * is not loaded by loadIfNeeded.
     */
    public boolean isLoaded = false;

    /**
     * True from onCreateView to onDestroyView; getWebView and checkIfNeedShowSendIcon use it as
     * the view's lifetime.
     */
    private boolean isWebViewAvailable;
    public boolean isShowSendMessageIcon() {
        return showSendMessageIcon;
    }

    /**
     * Only read when the menu is built; later changes reach the menu through
     * changeSendMenuItemVisibility.
     */
    private boolean showSendMessageIcon;
    private MenuItem sendMenuItem;


    public void changeSendMenuItemVisibility(boolean visibility) {
        if (sendMenuItem != null) sendMenuItem.setVisible(visibility);
    }

    public BrowserFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BrowserFragment.
     */
    public static BrowserFragment newInstance(String targetUrl) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle args = new Bundle();
        args.putString("targetUrl", targetUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public void setSupportActionBar(ActionBar supportActionBar) {
        this.supportActionBar = supportActionBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments set by newInstance; a fragment built with the bare constructor has none
        // and fails here.
        targetUrl = getArguments().getString("targetUrl");
        setHasOptionsMenu(true);
    }

    public int getLayoutId() {
        return R.layout.fragment_browser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        // If the view is made again while the fragment lives on, the old WebView is destroyed
        // before the new one replaces it.
        if (webView != null) {
            webView.destroy();
        }

        webView = view.findViewById(R.id.webView);
        isWebViewAvailable = true;

        // Remote debugging is turned on only in debuggable builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        return view;
    }

    /**
     * Subclass hook; the base client is built with null and gets its activity and action bar in
     * createAndConfigureNavigationClient.
     */
    protected NavigationClient createNavigationClient() {
        return new NavigationClient(null);
    }

    private NavigationClient createAndConfigureNavigationClient() {
        NavigationClient navigationClient = createNavigationClient();
        navigationClient.activity = getActivity();
        // setSupportActionBar has to be called before onViewCreated for the client to get the bar;
        // later calls do not reach it.
        navigationClient.supportActionBar = this.supportActionBar;
        return navigationClient;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setBackgroundColor(
                ContextCompat.getColor(
                        getContext(), R.color.colorBackground));
        webView.setWebViewClient(createAndConfigureNavigationClient());
        webView.setWebChromeClient(new Web404Handler(getActivity()));
        webView.getSettings().setJavaScriptEnabled( true );

        // When preloading is off, the page loads only once a caller runs loadIfNeeded.
        if (shouldPreload) {
            loadIfNeeded();
        }
        checkIfNeedShowSendIcon();
    }

    public void loadIfNeeded() {
        if (isLoaded) {
            return;
        }
        webView.loadUrl(targetUrl, NavigationClient.ANDROID_HEADER );
        isLoaded = true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_employees, menu);
        sendMenuItem = menu.findItem(R.id.action_send);
        // Uses the flag's value at the time the menu is built.
        sendMenuItem.setVisible(showSendMessageIcon);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                Log.d(TAG, "Action send clicked");
                // The page's return value is not used.
                this.webView.evaluateJavascript("triggerSendMessage()", null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onResume() {
        // The WebView paused in onPause is resumed on every path.
        webView.onResume();
        // Example: with "/events/" in the URL and currentPage 1, the second clause is true, so the
        // method returns without domLoad. With currentPage 2, the first resume only clears
        // isFirstLoad, and later resumes run domLoad. A URL with none of these sections always
        // goes on to the isFirstLoad check.
        if  (
            ((targetUrl.contains("/me/") && AppDelegate.appDelegate.currentPage != 0) ||
            (targetUrl.contains("/events/") && AppDelegate.appDelegate.currentPage != 2) ||
            (targetUrl.contains("/messages/") && AppDelegate.appDelegate.currentPage != 3) ||
            targetUrl.contains("/people/") && AppDelegate.appDelegate.currentPage != 4)
        ) {
            super.onResume();
            return;
        } else if (isFirstLoad){ super.onResume(); isFirstLoad = false; return;}

        Log.i("DOM LOAD", "(borzerfragment)");
        // Wrapped in try/catch, so pages without a domLoad function raise no error.
        webView.evaluateJavascript("try{domLoad()}catch(e){}",null);

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Only marks the view as gone; the WebView is destroyed in onDestroy or by the next
        // onCreateView.
        isWebViewAvailable = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Reads the saved username from the "Prefs" preferences and matches targetUrl against the
     * third URL built from it; returns false with no username or no URLs.
     */
    private boolean isEmployeesFragment() {
        SharedPreferences preferences = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        String username = preferences.getString("username", null);

        if (username == null) {
            return false;
        }

        String[] urls = NavigationClient.generateSubdomainUrls(username);

        return urls != null && urls.length != 0 && targetUrl.equals(urls[2]);
    }

    private boolean isMessagingFragment() {
        // Any URL that contains "inbox" counts, wherever it appears.
        return targetUrl.contains("inbox");
    }

    private void checkIfNeedShowSendIcon() {
        if (!isWebViewAvailable) return;
        if (isMessagingFragment()) {
            // Runs on a later callback and only ever sets the flag to true; only the non-inbox
            // branch sets it back to false.
            ValueCallback<String> callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.d(TAG, "Received value: " + value);
                    // A missing element gives the JSON text "null", not a Java null.
                    if (!(value == null || value.equals("null"))) {
                        showSendMessageIcon = true;
                    }
                }
            };
            // The try/catch turns the error from indexing a missing element into an empty result
            // instead of an exception.
            webView.evaluateJavascript("try{document.getElementsByClassName('send-message-con')[0].innerHTML;}catch(e){}", callback);
        } else {
            showSendMessageIcon = false;
        }
    }

    private void animateSendIcon(final boolean isShow) {
    }

    public WebView getWebView() {
        // Returns null outside the view's lifetime, so callers must check before use.
        return isWebViewAvailable ? webView : null;
    }
}
