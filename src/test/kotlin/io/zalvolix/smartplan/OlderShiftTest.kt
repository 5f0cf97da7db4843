/*
 * Drives ShiftPresentActivity: loading its targetUrl, segment tabs that call back into the page,
 * and the WebChromeClient file chooser for an image input. The chooser's dialog lists the camera
 * at position 0 and the library at position 1. Each pick is delivered through the hosting
 * activity's result or permission callback and recorded in answers, whose last entry is what the
 * page received.
 */
package io.zalvolix.smartplan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OlderShiftTest {

    @Test
    fun shiftScreenSegmentsAndItsFileChooserAnswers() {
        Host.providers()
        val url = "https://acme.planner.example/shift/5/#present"
        val shift = Robolectric.buildActivity(ShiftPresentActivity::class.java, Intent(App.shared, ShiftPresentActivity::class.java).putExtra("targetUrl", url)).setup().get()
        Host.idle()
        val view = shift.findViewById<android.webkit.WebView>(R.id.webView)
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        shadowOf(view).webViewClient.onPageFinished(view, url)
        // The segment list is a JSON array encoded again as a JSON string, which is why the quotes
        // are escaped twice.
        Host.answer(view, "segmented-controller", "\"[{\\\"title\\\":\\\"Info\\\",\\\"selected\\\":true},{\\\"title\\\":\\\"Handover\\\",\\\"selected\\\":false}]\"")
        shift.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        // Selecting the second tab evaluates shiftGotoTab with the lowercase name handover.
        assertEquals("try{shiftGotoTab('handover');}catch(e){}", Host.scripts(view).last().first)

        // library pick (444), delivered by the hosting activity
        val answers = mutableListOf<List<Uri>?>()
        val chooser = shadowOf(view).webChromeClient
        chooser.onShowFileChooser(view, ValueCallback { answers.add(it?.toList()) }, Host.imageInput)
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(1)
        val library = shadowOf(shift).nextStartedActivityForResult
        assertEquals(444, library.requestCode)
        // The data URI of the result intent becomes the single-element answer.
        shadowOf(shift).receiveResult(library.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/1")))
        assertEquals(listOf(Uri.parse("content://media/1")), answers.last())

        // camera: the storage permission (222) first; denied, the file input is answered with nothing
        shadowOf(App.shared.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        // Each call opens a new chooser with its own callback before choosing the camera entry.
        val camera = {
            chooser.onShowFileChooser(view, ValueCallback { answers.add(it?.toList()) }, Host.imageInput)
            shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        }
        camera()
        assertEquals(222, shadowOf(shift).lastRequestedPermission.requestCode)
        // -1 is PackageManager.PERMISSION_DENIED.
        shift.onRequestPermissionsResult(222, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1))
        assertEquals(null, answers.last())
        // granted, the photo comes back through the FileProvider (333)
        shadowOf(App.shared).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        camera()
        val capture = shadowOf(shift).nextStartedActivityForResult
        assertEquals(333, capture.requestCode)
        // The EXTRA_OUTPUT URI from the capture intent is the one given back, even though the
        // result data is null.
        val photo = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(shift).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(photo), answers.last())
    }
}
