package esa.co.za.helpers;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class OrientationUtils {
    /**
     * Keeps the activity in portrait whatever way the device is held.
     */
    public static void lockOrientationPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Hands the orientation back to the system, which follows the device again.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
