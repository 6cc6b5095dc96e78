/*
 * Reports whether an activity has been destroyed, using Activity.isDestroyed on API 17 and later
 * and answering false on older platforms.
 */
package ru.pelraro.mrgservice.advertising.internal.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

public class ActivityUtils {

    @SuppressLint("ObsoleteSdkInt")
    public static boolean isDestroyed(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        }
        return false;
    }
}
