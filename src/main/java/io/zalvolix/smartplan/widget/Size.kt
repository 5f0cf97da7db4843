package io.zalvolix.smartplan.widget

/**
 * Widget layout sizes.
 */
enum class Size {
    SMALL,
    WIDE
}
