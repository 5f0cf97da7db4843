/*
 * Handles push messaging. register fetches the Firebase token and creates an Amazon SNS platform
 * endpoint for it on a background task. It then gives the endpoint id to the web page through the
 * navigator's WebView after a delay. onMessageReceived hands each payload to Badger for a page
 * refresh, posts an optional mark-as-read request, and shows a notification. Tapping that
 * notification broadcasts the payload URL to NotificationBroadcastReceiver, which calls openUri.
 * With the navigator unset or collected, device registration and tap navigation both end silently.
 */
package io.zalvolix.smartplan.Util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.zalvolix.smartplan.AppDelegate;
import io.zalvolix.smartplan.Navigation.NavigationClient;
import io.zalvolix.smartplan.R;

import java.lang.ref.WeakReference;
import java.util.Map;

public class Postal extends FirebaseMessagingService {
    /**
     * The receiver calls openUri on the static instance, so the navigator must be set on that
     * instance for taps to navigate.
     */
    public WeakReference<NavigationClient> navigator;
    public static Postal shared = new Postal();
    static String poolID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    static String arnURL = "YOUR_SNS_PLATFORM_APPLICATION_ARN";

    public void register() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed token fetch is logged and the chain stops here; nothing in this
                        // chain retries it.
                        if (!task.isSuccessful()) {
                            Log.w("Postal register", "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get the FCM registration token
                        String token = task.getResult();

                        if (token == null || token.isEmpty()) { return; }

                        sendToSNS(token);
                    }
                });

    }

    void sendToSNS(final String token) {
        // The credentials and the client both use EU_WEST_1, so the identity pool and endpoint ARN
        // must belong to that region.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                AppDelegate.getContext(),
                poolID,
                Regions.EU_WEST_1
        );

        final AmazonSNSClient client = new AmazonSNSClient(credentialsProvider);
        client.setRegion(Region.getRegion(Regions.EU_WEST_1));

        final CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
        request.setToken(token);
        request.setPlatformApplicationArn(arnURL);

        // Runs the SNS call off the main thread; onPostExecute returns to the main thread, where
        // sendToServer creates its Handler.
        class Fetch extends AsyncTask<String,Void,String> {
            @Override
            protected String doInBackground(String... params) {
                CreatePlatformEndpointResult result;
                try {
                    result = client.createPlatformEndpoint(request);
                } catch (Exception e) {
                    Log.e("Postal", e.getLocalizedMessage(), e);
                    // An empty string signals failure to onPostExecute instead of null, so the
                    // split below has a value to work on.
                    return "";
                }

                return result.getEndpointArn();
            }

            @Override
            protected void onPostExecute(String raw) {
                // take the end one
                String[] ss = raw.split("/");
                // For example, "a/b/xyz" gives "xyz"; an empty raw value splits into one empty
                // element, so the index stays in range.
                String endpointId = ss[ss.length-1];

                if (endpointId == null || endpointId == "") { return; }

                sendToServer(endpointId);
            }
        }

        Fetch fetch = new Fetch();
        fetch.execute();
    }

    void sendToServer(final String arn){
        if (navigator == null) { return; }
        if (navigator.get() == null) { return; }
        final WebView webview = navigator.get().webView;
        // Bound to the calling thread's looper, which is the main thread when reached from
        // onPostExecute.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Runs 6000 ms later against the WebView captured here, with the id placed inside
                // single quotes.
                String script = "window.registerDevice('" + arn + "', 'android')";
                webview.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // evaluateJavascript reports a null or undefined result as "null", so only
                        // a returned value is logged.
                        if ("null".equals(s)) { return; }
                        Log.d("Postal", "Device registered: " + arn);
                    }
                });
            }
        }, 6000);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        final Map<String, String> data = message.getData();

        // Firebase calls this method off the main thread, and processPayload touches views, so it
        // is posted to the UI thread; mainActivity must exist.
        AppDelegate.appDelegate.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Badger.shared.processPayload(data);
            }
        });

        String badge;
        // These defaults remain when the payload lacks a field or badge parsing fails: an empty
        // alert and no URL.
        String alert = "";
        String url = null;
        String markAsReadUrl = null;
        String threadIdentifier = null;

        try {
            badge = data.get("badge");
            if (badge != null) {
                // A malformed badge value skips the remaining fields
                Integer.parseInt(badge);
            }

            alert = data.get("alert");
            url = data.get("url");
            markAsReadUrl = data.get("mark_as_read_url");
        }
        catch (Exception e) { Log.e("Postal", e.getLocalizedMessage(), e); }

        try {
            // Read apart from the badge block, so a malformed badge does not lose notification
            // grouping.
            threadIdentifier = data.get("thread-id");
        } catch (Exception ignored) {}

        // Mark As Read
        if (markAsReadUrl != null) {
            try {
                // The queue serves this one request, so its threads stop once it is answered
                final RequestQueue queue = Volley.newRequestQueue(this);
                StringRequest getRequest = new StringRequest(Request.Method.POST, markAsReadUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) { queue.stop(); }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) { queue.stop(); }
                        });
                queue.add(getRequest);
            } catch (Exception e) { e.printStackTrace(); }
        }

        // Send User to Desired Page
        final Intent onSelectIntent = new Intent(Postal.this, NotificationBroadcastReceiver.class);
        // The tap opens a receiver rather than an activity; these flags travel with the broadcast
        // intent.
        onSelectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null) {
            onSelectIntent.setData(Uri.parse(url));
        }

        // One-shot so a tap fires only once; immutable so the URL cannot be changed by whoever
        // sends it.
        final PendingIntent onSelectPendingIntent = PendingIntent.getBroadcast(this, 0, onSelectIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require a channel id; older versions use the constructor without
            // one.
            builder = new Notification.Builder(this, "smartplan_channel");
        } else {
            builder = new Notification.Builder(this);
        }

        // Builds an android.resource URI from the package name and the raw resource id of the
        // chime.
        Uri customSound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.chime);

        builder = builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(icon)
                .setContentText(alert)
                .setStyle(new Notification.BigTextStyle().bigText(alert))
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSound(customSound)
                .setContentIntent(onSelectPendingIntent);

        if (threadIdentifier != null) {
            builder.setGroup(threadIdentifier);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The current time truncated to int is the id, so notifications posted in different
        // milliseconds do not replace each other.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    public void openUri(Uri uri) {
        if (navigator == null) { return; }
        if (navigator.get() == null) { return; }
        // The full URI string is passed on, so the navigator receives exactly the URL from the
        // payload.
        navigator.get().performURL(uri.toString());
    }
}
