/*
 * Exercises the page's file input. The Me tab's WebChromeClient gets a file chooser request and
 * shows a dialog with camera at item 0 and library at item 1. The result comes back through Main's
 * activity result or permission handlers to the ValueCallback. Each answer is appended to answers,
 * where null means the input was answered with nothing. Permission results that reach Main or a
 * Modal are also checked to arrive at State.permissionCallback.
 */
package io.zalvolix.smartplan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import androidx.appcompat.app.AlertDialog
import io.zalvolix.smartplan.screens.Main
import io.zalvolix.smartplan.screens.Tabs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private lateinit var main: Main
    /**
     * Holds one entry per callback call, in order, so a test can check both the values and how
     * many answers were given.
     */
    private val answers = mutableListOf<List<Uri>?>()


    @Before
    fun start() {
        // notifications are allowed, so the camera's permission request is the only one open
        shadowOf(App.shared).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        main = Host.launch("acme").get()
        shadowOf(App.shared).clearNextStartedActivities()
    }

    /** The page's file input asks for a file; the chooser dialog offers camera and library. */
    private fun choose(): AlertDialog {
        val chooser = shadowOf(Tabs.me.webview).webChromeClient
        // Returning true tells the WebView that the app will answer the callback itself.
        assertTrue(chooser.onShowFileChooser(Tabs.me.webview, ValueCallback { answers.add(it?.toList()) }, Host.imageInput))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun libraryPickComesBackToThePage() {
        val dialog = choose()
        shadowOf(dialog.listView).performItemClick(1)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(444, request.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = Uri.parse("content://media/external/images/1")
        // A RESULT_OK with a content URI hands that URI to the page and clears
        // State.filePathCallback.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), answers)
        assertNull(State.filePathCallback)
    }

    @Test
    fun cameraAsksForItsPermissionAndThePhotoComesBackThroughTheFileProvider() {
        // denied: the file input is answered with nothing, so it can be used again
        shadowOf(choose().listView).performItemClick(0)
        // The camera asks for its permission first. A result of -1, which is PERMISSION_DENIED,
        // answers the input with null.
        assertEquals(222, shadowOf(main).lastRequestedPermission.requestCode)
        main.onRequestPermissionsResult(222, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals(listOf<List<Uri>?>(null), answers)

        shadowOf(App.shared).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(choose().listView).performItemClick(0)
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(333, request.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The photo target is a URI from the app's file provider, passed as EXTRA_OUTPUT. The
        // camera result carries no data intent, so the page gets that prepared URI.
        val photo = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("io.zalvolix.smartplan.provider", photo.authority)
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(null, listOf(photo)), answers)
    }

    @Test
    fun dismissingTheChooserAnswersNullAndPermissionsReachTheCallback() {
        // Dismissing the dialog without a choice answers null once the idle work has run.
        choose().dismiss()
        Host.idle()
        assertEquals(listOf<List<Uri>?>(null), answers)

        val granted = mutableListOf<Boolean>()
        State.permissionCallback = ValueCallback { granted.add(it) }
        // 0 is PERMISSION_GRANTED, and Main passes true on to State.permissionCallback for this
        // request code.
        main.onRequestPermissionsResult(3, arrayOf("android.permission.POST_NOTIFICATIONS"), intArrayOf(0))
        val modal = org.robolectric.Robolectric.buildActivity(io.zalvolix.smartplan.screens.Modal::class.java,
            Intent(App.shared, io.zalvolix.smartplan.screens.Modal::class.java).putExtra("url", "https://acme.main.example/shift/1/")).setup().get()
        // A Modal forwards a denied result as false, so both screens feed the same callback.
        modal.onRequestPermissionsResult(222, arrayOf("android.permission.CAMERA"), intArrayOf(-1))
        assertEquals(listOf(true, false), granted)
    }
}
