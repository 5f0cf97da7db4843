package io.zalvolix.smartplan.Navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.zalvolix.smartplan.AppDelegate;
import io.zalvolix.smartplan.EmployeePushActivity;
import io.zalvolix.smartplan.ErrorActivity;
import io.zalvolix.smartplan.LoginActivity;
import io.zalvolix.smartplan.MainActivity;
import io.zalvolix.smartplan.Model.Settings;
import io.zalvolix.smartplan.PresentActivity;
import io.zalvolix.smartplan.PushActivity;
import io.zalvolix.smartplan.R;
import io.zalvolix.smartplan.SchedulePushActivity;
import io.zalvolix.smartplan.ShiftPresentActivity;
import io.zalvolix.smartplan.Util.Badger;
import io.zalvolix.smartplan.Util.Javascript;
import io.zalvolix.smartplan.Util.State;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Client for the whole 'navigation' (to which pages can be navigated etc.) of the web application.
 */

public class NavigationClient extends WebViewClient {
    //Depending on the navigation to a specific URL, starting additional activities is needed (so that each activity is associated to a specific URL). The detection is done via keywords on the URL. We put the keywords in here.
    public static final Map<String, String> ANDROID_HEADER = new HashMap<String, String>() {{
        // Extra header sent with every page this client loads into the WebView itself (see the
        // loadUrl call below). External links opened in other apps do not get it.
        put("webview", "android2");
    }};
    /**
     * Route markers are matched with endsWith, so each one only applies as the final part of the
     * URL.
     */
    private static final String BACK = "#back";
    private static final String BACK_AND_LOAD = "#back&load";
    private static final String REROUT_TO_SCHEDULE = "#rerouteToSchedule";
    private static final String PLANS_AND_PUSH = "#plans&push";
    public static final String EXTRA_URL = "targetUrl";
    private static final String PUSH = "#push";

    private String TAG = "NavigationClient";

    //Used to determine the base domain when generating the subdomain URLs.
    private static final String ME = AppDelegate.HOST + "/me/";
    private static final String DEFAULT = AppDelegate.HOST + "/";
    private static final String EVENTS = AppDelegate.HOST + "/events/";
    private static final String MESSAGING = AppDelegate.HOST + "/messages/inbox";
    private static final String PEOPLE = AppDelegate.HOST + "/people/";
    private static final String PEOPLE_REPLACE = "#people&replace";
    private static final String PEOPLE_PUSH = "#people&push";
    private static final String LOGOUT = "?logout=true";
    private static final String ME_REPLACE = "me&replace";
    private static final String PRESENT = "#present";
    private static final String HTTPS = "https://";

    public SwipeRefreshLayout swipeRefreshLayout;
    public ActionBar supportActionBar;

    private static final String ERR_NAME_NOT_RESOLVED = "net::ERR_NAME_NOT_RESOLVED";
    private static final String ERR_ADDRESS_UNREACHABLE = "net::ERR_ADDRESS_UNREACHABLE";

    public Activity activity; //run by different activities
    public WebView webView = null;
    private String firstURL = null;

    public NavigationClient(WebView view) {
        this.webView = view;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        this.webView = view;
        return this.performURL(url);
    }

    /**
     * Routes a URL by its suffix or keywords. True means the WebView must not load it. False means
     * the WebView goes on loading it. The activity field must be set before this runs.
     */
    public Boolean performURL(final String url) {
        Log.v(TAG, "=> " + url);
        Activity activity = getActivity();
        /*
        If we reach the URL with the #switch suffix from the MainActivity, the user wants to switch account.
        We need to find the selected subdomain and log him in as the user has selected.
         */
        AppDelegate appDelegate = (AppDelegate) getActivity().getApplication();

        // Account switching is only handled from MainActivity. Storing the subdomain and
        // restarting MainActivity makes it load the selected account.
        if (activity instanceof MainActivity && url.endsWith(AppDelegate.HOST + "/#switch")) {
            Log.d(TAG, "Switching accounts?");
            String subdomain = getSubdomain(url);
            appDelegate.getStorage().setUrl(subdomain);
            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
            return true;
        }

        //If we reach the URL of a subdomain page that has the /?next=/ parameter in the URL, the login has expired. We present the login for that subdomain.
        String currentUrl = appDelegate.getStorage().getUrl();
        String baseDomain = getBaseDomain(AppDelegate.HOST);
        // This only applies when an account URL is already stored. A "/?next=/" on the base domain
        // then means the session expired, and that subdomain's login is shown.
        if (currentUrl != null && url.contains(baseDomain + "/?next=/")) {
            Log.d(TAG, "Server detected auth error?");
            String subdomain = getSubdomain(url);
            LoginActivity.present(getActivity(), subdomain);
            return true;
        }

        // URLs ending in "#push" and attachment URLs skip this suffix routing and are handled in
        // the else branch at the bottom.
        if (!url.endsWith(PUSH) && !url.contains("/attachments/")) { //URLs that has attachments don`t end with PUSH
            Log.d("NAVIGATION ***", url);

            if (url.endsWith(PRESENT)) {
                if (url.contains("/shift/") || url.contains("/worklog/")) {
                    Intent intent = new Intent(getActivity(), ShiftPresentActivity.class);
                    intent.putExtra(EXTRA_URL, url);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_anim);
                } else {
                    //In a new activity, we load a webpage, and push the new activity onto the stack.
                    //The link send us to a PresentActivity
                    Intent intent = new Intent(getActivity(), PresentActivity.class);
                    intent.putExtra(EXTRA_URL, url);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_anim);
                }
                return true;

            } else if (url.endsWith(PLANS_AND_PUSH)) {
                Activity mainActivity = getActivity();

                if (getActivity() instanceof MainActivity) {
                    // If we select plans at the main activitiy's navigation menu
                    Activity mActivity = getActivity();
                    ((MainActivity) mActivity).selectTab(1);
                    Intent intent = new Intent(mainActivity, SchedulePushActivity.class);
                    intent.putExtra(EXTRA_URL, url);

                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left_25p);

                } else {
                    Intent intent = new Intent(mainActivity, SchedulePushActivity.class);
                    intent.putExtra(EXTRA_URL, url);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left_25p);
                }
                return true;

            } else if (url.endsWith(ME_REPLACE)) {
                //The link send us to the Profile tab

                Activity mainActivity = getActivity();

                // Outside MainActivity, CLEAR_TOP returns to the existing MainActivity instead of
                // stacking a new one.
                if (mainActivity instanceof MainActivity) { //Profile / Account is selected and the user in the MainActivity
                    MainActivity activity1 = (MainActivity) getActivity();
                    activity1.selectTab(0);
                } else {
                    Intent intent = new Intent(mainActivity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainActivity.startActivity(intent);
                }
                return true;

            } else if (url.endsWith(PEOPLE_REPLACE)) {
                //The link send us to the People tab
                MainActivity activity1 = (MainActivity) getActivity();
                // The cast assumes this suffix only arrives while MainActivity is current.
                activity1.selectTab(4);
                return true;

            } else if (url.endsWith(PEOPLE_PUSH)) {
                Activity mainActivity = getActivity();

                if (mainActivity instanceof MainActivity) { //People is selected and the user in the MainActivity
                    MainActivity activity1 = (MainActivity) getActivity();
                    activity1.selectTab(4);
                    Intent intent = new Intent(getActivity(), EmployeePushActivity.class);
                    intent.putExtra(EXTRA_URL, url);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left_25p);
                } else {
                    Intent intent = new Intent(getActivity(), EmployeePushActivity.class);
                    intent.putExtra(EXTRA_URL, url);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left_25p);
                }
                return true;

            } else if (url.endsWith(BACK)) {
                getActivity().finish();
                return false;
            } else if (url.endsWith(REROUT_TO_SCHEDULE)) {
                //==> Back to the Schedule tab
                // We close all activities until the MainActivity is reached
                Intent intent = new Intent(AppDelegate.getContext(), MainActivity.class);
                // CLEAR_TOP and the EXIT extra close every activity above MainActivity.
                // State.reroutToSchedule tells MainActivity why it was resumed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_from_left_25p, R.anim.slide_out_to_right);
                State.reroutToSchedule = true;
                final String targetUrl = url.replace(REROUT_TO_SCHEDULE, "");
                // After 1000 ms the stripped URL is dispatched again with the plans-push suffix, on
                // the main thread, so it takes the PLANS_AND_PUSH branch from MainActivity.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavigationClient.this.activity = AppDelegate.appDelegate.mainActivity;
                        performURL(targetUrl + PLANS_AND_PUSH);
                    }
                }, 1000);
                return false;
            } else if (url.endsWith(BACK_AND_LOAD)) {
                Log.d("XX", "" + AppDelegate.appDelegate.mainActivity);

                // Strip the BACK_AND_LOAD suffix and load the rest in the messaging page
                String newURL = url.substring(0, url.length() - 10);
                AppDelegate.appDelegate.mainActivity.messagingPage.loadUri(Uri.parse(newURL));
                getActivity().finish();
                return false;

            } else if (!url.startsWith(HTTPS) || !isAppHost(url, baseDomain)) {
                //It is for the external links

                Uri uri = Uri.parse(url);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // There is not app which can fulfill the request to the link!
                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            } else {

                if (url.endsWith(LOGOUT)) {

                    // Logout clears the stored account URL and both push endpoint ARNs, so no
                    // account stays selected.
                    appDelegate.getStorage().setUrl(null);
                    LoginActivity.present(getActivity(), null);
                    Settings.getInstance().setLastSendEndpointArn(null);
                    Settings.getInstance().setEndpointArn(null);
                    return true;
                }
                else
                    // We open the URL in the WebView
                    {
                        // firstURL keeps only the first URL loaded in this client. Later loads
                        // never replace it. Loaded here with the header, so the WebView does not
                        // load it a second time.
                        webView.loadUrl(url, ANDROID_HEADER);
                        if (firstURL == null) {
                            firstURL = url;
                        }

                        return true;
                    }

            }
        } else {
            //This url is for the profile pages or attached files...

            if (url.contains("plans") && url.contains("weeks")) {
                Intent intent = new Intent(getActivity(), SchedulePushActivity.class);
                intent.putExtra(EXTRA_URL, url);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left_25p);
                return true;
            } else if (url.contains("people") && !url.contains("upcomingfreeshifts") && !url.contains("shifts")) {
                Intent intent = new Intent(getActivity(), EmployeePushActivity.class);
                intent.putExtra(EXTRA_URL, url);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left_25p);
                return true;
            } else {
                Intent intent = new Intent(getActivity(), PushActivity.class);
                //Attachment URLs are opened without the content-disposition parameter
                String urlForAttachment = url.contains("/attachments/") ? url.replace("?content-disposition=attachment", "") : url;
                intent.putExtra(EXTRA_URL, urlForAttachment);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_to_left_25p);
                return true;
            }
        }
    }

    private String getSubdomain(String url) {
        return url.split("\\.")[0].split("//")[1];
    }

    /**
     * Matching is case-insensitive and needs an exact match or a dot boundary. For base "x.y",
     * "a.x.y" counts but "ax.y" does not. URLs without a host, such as mailto:, count as external.
     */
    private static boolean isAppHost(String url, String baseDomain) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        String domain = baseDomain.toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.webView = view;
        // DOM storage is turned on before the page script runs, for every page.
        view.getSettings().setDomStorageEnabled(true);
        super.onPageStarted(view, url, favicon);
        //Show swipeRefreshLayout spinning
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        //setAdminPanelHidden
        String adminPanelHidden = "window.adminPanelHidden = " + activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("adminPanelHidden", false);
        webView.evaluateJavascript(adminPanelHidden, null);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.webView = view;
        Log.i("------ PAGE FINISHED", url);
        //Flush cookies.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        //Getting title from WebView and set on the NavigationBar item.
        final String className = (url.contains("/plans/")) ? "location-headline" : "app-title";
        view.evaluateJavascript("try{document.getElementsByClassName('" + className + "')[0].innerHTML;}catch(e){}", new ValueCallback<String>() {

            @Override
            public void onReceiveValue(String resultCallback) {
                // evaluateJavascript returns a JSON value. A missing element yields null, and only
                // a string result becomes the action bar title.
                JsonReader reader = new JsonReader(new StringReader(resultCallback));
                reader.setLenient(true);
                try {
                    if(reader.peek() != JsonToken.NULL){
                        if (reader.peek() == JsonToken.STRING) {
                            //get the current token
                            String msg = reader.nextString();

                                if (msg != null) {
                                    if (supportActionBar != null) {
                                        supportActionBar.setTitle(msg);
                                    }
                                }
                            }
                        }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        //Setting title of present activity
        String native_title_js = "(function() { let e = document.getElementById('native-title'); if (e) {console.log(e); return e.innerText} else return ''})()";
        view.evaluateJavascript(native_title_js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (!value.equals("\"\"") && activity.getClass().isAssignableFrom(PresentActivity.class)) {
                    // The result is a JSON string, so the first and last characters are the
                    // quotes. Escaped newlines are removed from the text between them.
                    String title = value.substring(1, value.length() - 1);

                    title = title.replace("\\n", "");
                    PresentActivity presentActivity = (PresentActivity) activity;
                    presentActivity.toolbar.setTitle(title);

                }
            }
        });

        //Setting badges of MainActivity
        String badgesScript = Javascript.tryCatch(Javascript.getBadges());
        view.evaluateJavascript(badgesScript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                if (result == null || result.equals("null")) return;

                //badge values are as string
                String badgeString = result.substring(1, result.length() - 1);

                String[] components = badgeString.split(",");

                int[] counts = new int[components.length];

                for (int i = 0; i < components.length; i++) {
                    String countString = components[i];

                    countString = countString.replace("\\n", "");
                    countString = countString.replaceAll("\\s","");
                    Integer count = Integer.valueOf(countString);

                    counts[i] = countString == null ? 0 : count;
                }

                Badger.shared.refresh(counts);
            }
        });

        // The owner is notified before the spinner stops and before the base class handles the
        // finished page.
        if (navigationClientCallback != null) {
            navigationClientCallback.onPageLoadingFinished(view, url);
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        super.onPageFinished(view, url);
    }

    /**
     * Keeps the last two dot-separated parts. A path after the last dot stays attached, e.g.
     * "x.y/me/" gives "x.y/me/". Input without any dot throws ArrayIndexOutOfBoundsException.
     */
    private static String getBaseDomain(String url) {
        String[] components = url.split("\\.");
        return components[(components.length - 2)] + "." + components[components.length - 1];
    }

    public static String[] generateSubdomainUrls(String subdomain) {
        return new String[]{
                HTTPS + subdomain + "." + getBaseDomain(ME),     // My profile
                HTTPS + subdomain + "." + getBaseDomain(DEFAULT),
                HTTPS + subdomain + "." + getBaseDomain(EVENTS),  // Events
                HTTPS + subdomain + "." + getBaseDomain(MESSAGING),       // Messaging
                HTTPS + subdomain + "." + getBaseDomain(PEOPLE),     // People
        };
    }

    /**
     * False when there is no connectivity service or no active network, and also when the active
     * network is not connected.
     */
    public static boolean isNetworkStatusAvailable (Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfos = cm.getActiveNetworkInfo();
            return netInfos != null && netInfos.isConnected();
        }
        return false;
    }

    private Activity getActivity() {
        return activity;
    }

    /**
     * ErrorActivity replaces the current activity instead of stacking on top of it.
     */
    private void startErrorActivity() {
        Intent intent = new Intent(getActivity(), ErrorActivity.class);

        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only name-resolution and unreachable-address failures open ErrorActivity. Any other
        // error is left to the base class. Descriptions must match exactly.
        if (description.equals(ERR_NAME_NOT_RESOLVED) || description.equals(ERR_ADDRESS_UNREACHABLE)) {
            startErrorActivity();
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The request-based callback forwards to the legacy one, so both API paths use the same
        // error filter. Only the page itself counts: a failed image or script does not close it.
        if (request.isForMainFrame()) {
            this.onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }
    }

    private NavigationClientCallback navigationClientCallback;

    /**
     * Only one callback is kept. A second call replaces the first one.
     */
    public void setNavigationClientCallback(NavigationClientCallback clientCallback) {
        navigationClientCallback = clientCallback;
    }

    public interface NavigationClientCallback {
        void onPageLoadingFinished(WebView webView,  String url);
    }

}
