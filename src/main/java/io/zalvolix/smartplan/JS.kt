/*
 * Builds JavaScript snippets as strings for a web view. Most are calls on window.native guarded by
 * optional chaining, so they do nothing when the bridge object is absent.
 */
package io.zalvolix.smartplan

import android.location.Location
import io.zalvolix.smartplan.utils.localised

// JS wrapper.
object JS {

    /**
     * Swallows any thrown error, so a failing snippet stops silently instead of raising.
     */
    fun tryCatch(js: String): String = """try{$js}catch(e){}"""
    /**
     * Evaluates to window.native serialised as a JSON string.
     */
    fun ui(): String = """JSON.stringify(window.native)"""
    fun domLoad(): String = """if (window.domLoad) window.domLoad()"""

    fun tapped(button: String, option: String?): String {
        // A null option becomes the JS literal null, while "share" becomes the quoted string
        // 'share'.
        val optionString = option?.let { "'$it'" } ?: "null"
        return """window.native?.tapped('$button', $optionString)"""
    }

    fun overrideSwitching(): String = """window.native?.overrideAccountSwitching()"""

    fun switchToSegment(segment: String): String {
        return """window.native?.switchToSegment('$segment')"""
    }

    fun adminPanelState(hidden: Boolean): String = """window.adminPanelHidden = $hidden"""

    fun registerDevice(token: String, deviceID: String, deviceName: String): String {
        return """window.native?.registerDevice("$token", "$deviceID", "$deviceName", 'android')"""
    }

    /**
     * With a location, it passes a JSON string such as {"latitude": 51.5, "longitude": -0.1,
     * "accuracy": 12.0} to locationSuccess. Otherwise it calls locationError with the given code,
     * or with 10 when the error is null.
     */
    fun locationResult(coordinate: Location?, error: Int?): String {
        val payload = coordinate?.let {
            """{"latitude": ${it.latitude}, "longitude": ${it.longitude}, "accuracy": ${it.accuracy}}"""
        }
        return payload?.let {
            """window.native?.locationSuccess('$it')"""
        } ?: """window.native?.locationError(${error ?: 10})"""
    }

    fun parseAttachmentMeta(attribute: String, url: String): String {
        return """window.native?.parseAttachmentMeta('$attribute', '$url')"""
    }

    fun embedViewButtons(): String {
        return """window.native?.embedViewButtons('${localised("View PDF")}')"""
    }

    fun embedProgressIndicator(url: String, file: Boolean): String {
        return """window.native?.embedProgressIndicator('$url', $file)"""
    }

    fun updateProgress(url: String, percent: Long): String {
        return """window.native?.updateProgress('$url', $percent)"""
    }

    fun removeProgress(url: String): String {
        return """window.native?.removeProgress('$url')"""
    }

    fun embedVersionNumber(): String {
        return """window.native?.embedVersionNumber('1.30.1', '10648')"""
    }

    fun refreshApprovalList(): String = """window.native?.refreshApprovalList()"""
    fun openApprovalPanel(): String = """window.native?.openApprovalPanel()"""

    /**
     * The optional call skips undefined functions, so id 42 gives window.updateWorklog?.(42).
     */
    fun updateWorklog(id: Int): String = """window.updateWorklog?.($id)"""
}
