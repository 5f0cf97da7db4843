package io.zalvolix.smartplan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import io.zalvolix.smartplan.Model.SegmentMetadata;
import io.zalvolix.smartplan.Navigation.NavigationClient;
import io.zalvolix.smartplan.Navigation.ShiftNavigationClient;
import io.zalvolix.smartplan.Util.Javascript;

import java.util.ArrayList;

public class ShiftRefreshableBrowserFragment extends RefreshableBrowserFragment {

    private TabLayout tabLayout = null;
    private View view = null;

    public static ShiftRefreshableBrowserFragment newInstance(String targetUrl) {
        Bundle args = new Bundle();
        args.putString("targetUrl", targetUrl);
        ShiftRefreshableBrowserFragment fragment = new ShiftRefreshableBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected NavigationClient createNavigationClient() {
        // The shift client is given this fragment rather than only the WebView.
        return new ShiftNavigationClient(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept for addSegmentedControl, which therefore requires onCreateView to
        // have run first.
        view =  super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    public void actionShowInfo() {
        getWebView().evaluateJavascript(Javascript.tryCatch("shiftGotoTab('info');"), null);
    }

    public void actionShowHandOverShift() {
        getWebView().evaluateJavascript(Javascript.tryCatch("shiftGotoTab('handover');"), null);
    }

    public void actionShowEditShift() {
        getWebView().evaluateJavascript(Javascript.tryCatch("shiftGotoTab('edit');"), null);
    }

    public void actionShowWorklogInfo() {
        getWebView().evaluateJavascript(Javascript.tryCatch("shiftGotoTab('worklog-info');"), null);
    }

    public void actionShowAttendance() {
        getWebView().evaluateJavascript(Javascript.tryCatch("shiftGotoTab('attendance');"), null);
    }

    /**
     * Tabs are built only once; later calls just move the selection. An empty list leaves the tabs
     * untouched. Each tab's tag is its position in the list.
     */
    public void addSegmentedControl(ArrayList<SegmentMetadata> segments) {
        if (segments.isEmpty()) {
            return;
        }
        if (tabLayout != null) {
            selectTab(segments);
            return;
        }
        tabLayout = view.findViewById(R.id.tabLayout);
        for(int index = 0; index < segments.size(); index++) {
            SegmentMetadata segment = segments.get(index);
            TabLayout.Tab newTab = tabLayout.newTab().setText(segment.getTitle());
            newTab.setTag(index);
            tabLayout.addTab(newTab);
        }
        // The selection is set before the listener is attached, so the initial selection does not
        // call shiftGotoTab.
        selectTab(segments);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Index 0 and 1 map to different page tabs on worklog URLs. Index 2 always opens
                // edit, and other indexes do nothing.
                boolean isWorklog = getWebView().getUrl().contains("/worklog/");
                int index = (int)tab.getTag();
                if (index == 0) {
                    if (isWorklog) {
                        actionShowWorklogInfo();
                    } else {
                        actionShowInfo();
                    }
                } else if (index == 1) {
                    if (isWorklog) {
                        actionShowAttendance();
                    } else {
                        actionShowHandOverShift();
                    }
                } else if (index == 2) {
                    actionShowEditShift();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private int getIndexOfSelected(ArrayList<SegmentMetadata> segments) {
        int i = 0;
        for (SegmentMetadata segment : segments) {
            if (segment.getSelected()) {
                return i;
            }
            i++;
        }
        // With no segment marked selected, the first tab is used.
        return 0;
    }

    private void selectTab(ArrayList<SegmentMetadata> segments) {
        if (tabLayout == null) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(getIndexOfSelected(segments));
        if (tab == null) {
            return;
        }
        tab.select();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_segments_refreshable_browser;
    }
}
