/*
 * Activity that shows the login flow in a full-screen WebView. The start page is a pending
 * State.activationURL if one is set, which is used up here; otherwise it is the login host, or a
 * subdomain's root when one is passed in. Third-party cookies, JavaScript and DOM storage are
 * turned on, and Back goes through the WebView's history before leaving.
 */
package io.zalvolix.smartplan;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import io.zalvolix.smartplan.Navigation.LoginNavigationClient;
import io.zalvolix.smartplan.Navigation.NavigationClient;
import io.zalvolix.smartplan.Util.State;

public class LoginActivity extends AppCompatActivity {
    /**
     * Intent extra key for the start subdomain; a missing extra reads as null and leads to the
     * login host.
     */
    private static String EXTRA_SUBDOMAIN = "EXTRA_SUBDOMAIN";

    private WebView webView;
    private LoginNavigationClient navigationClient;

    /**
     * Use this method to navigate to LoginActivity.
     * @param from origin context
     * @param subdomain start subdomain, if you do not know it - set as null
     */
    public static void present(Activity from, String subdomain) {
        Intent intent = new Intent(from, LoginActivity.class);
        intent.putExtra(EXTRA_SUBDOMAIN, subdomain);
        from.startActivity(intent);
        // The calling activity is finished, so Back from login does not return to it.
        from.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String start_page = null;

        String subdomain = getIntent().getStringExtra(EXTRA_SUBDOMAIN);

        if (State.activationURL != null) {
            start_page = State.activationURL.toString();
        } else {
            start_page = loginUrl(subdomain);
        }
        // Cleared after reading, so the activation URL is used by one launch only.
        State.activationURL = null;
        
        this.webView = new WebView(this);
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookie control exists only from API 21.
            cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        }

        this.navigationClient = new LoginNavigationClient();
        // The client needs this activity set before pages begin loading.
        navigationClient.activity = this;
        webView.setWebViewClient( this.navigationClient );
        webView.setWebChromeClient( new WebChromeClient() );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(start_page, NavigationClient.ANDROID_HEADER);
        setContentView(webView);
    }

    private String loginUrl(String subdomain) {
        if (subdomain == null) {
            return  "https://" + AppDelegate.LoginHost + "/login/";
        } else {
            return  "https://" + subdomain + "." + AppDelegate.HOST+ "/";
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the login pages first, and closes the activity only when there is no
        // history left.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
