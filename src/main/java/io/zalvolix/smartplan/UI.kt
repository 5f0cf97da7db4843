/*
 * Holds a screen description in nested data classes: language, title, toolbar buttons, segment
 * choices, tab names, badge counts and account names. Most fields are nullable with null defaults.
 */
package io.zalvolix.smartplan

import com.google.gson.annotations.SerializedName

data class UI(
    val lang: String? = null,
    val title: String? = null,
    val buttons: List<Button>? = null,
    val segments: List<Segment>? = null,
    val tabs: List<String>? = null,
    val badges: Badges? = null,
    val accounts: List<String>? = null
)
{
    data class Button(
        val name: String? = null,
        val icon: String? = null,
        val icon_url: String? = null,
        val label: String? = null,
        val segments: List<String>? = null,
        val right: Boolean? = null,
        val animation: String? = null
    )
    
    /**
     * selected is the only field with no default, so every Segment must be built with it given.
     */
    data class Segment(
        val title: String? = null,
        val name: String? = null,
        val selected: Boolean
    )
    
    /**
     * Each count is a plain Int whose SerializedName equals its own name, so the Gson JSON keys
     * are me, rotas, activity, messages and employees.
     */
    data class Badges(
        @SerializedName("me")
        val me: Int,
        @SerializedName("rotas")
        val rotas: Int,
        @SerializedName("activity")
        val activity: Int,
        @SerializedName("messages")
        val messages: Int,
        @SerializedName("employees")
        val employees: Int
    )
}
