/*
 * Drives the deep-link callback by hand on Robolectric's application. A listener that prints what
 * it gets is put in AppsFlyerLibCore.г, and an AppsFlyerLibCore$9 is built from a small link map.
 * Then ɩ and ı are called on it, and after each call the JSON kept under "deeplinkAttribution" in
 * the SDK's preferences is printed.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the attribution SDK's part around the deep-link callback: a game's listener is set, the
 * callback made with the link's data, then resolved once and failed once.
 * Run: mvn -q test -Dtest=DeepLinkExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkExample {

    @Test
    public void deepLinkCallback() {
        Application app = RuntimeEnvironment.getApplication();
        AppsFlyerLibCore.г = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attribution) {
                System.out.println("[deeplink] listener got attribution: " + attribution);
            }

            @Override
            public void onAttributionFailure(String error) {
                System.out.println("[deeplink] listener got failure: " + error);
            }
        };

        Map<String, String> deeplinkData = new HashMap<>();
        deeplinkData.put("link", "game://open?af_sub1=spring");
        deeplinkData.put("af_sub1", "spring");
        // The context goes in only as a WeakReference; the local app variable keeps the object
        // reachable for the whole method.
        AppsFlyerLibCore$9 callback = new AppsFlyerLibCore$9(deeplinkData, new WeakReference<Context>(app));

        Map<String, String> resolved = new HashMap<>();
        resolved.put("media_source", "cross_promo");
        resolved.put("af_sub1", "spring-2");
        callback.ɩ(resolved);
        System.out.println("[deeplink] stored: " + stored(app));

        callback.ı("link could not be resolved");
        // DeepLinkCallbackTest expects a failure with a listener set to store the original
        // deep-link data, so this line should show af_sub1 "spring" again.
        System.out.println("[deeplink] stored after failure: " + stored(app));
        // г is static, so it is cleared to keep this listener from firing in later tests in the
        // same run.
        AppsFlyerLibCore.г = null;
    }

    private static String stored(Context context) {
        return context.getSharedPreferences(AppsFlyerLibCore.PREFS_NAME, Context.MODE_PRIVATE).getString("deeplinkAttribution", null);
    }
}
