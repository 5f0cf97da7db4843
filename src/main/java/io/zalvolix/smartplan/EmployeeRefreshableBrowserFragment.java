/*
 * Browser fragment for pages with segments: it uses a layout with a TabLayout and installs an
 * EmployeeNavigationClient, which reports the page's segments after each load. The first non-empty
 * report builds one tab per segment and selects the chosen one. Later reports only change the
 * selection. Selecting a tab at position 0, 1 or 2 asks the page to switch to shifts, absence or
 * hours.
 */
package io.zalvolix.smartplan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import io.zalvolix.smartplan.Model.SegmentMetadata;
import io.zalvolix.smartplan.Navigation.NavigationClient;
import io.zalvolix.smartplan.Util.Javascript;

import java.util.ArrayList;

/**
 * A simple {@link BrowserFragment} subclass.
 * Use the {@link EmployeeRefreshableBrowserFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EmployeeRefreshableBrowserFragment extends RefreshableBrowserFragment {
    private TabLayout tabLayout = null;
    /**
     * Kept so the tab layout can be found when segments arrive later from the client callback.
     */
    private View view = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment EmployeeRefreshableBrowserFragment.
     */
    public static EmployeeRefreshableBrowserFragment newInstance(String targetUrl) {
        EmployeeRefreshableBrowserFragment fragment = new EmployeeRefreshableBrowserFragment();
        Bundle args = new Bundle();
        args.putString("targetUrl", targetUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected NavigationClient createNavigationClient() {
        return new EmployeeNavigationClient(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_segments_refreshable_browser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    public void actionShowShifts() {
        // Needs the view to exist; getWebView returns null after onDestroyView.
        getWebView().evaluateJavascript(Javascript.tryCatch("goToTab(\"shifts\");"), null);
    }

    public void actionShowAbsence() {
        getWebView().evaluateJavascript(Javascript.tryCatch("goToTab(\"absence\");"), null);
    }

    public void actionShowPriorShifts() {
        getWebView().evaluateJavascript(Javascript.tryCatch("goToTab(\"hours\");"), null);
    }

    public void addSegmentedControl(ArrayList<SegmentMetadata> segments) {
        // An empty report builds no tabs, so a later non-empty one can still build them.
        if (segments.isEmpty()) return;

        // Once tabs exist, later reports only change the selection; titles and count stay as first
        // built.
        if (tabLayout != null) {
            selectTab(segments);
            return;
        }

        tabLayout = view.findViewById(R.id.tabLayout);

        for(int i = 0; i < segments.size(); i++) {
            SegmentMetadata item = segments.get(i);
            TabLayout.Tab tab = tabLayout.newTab().setText(item.getTitle());
            tab.setTag(i); // to recognise tab, because we do not know amount of them
            tabLayout.addTab(tab);
        }

        // Selected before the listener is attached, so the first selection does not send a goToTab
        // call.
        selectTab(segments);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tags above 2 do nothing: with four segments, tapping the fourth tab (tag 3)
                // calls no action.
                int tag = (int) tab.getTag();

                if (tag == 0) {
                    actionShowShifts();
                } else if (tag == 1) {
                    actionShowAbsence();
                } else if (tag == 2) {
                    actionShowPriorShifts();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // do nothing
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // do nothing
            }
        });
    }

    private int getIndexOfSelected(ArrayList<SegmentMetadata> segments) {
        for (int i = 0; i < segments.size(); i++) {
            SegmentMetadata item = segments.get(i);

            if (item.getSelected()) return i;
        }

        // With no segment marked selected, the first tab is used.
        return 0;
    }

    private void selectTab(ArrayList<SegmentMetadata> segments) {
        if (tabLayout == null) return;

        TabLayout.Tab tab = tabLayout.getTabAt(getIndexOfSelected(segments));
        // A selected index past the built tabs, for example from a later report with more
        // segments, gives null and is skipped.
        if (tab == null) return;
        tab.select();
    }
}
