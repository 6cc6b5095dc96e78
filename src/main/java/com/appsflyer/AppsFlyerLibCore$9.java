/*
 * Merges incoming entries into the held deep link data, caches it as JSON under
 * "deeplinkAttribution" while the context lives, then forwards it; on failure it caches the
 * unmerged data and reports the message, only when a listener is set.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9 implements aa.a_2 {
    private Map deeplinkData;
    /**
     * Held weakly so this callback does not keep the context alive; caching is skipped once it is
     * cleared.
     */
    private WeakReference contextRef;

    AppsFlyerLibCore$9(final Map deeplinkData, final WeakReference contextRef) {
        this.deeplinkData = deeplinkData;
        this.contextRef = contextRef;
    }

    @Override
    public final void ɩ(final Map<String, String> map) {
        // Incoming values overwrite existing keys on duplicates.
        for (final String key : map.keySet()) {
            this.deeplinkData.put(key, map.get(key));
        }
        // Cached before forwarding, so the stored JSON includes the merged entries.
        this.cacheAttribution(this.deeplinkData);
        AppsFlyerLibCore.access$31700(this.deeplinkData);
    }

    @Override
    public final void ı(final String s) {
        // With no listener set, nothing is cached or logged.
        if (AppsFlyerLibCore.г != null) {
            this.cacheAttribution(this.deeplinkData);
            AFLogger.afDebugLog("Calling onAttributionFailure with:\n" + s);
            AppsFlyerLibCore.г.onAttributionFailure(s);
        }
    }

    // Stores the deep link attribution as JSON while the context is still alive.
    private void cacheAttribution(final Map<String, String> map) {
        if (this.contextRef.get() != null) {
            AppsFlyerLibCore.access$32200((Context)this.contextRef.get(), "deeplinkAttribution", new JSONObject(map).toString());
        }
    }
}
