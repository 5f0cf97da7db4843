/*
 * Downloads the icon of each page button that is not yet stored with content in the app files
 * directory, named by the URL's hash, one at a time on the IO dispatcher. It then lays out the
 * buttons on the main thread, preselecting the given segment, so the layout runs only after every
 * download call has returned.
 */
package io.zalvolix.smartplan

import io.zalvolix.smartplan.screens.Page
import io.zalvolix.smartplan.utils.Buddy
import io.zalvolix.smartplan.utils.hash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun inspectDomIcons(page: Page, currentSegment: String?) {
    for (button in page.buttons ?: emptyList()) {
        val url = button.icon_url ?: continue
        val local = App.shared.filesDir.resolve(url.hash())
        // Icons already stored with content are not fetched again
        if (local.exists() && local.length() > 0) continue
        withContext(Dispatchers.IO) {
            Buddy().downloadIcon(url)
        }
    }
    withContext(Dispatchers.Main) {
        page.arrangeButtons(currentSegment)
    }
}
