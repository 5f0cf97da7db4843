package io.zalvolix.smartplan.widget

/**
 * Action string for scheduled widget refresh broadcasts.
 */
private const val ACTION_SCHEDULED_UPDATE = "com.smartplan.SCHEDULED_UPDATE"
