/*
 * Immutable pair of a job's title and its integer colour.
 */
package io.zalvolix.smartplan.widget

data class Job (
    val title: String,
    val color: Int
)
