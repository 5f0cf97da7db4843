/*
 * Application subclass that, on creation, builds the app's storage object and, from Android O on,
 * registers a high-importance notification channel with a bundled sound and a vibration pattern.
 * It then stores itself in a static field, so other classes can reach the context, the storage,
 * the main activity and the shared page index. A static helper walks a directory tree and deletes
 * entries older than a given number of days.
 */
package io.zalvolix.smartplan;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import io.zalvolix.smartplan.Storage.PersistentApplicationData;
import io.zalvolix.smartplan.Storage.SystemStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

/** Application instance, kept in a static field. */
public class AppDelegate extends Application {

    public static String HOST = "planner.example";
    public static String LoginHost = "auth.planner.example";
    public MainActivity mainActivity;
    /**
     * Held weakly, so this long-lived object does not keep the push activity from being collected.
     */
    public WeakReference<PushActivity> pushActivity;
    /**
     * Read by BrowserFragment.onResume, which matches 0, 2, 3 and 4 against the "/me/",
     * "/events/", "/messages/" and "/people/" URL sections.
     */
    public int currentPage = 0;

    private PersistentApplicationData storage;
    public static AppDelegate appDelegate;


    @Override
    public void onCreate() {
        super.onCreate();
        Context applicationContext = getBaseContext();
        storage = new SystemStorage(applicationContext);

        // Notification channels exist only from API 26, so older devices register nothing here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "smartplan_channel";

            // Create the channel object with the unique ID
            String channelName = "smartplan";
            Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.si);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setSound(soundUri, audioAttributes);
            // The first value is the delay before vibrating: wait 1000 ms, vibrate 200 ms, then
            // pause 1000 ms.
            mChannel.setVibrationPattern(new long[] {1000 ,200 , 1000});

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Assigned only at the end of onCreate, so getContext() and other static access need
        // onCreate to have finished.
        appDelegate = this;
    }

    /**
     * Get application Context
     * @return application context
     */
    public static Context getContext() {
        return appDelegate.getApplicationContext();
    }

    public PersistentApplicationData getStorage() {
        return  storage;
    }

    /**
     * Returns how many files and directories were deleted in dir and everything below it; a null
     * dir or a non-directory gives 0.
     */
    static int clearCacheFolder(final File dir, final int numDays) {
        int deleteCount = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                // If listFiles returns null, the loop throws, the catch below logs it, and the
                // count so far is returned.
                for (File child : dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory()) {
                        deleteCount += clearCacheFolder(child, numDays);
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < new Date().getTime() - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deleteCount++;
                        }
                    }
                }
            }
            catch(Exception e) {
                Log.e("TAG", String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }

        return deleteCount;
    }
}
