// Stand-in for the attribution SDK's logger, over android.util.Log.
package com.appsflyer;

import android.util.Log;

public class AFLogger {
    public static void afDebugLog(String message) {
        Log.d("AppsFlyer", message);
    }
}
