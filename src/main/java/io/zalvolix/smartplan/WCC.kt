/*
 * A WebChromeClient that answers a page's file input by letting the user choose camera or library.
 * The chosen files reach the page through a wrapped callback kept in State.filePathCallback. The
 * camera path may first go through a runtime permission request, answered through
 * State.permissionCallback. It then writes the photo to a temp file exposed through a FileProvider
 * URI kept in photoURI, and the wrapped callback returns that URI in place of whatever result it
 * is given.
 */
package io.zalvolix.smartplan

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import java.io.File
import java.lang.ref.WeakReference

class WCC: WebChromeClient() {
    lateinit var activity: WeakReference<Activity>

    var photoURI: Uri? = null // camera pic file uri

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        val activity = this.activity.get() ?: return false

        // This one-element array lets the click and dismiss lambdas share a mutable flag. It is
        // set when an option is picked, so the dismiss that follows does not answer null.
        val dialogCancelled = booleanArrayOf(false)
        State.filePathCallback = ValueCallback { uris ->
            var result = uris
            // A pending camera photo takes the place of the received result and is then cleared,
            // so a later library pick is not replaced by it.
            if (this.photoURI != null) {
                result = arrayOf(this.photoURI!!)
                photoURI = null
            }

            filePathCallback.onReceiveValue(result)
        }

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.choose)
        val options = arrayOf<CharSequence>(
            activity.resources.getString(R.string.camera),
            activity.resources.getString(R.string.library)
        )

        builder.setItems(options) { di: DialogInterface, which: Int ->
            dialogCancelled[0] = true
            di.dismiss()

            if (which == 0) {
                allowCamera()
            }
            else {
                useLibrary(fileChooserParams)
            }
        }

        val dialog = builder.create()
        // Dismissal without a pick (back press or tapping outside) answers null at once, so the
        // page's file input is not left waiting.
        dialog.setOnDismissListener { _: DialogInterface ->
            if(!dialogCancelled[0]) {
                filePathCallback.onReceiveValue(null)
            }
        }
        dialog.show()
        return true
    }

    private fun allowCamera() {
        // The camera permission is declared, so the capture intent needs it granted at runtime
        // (Android 6 and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activity = this.activity.get() ?: return

            val granted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            if (granted != PackageManager.PERMISSION_GRANTED) {
                // The request uses code 222, and the choice resumes here: a grant opens the
                // camera, a refusal answers null.
                State.permissionCallback = ValueCallback { allowed ->
                    if (allowed!!) {
                        useCamera()
                    } else {
                        answerNothing()
                    }
                }
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 222)
                return
            }
        }

        useCamera()
    }

    private fun useCamera() {
        val activity = this.activity.get() ?: return

        val captureIntent = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
        val picturesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var photoFile: File? = null
        try {
            photoFile = File.createTempFile("picture", ".jpg", picturesDir)
        }
        catch (ex: Exception) {
            Log.d("USECAMERA", "picture file error" + ex)
            answerNothing()
            return
        }

        // The camera writes to the EXTRA_OUTPUT URI, so the URI is remembered for the wrapped
        // callback to return after capture.
        this.photoURI = FileProvider.getUriForFile(activity, "io.zalvolix.smartplan.provider", photoFile!!)
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        activity.startActivityForResult(captureIntent, 333)
    }

    // Answers the page's file input with nothing, so it can be used again
    private fun answerNothing() {
        State.filePathCallback?.onReceiveValue(null)
        State.filePathCallback = null
    }

    private fun useLibrary(fileChooserParams: FileChooserParams) {
        val activity = this.activity.get() ?: return

        // createIntent builds a picker from the page's accept types and options, and its result
        // comes back under request code 444.
        val intent = fileChooserParams.createIntent()
        try {
            activity.startActivityForResult(intent, 444)
        }
        catch (ex: Exception) {
            Log.d("f", "error file chooser")
        }
    }
}
