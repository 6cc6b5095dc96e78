// Stand-in for the SDK core's settings: the server address the core talks to.
package ru.pelraro.mrgservice;

public class MRGServiceParams {
    private final String serverUrl;

    public MRGServiceParams(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
