package io.zalvolix.smartplan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.zalvolix.smartplan.Navigation.NavigationClient;
import io.zalvolix.smartplan.Util.Badger;
import io.zalvolix.smartplan.Util.Javascript;
import io.zalvolix.smartplan.Util.Postal;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts one page in a WebView with pull-to-refresh. The toolbar buttons are shown or hidden
 * according to what the loaded page's DOM reports.
 */
public class RefreshableBrowserFragment extends Fragment {

    private final String TAG = RefreshableBrowserFragment.class.getSimpleName();

    public String targetUrl;
    private SwipeRefreshLayout swipeRefreshLayout;
    NavigationClient navigationClient;
    private WebView webView;
    private boolean isFirstLoad = true;
    boolean isPresentingDialog;
    private boolean isWebViewAvailable;
    boolean showSendMessageButton;
    boolean showNewEmployeeButton;
    boolean showEditEmployeeButton;
    boolean showContextMenuButton;
    private MenuItem sendMenuItem;
    private MenuItem newMenuItem;
    private MenuItem editMenuItem;
    private MenuItem contextMenuItem;
    private ActionBar supportActionBar;

    public static RefreshableBrowserFragment newInstance(String targetUrl) {
        Bundle args = new Bundle();
        args.putString("targetUrl", targetUrl);
        RefreshableBrowserFragment fragment = new RefreshableBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setSupportActionBar(ActionBar toolbar) {
        this.supportActionBar = toolbar;
    }

    public void makeBrowserActive() {
        if (navigationClient != null) {
            Postal.shared.navigator = new WeakReference<>(navigationClient);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        targetUrl = getArguments().getString("targetUrl");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        // The fragment can outlive its view, so a WebView left from an earlier onCreateView is
        // destroyed before the new one is taken.
        if (webView != null) {
            webView.destroy();
        }
        webView = view.findViewById(R.id.webView);
        isWebViewAvailable = true;

        // Remote debugging is turned on only in debuggable builds. The API exists from KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (inflater.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
             WebView.setWebContentsDebuggingEnabled(true);
        }

        return view;
    }

    protected NavigationClient createNavigationClient() {
        return new NavigationClient(webView);
    }

    private NavigationClient createAndConfigureNavigationClient() {
        NavigationClient client = createNavigationClient();
        client.activity = getActivity();
        client.supportActionBar = supportActionBar;
        client.swipeRefreshLayout = swipeRefreshLayout;
        client.setNavigationClientCallback(new NavigationClient.NavigationClientCallback() {
            @Override
            public void onPageLoadingFinished(final WebView view, String url) {
                checkButtonVisibility(view);
            }
        });
        return client;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBackground));
        navigationClient = createAndConfigureNavigationClient();
        webView.setWebViewClient(navigationClient);
        webView.setWebChromeClient(new Web404Handler(getActivity()));
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JavaScriptHandler under this name. Its methods run off the UI thread.
        webView.addJavascriptInterface(new JavaScriptHandler(), "pushNotificationsHandler");
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                refresh();
            }
        });
        // Postal holds only a weak reference, so it does not keep this client alive.
        makeBrowserActive();
        webView.loadUrl(targetUrl, NavigationClient.ANDROID_HEADER);
    }

    public void refresh() {
        if (webView == null || targetUrl == null) return;
        // Thread pages rerun their in-page domLoad instead of reloading. The try/catch ignores
        // pages that lack it.
        if (targetUrl.contains("/messages/thread/")) {
            Log.i("DOM-LOAD", "(refreshablebrowserfragment)" + targetUrl);
            webView.evaluateJavascript("try{domLoad()}catch(e){}", null);
        } else {
            Log.i("DOM-LOAD RELOAD", "(refreshablebrowserfragment)" + targetUrl);
            webView.loadUrl(targetUrl, NavigationClient.ANDROID_HEADER);
        }
        // At this point the page may still be loading. The navigation client's
        // onPageLoadingFinished callback runs this check again after the load.
        checkButtonVisibility(webView);
    }

    public void loadUri(Uri uri) {
        targetUrl = uri.toString();
        if (navigationClient != null) {
            navigationClient.performURL(targetUrl);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_employees, menu);
        contextMenuItem = menu.findItem(R.id.action_context_menu);
        contextMenuItem.setVisible(showContextMenuButton);
        sendMenuItem = menu.findItem(R.id.action_send);
        sendMenuItem.setVisible(showSendMessageButton);
        newMenuItem = menu.findItem(R.id.action_new);
        newMenuItem.setVisible(showNewEmployeeButton);
        editMenuItem = menu.findItem(R.id.action_edit);
        editMenuItem.setVisible(showEditEmployeeButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send:
                webView.evaluateJavascript("triggerSendMessage()", null);
                return true;
            case R.id.action_new:
                // Appends without a separator, so targetUrl must end in "/", as the "/people/"
                // case does: ".../people/" becomes ".../people/new#present".
                webView.loadUrl(targetUrl + "new#present", NavigationClient.ANDROID_HEADER);
                return true;
            case R.id.action_edit:
                // Drops the last five characters, the "#push" that the edit pattern requires, so
                // ".../people/12/#push" becomes ".../people/12/edit#present". This throws if
                // targetUrl is shorter than five characters.
                String target = targetUrl.substring(0, targetUrl.length() - 5) +"edit#present";
                webView.loadUrl(target, NavigationClient.ANDROID_HEADER);
                return true;
            case R.id.action_context_menu:
                webView.evaluateJavascript("window.dropdown_stimulus_controller.toggleList()", null);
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

        URL url;
        String ret = "";
        try {
            url = new URL(targetUrl);
            ret = url.getPath();
        } catch (Exception e) {}

        // The WebView paused in onPause is resumed on every path.
        webView.onResume();
        // If this fragment's URL belongs to a section other than AppDelegate's currentPage, the
        // resume goes to super only and nothing reloads. A path of length 1 is the root "/". If
        // the URL fails to parse, ret stays "" and that clause is false. An early return here also
        // leaves isFirstLoad untouched.
        if (
                (targetUrl.contains("/me/") && AppDelegate.appDelegate.currentPage != 0 && AppDelegate.appDelegate.currentPage != 1) ||
                (ret.length() == 1 && AppDelegate.appDelegate.currentPage != 1) ||
                (targetUrl.contains("/messages/") && AppDelegate.appDelegate.currentPage != 3) ||
                (targetUrl.contains("/people/") && AppDelegate.appDelegate.currentPage != 4)
        ) {
            super.onResume();
            return;
        }
        // onViewCreated has already loaded targetUrl, so the first resume must not load it again.
        if (isFirstLoad) {
            super.onResume();
            isFirstLoad = false;
            return;
        }
        // isPresentingDialog is one-shot: a host sets it before showing an overlay or dialog, and
        // it suppresses exactly one refresh here before being cleared.
        if (isPresentingDialog) {
            isPresentingDialog = false;
        } else {
            refresh();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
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

    public void actionDomLoad() {
        Log.i("DOM LOAD", "(real-refreshablebrowserfragment)");
        getWebView().evaluateJavascript(Javascript.tryCatch("window.domLoad();"), null);
    }

    private void checkButtonVisibility(WebView view) {
        // Matches only URLs ending in "/people/<digits>/#push". This is the only case that enables
        // the edit button.
        Pattern pattern = Pattern.compile("\\/people\\/[0-9]+\\/#push$");
        Matcher matcher = pattern.matcher(targetUrl);
        if (targetUrl.contains("/messages/inbox")) {
            // evaluateJavascript returns its result as JSON text, so any result other than the
            // text true hides the buttons.
            view.evaluateJavascript("document.getElementsByClassName('send-message-con').length > 0", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    showContextMenuButton = value.equals("true");
                    showSendMessageButton = value.equals("true");
                    changeSendMenuItemVisibility(showContextMenuButton, showSendMessageButton, false, false);
                }
            });
        } else if (targetUrl.contains("/messages/thread/")) {
            view.evaluateJavascript("document.getElementById('mobile_dropdown_button').innerHTML.length > 0", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    showContextMenuButton = value.equals("true");
                    changeSendMenuItemVisibility(showContextMenuButton, showSendMessageButton, showNewEmployeeButton, false);
                }
            });
        } else if (targetUrl.endsWith("/people/")) {
            view.evaluateJavascript("document.getElementById('native_should_show_admin_panel').innerHTML.length > 0", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    showContextMenuButton = value.equals("true");
                    showNewEmployeeButton = value.equals("true");
                    changeSendMenuItemVisibility(showContextMenuButton, false, showNewEmployeeButton, false);
                }
            });
        } else if (matcher.find()) {
            view.evaluateJavascript("document.getElementById('native_should_show_edit_button').innerHTML.length > 0", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    showEditEmployeeButton = value.equals("true");
                    changeSendMenuItemVisibility(false, false, false, showEditEmployeeButton);
                }
            });
        } else {
            // Every flag is reset here, so no button stays from the previous page.
            showSendMessageButton = false;
            showContextMenuButton = false;
            showNewEmployeeButton = false;
            showEditEmployeeButton = false;
            changeSendMenuItemVisibility(false, false, false, false);
        }
    }

    /**
     * Menu items are null until onCreateOptionsMenu has run. The show* fields carry state into
     * that later inflation.
     */
    public void changeSendMenuItemVisibility(boolean changeContextMenu, boolean changeSendButton, boolean changeNewButton, boolean changeEditButton) {
        if (contextMenuItem!= null) { contextMenuItem.setVisible(changeContextMenu); }
        if (sendMenuItem != null) { sendMenuItem.setVisible(changeSendButton);  }
        if (newMenuItem != null) { newMenuItem.setVisible(changeNewButton); }
        if (editMenuItem != null) { editMenuItem.setVisible(changeEditButton); }
    }

    private void animateSendIcon(boolean bull) {
    }

    public WebView getWebView() {
        // Returns null between onDestroyView and the next onCreateView, so callers must check for
        // null.
        return isWebViewAvailable ? webView : null;
    }

    public int getLayoutId() {
        return R.layout.fragment_refreshable_browser;
    }

    private class JavaScriptHandler {
        @JavascriptInterface
        public void postMessage(String message) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens the system app-details screen for this package. The message text is not read.
            intent.setData(Uri.fromParts("package", navigationClient.activity.getPackageName(), null));
            navigationClient.activity.startActivity(intent);
        }
        @JavascriptInterface
        public void toggleAdminPanel() {
            // Work is moved to the UI thread because WebView and the preferences edit must run
            // there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getActivity().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
                    // Defaults to false, so the first toggle stores true. commit writes
                    // synchronously before the dropdown is toggled.
                    boolean nextAdminSetting = !prefs.getBoolean("adminPanelHidden", false);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("adminPanelHidden", nextAdminSetting);
                    editor.commit();
                    webView.evaluateJavascript("window.dropdown_stimulus_controller.toggleList()", null);
                    Badger.shared.refresh();
                }
            });
        }
    }

}
