/*
 * Shared string key constants. Account and URL have the same value.
 */
package io.zalvolix.smartplan.utils

object Keys {
    const val Pushed = "pushed"
    const val Account = "url"
    const val URL = "url"
    const val AdminPanelHidden = "adminPanelHidden"
    const val ImageName = "imageName"
    const val URLs = "urls"
    const val Tabs = "tabs"
    const val WidgetData = "widgetdata"
    const val Storage = "Prefs"
}
