/*
 * Hosts the app's main screen: five web pages (Me, Schedules, Events, Messaging, Employees) in a
 * ViewPager that a bottom navigation bar drives. onCreate sends the user to login or to an error
 * screen, or builds the pager from the stored subdomain, then applies any tab the launch intent or
 * shared State asks for. Tab taps move the pager, and page changes update the title, activate that
 * page's browser and refresh some pages. Location, permission and activity results are passed on
 * to the Me page's WebView, Locator and Web404Handler.
 */
package io.zalvolix.smartplan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;
import io.zalvolix.smartplan.Navigation.MeNavigationClient;
import io.zalvolix.smartplan.Navigation.NavigationClient;
import io.zalvolix.smartplan.Util.Locator;
import io.zalvolix.smartplan.Util.Postal;
import io.zalvolix.smartplan.Util.State;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    private final String TAG = MainActivity.class.getSimpleName();

    public BottomNavigationView bottomNavigationView;
    /**
     * Stored site URL read in onCreate; createViewPager builds every tab's URL from it, so it must
     * be set before the pager is created.
     */
    private String subdomain;

    /**
     * These page fields stay null until createViewPager runs, so every user here checks for null
     * first.
     */
    public MeRefreshableBrowserMenuFragment mePage = null;
    public RefreshableBrowserFragment schedulesPage = null;
    public RefreshableBrowserFragment eventsPage = null;
    public RefreshableBrowserFragment messagingPage = null;
    public RefreshableBrowserFragment employeesPage = null;

    /**
     * Latches after the first accepted setTabs call, so later labels from the page are ignored.
     */
    private boolean didSetTabs = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureSentry();

        // Registered before any other work so that other code reaching the activity through
        // AppDelegate sees this instance.
        AppDelegate.appDelegate.mainActivity = this;

        AppDelegate application = (AppDelegate) getApplication();
        // A launch URI counts as an activation link: when present, login is shown even if a
        // subdomain is already stored.
        State.activationURL = getIntent().getData();

        if (NavigationClient.isNetworkStatusAvailable(getApplicationContext())) {
            subdomain = application.getStorage().getUrl();
            if (subdomain == null || State.activationURL != null) {
                LoginActivity.present(this, null);
            } else {
                Postal.shared.register();
                setContentView(R.layout.activity_main);
                Toolbar toolbar = findViewById(R.id.toolbar_main);
                setSupportActionBar(toolbar);
                // Only this branch creates the content view and the navigation bar; after the
                // login or error branch, bottomNavigationView stays null and the selectTab calls
                // below only refresh non-null pages.
                createViewPager();
            }
        } else {
            startErrorActivity();
        }

        // The flag is cleared before use so the reroute to Schedules happens once.
        if (State.reroutToSchedule) {
            State.reroutToSchedule = false;
            selectTab(1);
        }

        String targetUrl = getIntent().getStringExtra("url");
        if (targetUrl != null) {
            // Intent URLs are routed by path: shift, plan and worklog links open Events (tab 2);
            // thread links open Messaging (tab 3) and also present that URL in PresentActivity
            // over it.
            if (targetUrl.contains("/shift/") || targetUrl.contains("/plans/") || targetUrl.contains("/worklog/")) {
                selectTab(2);
            } else if (targetUrl.contains("/thread/")) {
                selectTab(3);
                Intent presentActivity = new Intent(this, PresentActivity.class);
                presentActivity.putExtra("targetUrl", targetUrl);
                startActivity(presentActivity);
                overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_anim);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes the WebView of each page that has been created; pages are still null on the
        // login and error paths.
        if (mePage != null && mePage.getWebView() != null) mePage.getWebView().onResume();
        if (schedulesPage != null && schedulesPage.getWebView() != null) schedulesPage.getWebView().onResume();
        if (eventsPage != null && eventsPage.getWebView() != null) eventsPage.getWebView().onResume();
        if (messagingPage != null && messagingPage.getWebView() != null) messagingPage.getWebView().onResume();
        if (employeesPage != null && employeesPage.getWebView() != null) employeesPage.getWebView().onResume();

        // Network is checked again on every resume; losing it replaces this screen with the error
        // activity.
        if (!NavigationClient.isNetworkStatusAvailable(getApplicationContext())) {
            startErrorActivity();
        }
    }

    /**
     * Index is 0–4, matching both the pager order and the menu ids below. Setting the selected
     * item fires the navigation listener, which moves the pager. Me and Employees also reload when
     * chosen here, even without the bar.
     */
    public void selectTab(int index) {

        Map<Integer, Integer> mapping = new HashMap<Integer, Integer>() {
            {
                put(0, R.id.action_me);
                put(1, R.id.action_schedule);
                put(2, R.id.action_events);
                put(3, R.id.action_messaging);
                put(4, R.id.action_employees);
            }
        };

        if (bottomNavigationView != null) {

            // Any index outside 0–4 has no mapping.
            int menuId = mapping.get(index);
            bottomNavigationView.setSelectedItemId(menuId);
        }


        if (index == 0 && mePage != null) {
            mePage.refresh();
        }
        if (index == 4 && employeesPage != null) {
            employeesPage.refresh();
        }

    }

    private ViewPager createViewPager() {

        ViewPager viewPager = findViewById(R.id.viewPager);

        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Generate URLs to load
        String[] urls = NavigationClient.generateSubdomainUrls(subdomain);
        // The urls array is indexed in the same order as the tabs, so urls[0] is Me and urls[4] is
        // Employees.
        mePage = MeRefreshableBrowserMenuFragment.newInstance(urls[0], this);
        schedulesPage = RefreshableBrowserFragment.newInstance(urls[1]);
        eventsPage = RefreshableBrowserFragment.newInstance(urls[2]);
        messagingPage = RefreshableBrowserFragment.newInstance(urls[3]);
        employeesPage = RefreshableBrowserFragment.newInstance(urls[4]);

        // Insertion order fixes each page's position, which the menu mapping and the
        // onPageSelected checks rely on.
        adapter.addFragment(mePage, "Me");
        adapter.addFragment(schedulesPage, "Schedules");
        adapter.addFragment(eventsPage, "Events");
        adapter.addFragment(messagingPage, "Messaging");
        adapter.addFragment(employeesPage, "Employees");

        // We don't destroy any of them until the activity is destroyed
        viewPager.setOffscreenPageLimit(Integer.MAX_VALUE);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Change title
                MainActivity.this.getSupportActionBar().setTitle(adapter.getPageTitle(position));

                // Every page added above is a RefreshableBrowserFragment, so this cast holds for
                // any position.
                RefreshableBrowserFragment fragment = (RefreshableBrowserFragment) adapter.getItem(position);
                fragment.makeBrowserActive();

                if (position == 0) {
                    // After a 500 ms delay the Me page asks its MeNavigationClient to check punch
                    // clock access; navigationClient is checked again when the delay ends.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.navigationClient != null) {
                                ((MeNavigationClient) fragment.navigationClient).checkPunchClockAccess(fragment.getWebView());
                            }
                        }
                    }, 500);
                }

                if (position == 2) { // Events
                    // Events reloads on every visit, unlike the other pages.
                    if (eventsPage != null) {
                        eventsPage.refresh();
                    }
                }

                // Toggle context menu button
                boolean shouldShow = fragment.showSendMessageButton;
                // Each page keeps its own send and context button flags, so the toolbar buttons
                // follow the page now shown.
                fragment.changeSendMenuItemVisibility(fragment.showContextMenuButton, shouldShow, false, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Apply OnItemSelectedListener to tabs
        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Logs the page recorded before the change; each case below records the new index
                // in AppDelegate before moving the pager.
                Log.i("33333 PREV", AppDelegate.appDelegate.currentPage + "");
                switch (item.getItemId()) {
                    case R.id.action_me:
                        AppDelegate.appDelegate.currentPage = 0;
                        Log.d(TAG, "Selected 'Me'");
                        // Passing false switches pages without a scroll animation; the change
                        // still fires onPageSelected.
                        viewPager.setCurrentItem(0, false);
                        break;
                    case R.id.action_schedule:
                        AppDelegate.appDelegate.currentPage = 1;
                        Log.d(TAG, "Selected 'Schedule'");
                        viewPager.setCurrentItem(1, false);
                        break;
                    case R.id.action_events:
                        AppDelegate.appDelegate.currentPage = 2;
                        Log.d(TAG, "Selected 'Events'");
                        viewPager.setCurrentItem(2, false);
                        break;
                    case R.id.action_messaging:
                        AppDelegate.appDelegate.currentPage = 3;
                        Log.d(TAG, "Selected 'Messaging'");
                        viewPager.setCurrentItem(3, false);
                        break;
                    case R.id.action_employees:
                        AppDelegate.appDelegate.currentPage = 4;
                        Log.d(TAG, "Selected 'Employees'");
                        viewPager.setCurrentItem(4, false);
                        break;
                }
                // Returning true lets the bar show the tapped item as selected.
                return true;
            }
        });

        // Assigned only after the listener is attached, so selectTab never picks an item before
        // the pager responds to it.
        bottomNavigationView = navView;

        return viewPager;
    }

    /**
     * Returns the position of the first checked menu item, or 0 if none is checked.
     * bottomNavigationView must already be set by createViewPager.
     */
    public int getSelectedIndex() {
        int selectedIndex = 0;
        Menu menu = bottomNavigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item != null && item.isChecked()) {
                selectedIndex = i;
                break;
            }
        }

        return selectedIndex;
    }

    public void startErrorActivity() {
        Intent intent = new Intent(this, ErrorActivity.class);
        startActivity(intent);
        finish();
    }

    public void setTabs(String[] data) {
        // The page's labels replace the bar's once, when it gives one label per tab.
        if (didSetTabs || bottomNavigationView == null || data.length != bottomNavigationView.getMenu().size()) return;
        for (int i = 0; i < data.length; i++) {
            bottomNavigationView.getMenu().getItem(i).setTitle(data[i]);
        }
        didSetTabs = true;
    }

    //<------------------>
    // SectionsPagerAdapter - Adapter for handling multiple web views
    //<------------------>
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * The two lists run in parallel: addFragment appends to both, so the same position gives a
         * page and its title.
         */
        private final List<Fragment> fragmentList = new ArrayList<>();
        private final List<String> fragmentTitleList = new ArrayList<>();

        SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        void addFragment(Fragment fragment, String fragmentTitle) {
            fragmentList.add(fragment);
            fragmentTitleList.add(fragmentTitle);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return this.fragmentList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.fragmentTitleList.get(position);
        }
    }

    //<------------------>
    // External Integrations
    //<------------------>

    private void configureSentry() {
        Context context = getApplicationContext();
        // Crash reporting is started before anything else in onCreate, so failures later in
        // startup can be reported.
        SentryAndroid.init(context, options -> options.setDsn(getSentryDsn()));
    }

    private String getSentryDsn() {
        // A fixed Base64 text is decoded as UTF-8 into the DSN string that configureSentry passes
        // to Sentry.
        byte[] data = Base64.decode("aHR0cHM6Ly8wNzA2NGI4M2Q3NDE0YjhmODdlZGUyMWVmNTJjMTJkMTowOGYwMjk5OWRhMzM0NTNiYTgzMjk0OWJkYTg3ODkxZEBzZW50cnkuaW8vMjMzNzky", Base64.DEFAULT);
        String sentryDsn = new String(data, StandardCharsets.UTF_8);

        return sentryDsn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on to Web404Handler, which matches them by request code.
        Web404Handler.deliverResult(requestCode, resultCode, data);
    }

    public void listenForLocation() {

        Locator.shared.listen(this, new Locator.ListenCallback() {
            @Override
            public void onPermissionRequest() {

            }

            @Override
            public void onLocation(Map<String, Double> coordinate) {
                // Coordinates are sent into the Me page as a NATIVE.locationSuccess call; the
                // timestamp is taken in the page when the script runs. mePage must already exist
                // from createViewPager.
                if (mePage.getWebView() == null) return;

                String postMessage = "NATIVE.locationSuccess({coords: {latitude: "
                        + coordinate.get("latitude")
                        + ", longitude: "
                        + coordinate.get("longitude")
                        + ", accuracy: "
                        + coordinate.get("accuracy")
                        + "},timestamp: new Date().getTime()})";
                mePage.getWebView().evaluateJavascript(postMessage, null);
            }

            @Override
            public void onError(Integer code) {
                if (mePage.getWebView() == null) return;

                // Failures reach the page as NATIVE.locationError with Locator's numeric code.
                String postMessage = "NATIVE.locationError({code: "
                        + code + "});";
                mePage.getWebView().evaluateJavascript(postMessage, null);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Web404Handler gets the first chance at the result; if it takes the result, Locator is
        // not told about it.
        if (Web404Handler.deliverPermission(requestCode, grantResults)) return;
        Locator.shared.permissionsChanged(grantResults);
    }

}
