// Stand-in for the SDK core's host settings: the server address, ending with "/".
package ru.pelraro.mrgservice.internal;

public class MRGSHost {
    private final String host;

    MRGSHost(String serverUrl) {
        host = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    }

    public String getMRGSHost() {
        return host;
    }
}
