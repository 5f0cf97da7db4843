/*
 * Receives the broadcast sent when a notification is tapped and passes its data URI to Postal for
 * in-app navigation.
 */
package io.zalvolix.smartplan.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    // Skips over the message, only interest in URI object
    private static final String TAG = "NotificationBroadcastReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Uri uri = intent.getData();
        // Broadcasts without a URI are ignored, because Postal only sets data when the payload had
        // a url.
        if (uri != null) {
            Postal.shared.openUri(uri);
        }
    }
}
