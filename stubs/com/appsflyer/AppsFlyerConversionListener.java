// Stand-in for the attribution SDK's listener that a game sets.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
