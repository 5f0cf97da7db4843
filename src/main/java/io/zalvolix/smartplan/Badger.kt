/*
 * Caches the latest badge counts and writes them onto the tab bar's badges. Zero counts are
 * hidden, and the employees badge is also hidden whenever the stored admin-panel flag is set.
 */
package io.zalvolix.smartplan

import android.graphics.Color
import io.zalvolix.smartplan.screens.Tabs

// Singleton for updating the tab-bar badges.
object Badger {

    var latest = UI.Badges(0, 0, 0, 0, 0)

    fun removeActivityBadge() {
        Tabs.tabbar.getOrCreateBadge(R.id.activity).run {
            number = 0
            isVisible = false
        }
    }

    /**
     * Calling with no argument re-applies the cached counts, for example after the admin-panel
     * flag changes.
     */
    fun refresh(badges: UI.Badges = latest) {
        latest = badges

        val hideEmployees: Boolean = State.storage.getBoolean("adminPanelHidden", false)

        val tabs: Map<Int, Int> = mapOf(
            R.id.me to badges.me,
            R.id.rotas to badges.rotas,
            R.id.activity to badges.activity,
            R.id.messages to badges.messages,
            R.id.employees to badges.employees)

        for ((itemID, count) in tabs) {
            Tabs.tabbar.getOrCreateBadge(itemID).run {
                number = count
                isVisible = count > 0
                // Runs after the count rule, so the flag hides the badge even when the count is 5.
                if (hideEmployees && itemID == R.id.employees) isVisible = false
                backgroundColor = App.shared.resources.getColor(R.color.accent)
                setBadgeTextColor(Color.WHITE)
            }
        }
    }
}
