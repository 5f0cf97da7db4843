/*
 * Immutable record of one shift: day label, start and end times, job and URL.
 */
package io.zalvolix.smartplan.widget

data class Shift (
    val day: String,
    val start: String,
    val end: String,
    val job: Job,
    val url: String
)
