/*
 * Keeps the latest badge counts for the five bottom-navigation tabs and draws them as numbered
 * badges. It also handles push payloads by choosing which page to refresh. refresh runs only once
 * the app delegate, main activity and navigation view all exist. processPayload first classifies a
 * payload by its URL and then refreshes the events, schedules, pushed thread or messaging page.
 */
package io.zalvolix.smartplan.Util;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.zalvolix.smartplan.AppDelegate;
import io.zalvolix.smartplan.R;

import java.util.Map;

public class Badger {
    public static final Badger shared = new Badger();
    /**
     * Counts in tab order: me, schedule, events, messaging, employees; the no-argument refresh
     * reapplies them.
     */
    int[] latest = new int[]{0,0,0,0,0};

    public void refresh(){
        refresh(latest);
    }

    public void refresh(int[] badges) {
        // latest is assigned only after these checks, so counts passed before the navigation view
        // exists are not kept.
        if (AppDelegate.appDelegate == null) { return; }
        if (AppDelegate.appDelegate.mainActivity == null) { return; }
        if (AppDelegate.appDelegate.mainActivity.bottomNavigationView == null) { return; }
        BottomNavigationView bottomNavigationView = AppDelegate.appDelegate.mainActivity.bottomNavigationView;
        latest = badges;
        // A missing flag counts as visible; the value comes from the same "Prefs" file that
        // SystemStorage uses.
        boolean adminPanelVisible = !(AppDelegate.appDelegate.mainActivity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("adminPanelHidden", false));
        int[] items = new int[] {R.id.action_me, R.id.action_schedule, R.id.action_events, R.id.action_messaging, R.id.action_employees};
        for (int i = 0; i < items.length; i++) {
            int badgeValue = 0;
            // A shorter array pads with zero; for example, {3,1} shows 3 on me and 1 on schedule
            // and hides the other three badges.
            if (badges.length > i) {
                badgeValue = badges[i];
            }
            BadgeDrawable drawable = bottomNavigationView.getOrCreateBadge(items[i]);

            drawable.setNumber(badgeValue);
            // The employees badge stays hidden while the admin panel is hidden
            if (i == 4 && !adminPanelVisible) {
                drawable.setVisible(false);
            } else {
                // A zero or negative count hides the badge instead of showing a number.
                drawable.setVisible(badgeValue > 0);
            }
            drawable.setBackgroundColor(AppDelegate.getContext().getResources().getColor(R.color.colorHighlight));
            drawable.setBadgeTextColor(Color.WHITE);
        }
    }

    // Infer if possible what activity, set that to refresh.
    public void processPayload(Map<String, String> data) {
        if (AppDelegate.appDelegate.mainActivity.bottomNavigationView == null) { return; }
        String url = data.get("url");
        if (url == null) { return; }
        // The URL path overrides any type sent in the payload; for example, a URL containing
        // "/thread/" becomes "message".
        if (url.contains("/shift/") || url.contains("/plans/") || url.contains("/worklog/")) {
            data.put("type", "activity");
        } else if (url.contains("/thread/")) {
            data.put("type", "message");
        }
        String type = data.get("type");

        if (type == null) { return; }
        if ("activity".equals(type)) {
            // Activity pushes refresh the events page only while that tab is selected, and the
            // schedules page otherwise.
            if (AppDelegate.appDelegate.mainActivity.bottomNavigationView.getSelectedItemId() == R.id.action_events) {
                AppDelegate.appDelegate.mainActivity.eventsPage.refresh();
            } else {
                AppDelegate.appDelegate.mainActivity.schedulesPage.refresh();
            }
        } else if ("message".equals(type)) {
            // An open pushed screen, held by weak reference, takes the message refresh instead of
            // the messaging page.
            if (AppDelegate.appDelegate.pushActivity != null && AppDelegate.appDelegate.pushActivity.get() != null) {
                AppDelegate.appDelegate.pushActivity.get().fragment.refresh();
            } else {
                AppDelegate.appDelegate.mainActivity.messagingPage.refresh();
            }
        }
    }
}
