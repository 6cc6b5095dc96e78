// Stand-in for the SDK core's log, over android.util.Log.
package ru.pelraro.mrgservice;

import android.util.Log;

public class MRGSLog {
    private static final String TAG = "MRGService";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void vp(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    /**
     * Logs the name of the calling method.
     */
    public static void function() {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
    }
}
