// Stand-in for the attribution SDK's deep-link resolver: only its callback interface.
package com.appsflyer.internal;

import java.util.Map;

public class aa {
    public interface a_2 {
        void ɩ(Map<String, String> map);

        void ı(String error);
    }
}
