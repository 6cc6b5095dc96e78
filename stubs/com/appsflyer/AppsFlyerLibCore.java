// Stand-in for the attribution SDK's core: the conversion listener, and the two helpers that
// AppsFlyerLibCore$9 calls (hand data to the listener, store a value in preferences).
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLibCore {
    static final String PREFS_NAME = "appsflyer-data";

    public static AppsFlyerConversionListener г;

    static void access$31700(Map map) {
        if (г != null) {
            г.onAppOpenAttribution(map);
        }
    }

    static void access$32200(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
