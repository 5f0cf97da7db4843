/*
 * Wraps the fused location client in one shared listener. listen checks the system location
 * settings, then the fine-location permission, then starts high-accuracy updates every 2000 ms.
 * Each fix reaches the registered callback as a map of latitude, longitude and accuracy. State is
 * kept across calls: the weak activity, the request, the last coordinate and the pending
 * authorisation callback. When a permission prompt is shown, the caller must pass the system's
 * result to permissionsChanged to continue the flow.
 */
package io.zalvolix.smartplan.Util;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.zalvolix.smartplan.AppDelegate;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class Locator {
    public static Locator shared = new Locator();
    /**
     * Weak so the shared instance does not hold a finished activity; validate dereferences it, so
     * listen must run while the activity is alive.
     */
    private WeakReference<Activity> activity;
    /**
     * Built when the class is first used, so AppDelegate.getContext() must already return a
     * context by then.
     */
    private FusedLocationProviderClient manager = new FusedLocationProviderClient(AppDelegate.getContext());
    /**
     * Last fix received; it survives stopListening and is replayed first on the next granted
     * listen.
     */
    private Map<String, Double> coordinate;
    private ListenCallback callback;
    private LocationRequest request;
    private LocationCallback managerCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) { return; }
            // A result can hold several fixes; each one replaces coordinate and is delivered in
            // turn, so onLocation can fire several times per result.
            for (Location location : locationResult.getLocations()) {
                double accuracy = location.getAccuracy();
                coordinate = new HashMap<String, Double>() {
                    {
                        put("latitude", location.getLatitude());
                        put("longitude", location.getLongitude());
                        put("accuracy", accuracy);
                    }
                };
                if (callback != null) {
                    callback.onLocation(coordinate);
                } else {
                    // With no one to deliver to, updates are removed, but the fix just received is
                    // still kept in coordinate.
                    stopListening();
                }
            }
        }
    };

    public interface ListenCallback {
        // Errors: 1 = location access denied, 2 = location unavailable
        public void onError(Integer errorCode);
        public void onPermissionRequest();
        public void onLocation(Map<String, Double> coordinate);
    }

    private interface AuthorisationCallback {
        // Errors: 1 = location access denied, 2 = location unavailable
        public void onReturn(Integer errorCode);
    }

    /**
     * Set by validate and read by permissionsChanged, so a permission result always resumes the
     * most recent listen.
     */
    AuthorisationCallback authorizationCallback;

    public void listen(Activity activity, final ListenCallback onLocation) {
        this.activity = new WeakReference<>(activity);

        // Passing null keeps the previously registered callback rather than clearing it.
        if (onLocation != null) {
            callback = onLocation;
        }

        // 3 stages to the request:
        // Validate request is possible
        // user confirm they want to access
        // check latest OS settings to see if allowed

        validate(new AuthorisationCallback() {
            @Override
            public void onReturn(Integer errorCode) {
                if (errorCode == null) {
                    // Hand over the last known coordinate before new updates arrive
                    if (coordinate != null && callback != null) {
                        callback.onLocation(coordinate);
                    }
                    // Updates arrive on the main looper, so onLocation runs on the UI thread.
                    manager.requestLocationUpdates(request, managerCallback, Looper.getMainLooper());
                } else {
                    if (callback != null) {
                        callback.onError(errorCode);
                    }
                }
            }
        });
    }

    private void validate(final AuthorisationCallback onResult) {
        authorizationCallback = onResult;

        // A fresh request is built on every validate and reused when updates start.
        this.request = new LocationRequest();
        this.request.setInterval(2000);
        this.request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(this.request);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(AppDelegate.getContext()).checkLocationSettings(builder.build());

        // Listeners tied to the activity are removed if it stops before the settings check
        // finishes.
        task.addOnSuccessListener(activity.get(), new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                if (ContextCompat.checkSelfPermission(activity.get(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    authorizationCallback.onReturn(null);
                } else {
                    // The caller is told a prompt is coming before the system permission dialog is
                    // requested with code 1.
                    if (callback != null) {
                        callback.onPermissionRequest();
                    } else {
                        stopListening();
                    }
                    ActivityCompat.requestPermissions(activity.get(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        });

        task.addOnFailureListener(activity.get(), new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // A resolvable failure means the settings can be changed through a system dialog,
                // which is started with code 1; if it cannot be sent, error 2 is reported.
                if (e instanceof ResolvableApiException) {
                    try {
                        if (callback != null) {
                            callback.onPermissionRequest();
                        } else {
                            stopListening();
                        }
                        ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                        resolvableApiException.startResolutionForResult(activity.get(), 1);
                    } catch (IntentSender.SendIntentException ex) {
                        onResult.onReturn(2);
                    }
                } else {
                    // Any other settings failure reports error 2, location unavailable.
                    onResult.onReturn(2);
                }
            }
        });
    }

    /**
     * Must follow a listen that reached the prompt, because it reports through the stored
     * callback. For example, {GRANTED} gives null and starts updates, while an empty array or
     * {DENIED} gives error 1.
     */
    public void permissionsChanged(@NonNull int[] grantResults) {
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        authorizationCallback.onReturn(granted ? null : 1);
    }

    public void stopListening() {
        // coordinate is left as it is, so the next listen can hand it over.
        manager.removeLocationUpdates(managerCallback);
        callback = null;
    }

}
