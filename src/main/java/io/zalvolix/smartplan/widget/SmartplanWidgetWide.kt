/*
 * A second provider class that inherits all behavior from SmartplanWidget.
 */
package io.zalvolix.smartplan.widget

open class SmartplanWidgetWide : SmartplanWidget()
