/*
 * Finds one recent, accurate device location for an activity and caches it in a shared field.
 * listen reuses a fresh cached fix; otherwise it suspends on validate, which checks the location
 * settings and the fine-location permission and completes a deferred only through
 * permissionCallback. Once validation returns null, listen registers a single LocationCallback
 * that keeps the first usable fix, reports it and unregisters itself.
 */
package io.zalvolix.smartplan

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.Tasks
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.ExecutionException

object Sonar {

    /**
     * Shared cache of the last accepted fix; only the update callback writes it, and listen reads
     * it to decide on reuse.
     */
    var position: Location? = null
    /**
     * True from the start of validate until permissionCallback fires.
     */
    var requestingPermission = false
    private val manager = LocationServices.getFusedLocationProviderClient(App.shared)
    /**
     * The settings check uses the same request, so settings are verified against a 2-second,
     * high-accuracy request.
     */
    private val request = LocationRequest.create().apply {
        interval = 2000
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    var permissionCallback: ((Int?) -> Unit)? = null
    // The one registration for location updates, replaced by the next listen
    private var updates: LocationCallback? = null

    suspend fun listen(context: Activity, callback: ((Location?, Int?) -> Unit)?) {
        // A fix younger than a minute is reused without asking the provider again
        val l = position
        // Example: a fix 30000 ms old is returned at once; one 61000 ms old falls through to
        // validation.
        if (l != null && System.currentTimeMillis() - l.time < 60000) {
            callback?.invoke(l, null)
            return
        }
        // A null code means location may be requested; any other code goes to the caller with no
        // location.
        val code = validate(context).await()
        if (code != null) {
            callback?.invoke(null, code)
            return
        }
        // Dropping the previous registration keeps at most one callback live, so an older caller's
        // callback cannot still fire.
        updates?.let { manager.removeLocationUpdates(it) }
        updates = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Updates stop when the screen that asked for them is gone
                if (context.isDestroyed) {
                    manager.removeLocationUpdates(this)
                    return
                }
                for (l in locationResult.locations) {
                    val e = System.currentTimeMillis() - l.time
                    // A fix must pass both limits. Example: accuracy 500 m is skipped, and 50 m
                    // but 25000 ms old is skipped too.
                    if (l.accuracy > 400 || e > 20000) continue
                    position = l
                    callback?.invoke(position, null)
                    // Updates stop at the first usable fix, and the rest of the batch is skipped.
                    manager.removeLocationUpdates(this)
                    break
                }
            }
        }
        // On the main looper, onLocationResult and the caller's callback run on the UI thread.
        manager.requestLocationUpdates(request, updates!!, Looper.getMainLooper())
    }

    // Completes with null once location is usable, otherwise with an error code
    private fun validate(context: Activity): Deferred<Int?> {
        requestingPermission = true
        val deferredCode = CompletableDeferred<Int?>()
        // The deferred completes only through this callback, so it is set before any path below
        // can invoke it.
        permissionCallback = {
            requestingPermission = false
            deferredCode.complete(it)
        }

        val builder = LocationSettingsRequest.Builder().addLocationRequest(request)
        val client = LocationServices.getSettingsClient(App.shared)
        val task = client.checkLocationSettings(builder.build())

        try {
            // Blocks the calling thread until the settings check finishes, and any failure lands
            // in the catch.
            Tasks.await(task)
        } catch (e: Exception) {
            // Tasks.await wraps the task's failure in an ExecutionException
            val cause = (e as? ExecutionException)?.cause ?: e
            if (cause is ResolvableApiException) {
                // Resolvable settings problems open the system dialog with request code 1, but
                // code 2 is still reported right away.
                cause.startResolutionForResult(context, 1)
            }
            permissionCallback?.invoke(2)
            return deferredCode
        }

        if (ContextCompat.checkSelfPermission(App.shared, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            permissionCallback?.invoke(null)
        } else ActivityCompat.requestPermissions(context, arrayOf(ACCESS_FINE_LOCATION), 1)
        return deferredCode
    }
}
