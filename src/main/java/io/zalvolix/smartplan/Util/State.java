/*
 * Holds process-wide static values: an activation URI and a reroute flag.
 */
package io.zalvolix.smartplan.Util;

import android.net.Uri;

public final class State {
    public static Uri activationURL;
    public static boolean reroutToSchedule = false;
}
