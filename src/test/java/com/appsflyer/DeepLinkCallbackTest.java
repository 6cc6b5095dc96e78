package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkCallbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Map<String, String> attribution;
    private String failure;

    private AppsFlyerLibCore$9 callback() {
        Map<String, String> deeplinkData = new HashMap<>();
        deeplinkData.put("link", "game://open");
        deeplinkData.put("af_sub1", "old");
        return new AppsFlyerLibCore$9(deeplinkData, new WeakReference<Context>(app));
    }

    private SharedPreferences stored() {
        return app.getSharedPreferences(AppsFlyerLibCore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void listen() {
        AppsFlyerLibCore.г = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
                attribution = data;
            }

            @Override
            public void onAttributionFailure(String error) {
                failure = error;
            }
        };
    }

    @After
    public void clearListener() {
        AppsFlyerLibCore.г = null;
    }

    @Test
    public void resolvedValuesAreMergedStoredAndHandedOn() throws Exception {
        listen();
        Map<String, String> resolved = new HashMap<>();
        resolved.put("af_sub1", "new");
        resolved.put("campaign", "spring");
        // Worked case: {link, af_sub1=old} combined with {af_sub1=new, campaign=spring} must give
        // three keys with af_sub1 "new", so resolved values are expected to win on a clash; the
        // listener and the stored JSON must agree.
        callback().ɩ(resolved);

        assertEquals("game://open", attribution.get("link"));
        assertEquals("new", attribution.get("af_sub1"));
        assertEquals("spring", attribution.get("campaign"));
        JSONObject json = new JSONObject(stored().getString("deeplinkAttribution", null));
        assertEquals(3, json.length());
        assertEquals("new", json.getString("af_sub1"));
    }

    @Test
    public void failureIsStoredAndReportedOnlyWithAListener() throws Exception {
        // With no listener set, a failure is expected to leave the preference unwritten.
        callback().ı("no listener");
        assertFalse(stored().contains("deeplinkAttribution"));

        listen();
        callback().ı("timeout");
        assertEquals("timeout", failure);
        // After a failure with a listener, the stored JSON is expected to hold the original data,
        // af_sub1 "old", and no attribution is delivered.
        assertEquals("old", new JSONObject(stored().getString("deeplinkAttribution", null)).getString("af_sub1"));
        assertNull(attribution);
    }
}
