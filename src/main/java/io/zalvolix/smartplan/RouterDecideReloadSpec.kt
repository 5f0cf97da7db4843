/*
 * Data class holding one reload rule with the same fields as decideReload's local Spec.
 */
package io.zalvolix.smartplan

import io.zalvolix.smartplan.screens.Page

data class RouterDecideReloadSpec(
    val history: Route,
    val page: Page?,
    val route: Route?,
    val reload: List<Page>,
    val force: Boolean,
    val hint: String
)
