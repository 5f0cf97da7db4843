/*
 * Callback that stores a request's success flag in State.accounts under the given host.
 */
package io.zalvolix.smartplan

import org.json.JSONObject

internal class AccountStatusHandler(private val host: String?) : (JSONObject?, Boolean) -> Unit {

    override fun invoke(response: JSONObject?, ok: Boolean) {
        State.accounts[host!!] = ok
    }
}
