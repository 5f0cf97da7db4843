/*
 * Shows a web page with a row of segment tabs above it, built from segment metadata the page
 * supplies. onCreateView keeps the view and resets the tabs. The first non-empty
 * addSegmentedControl fills the tab layout and follows the segment marked selected. After that,
 * tapping a tab makes the page switch sections through a goToTab script.
 */
package io.zalvolix.smartplan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import io.zalvolix.smartplan.Model.SegmentMetadata;
import io.zalvolix.smartplan.Util.Javascript;

import java.util.ArrayList;

public class MeRefreshableBrowserFragment extends RefreshableBrowserFragment {

    /**
     * Null means the tabs have not been built for the current view yet; addSegmentedControl uses
     * this to choose between building the tabs and only moving the selection.
     */
    private TabLayout tabLayout = null;
    private View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so addSegmentedControl can find the tab layout later; it must run before that
        // method. A new view has its own, still empty, tab layout.
        this.view = super.onCreateView(inflater, container, savedInstanceState);
        this.tabLayout = null;

        return view;
    }

    private void actionShowShifts() {
        // Each action runs goToTab in the page, wrapped by Javascript.tryCatch.
        getWebView().evaluateJavascript(Javascript.tryCatch("goToTab(\"shifts\");"), null);
    }

    private void actionShowAbsence() {
        getWebView().evaluateJavascript(Javascript.tryCatch("goToTab(\"absence\");"), null);
    }

    private void actionShowPriorShifts() {
        getWebView().evaluateJavascript(Javascript.tryCatch("goToTab(\"hours\");"), null);
    }

    /**
     * Tabs are built only on the first non-empty call for each view. Later calls only move the
     * selection, so new or renamed segments are ignored.
     */
    public void addSegmentedControl(ArrayList<SegmentMetadata> segments) {

        if (segments.isEmpty()) {
            return;
        }

        if (tabLayout != null) {
            selectTab(segments);
            return ;
        }

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        this.tabLayout = tabLayout;

        for (int i = 0; i < segments.size(); i++) {

            SegmentMetadata segment = segments.get(i);

            TabLayout.Tab tab = tabLayout.newTab().setText(segment.getTitle());
            // The tag stores the segment's position, which onTabSelected reads to choose the page
            // section.
            tab.setTag(i);
            tabLayout.addTab(tab);
        }

        // This runs before the listener is attached, so the first selection, and the automatic
        // selection of the first added tab, do not send goToTab back to the page.
        selectTab(segments);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = (int) tab.getTag();

                // Only positions 0, 1 and 2 map to the shifts, absence and hours sections; any
                // further segment is shown but does nothing when chosen.
                if (index == 0) {
                    actionShowShifts();
                } else if (index == 1) {
                    actionShowAbsence();
                } else if (index == 2) {
                    actionShowPriorShifts();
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

    /**
     * Returns the first segment marked selected, or 0 if none is. For example, flags false, true,
     * true give 1.
     */
    private int getIndexOfSelected(ArrayList<SegmentMetadata> segments) {

        int index = 0;

        for (int i = 0; i < segments.size(); i++) {
            SegmentMetadata segment = segments.get(i);

            if (segment.getSelected()) {
                index = i;
                break;
            }
        }

        return index;
    }

    private void selectTab(ArrayList<SegmentMetadata> segments) {

        if (tabLayout == null) {
            return;
        }

        int index = getIndexOfSelected(segments);

        // getTabAt returns null when the index is beyond the tabs built earlier, for example after
        // the page sends more segments; the selection then stays as it is.
        TabLayout.Tab tab = tabLayout.getTabAt(index);

        if (tab == null) {
            return;
        }

        // Once the listener is attached, this selection fires onTabSelected and makes the page
        // switch again.
        tab.select();
    }

    @Override
    public int getLayoutId() {
        // This layout must contain R.id.tabLayout, which addSegmentedControl looks up in the kept
        // view.
        return R.layout.fragment_segments_refreshable_browser;
    }
}
