/*
 * Static slots for the pending file-chooser result callback and the camera-permission answer
 * callback.
 */
package io.zalvolix.smartplan.Model;

import android.net.Uri;
import android.webkit.ValueCallback;

public class State {
	public static ValueCallback<Uri[]> filePathCallback;
	public static ValueCallback<Boolean> cameraPermissionCallback;
}
