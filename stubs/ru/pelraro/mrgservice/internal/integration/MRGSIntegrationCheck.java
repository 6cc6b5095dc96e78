// Stand-in for the SDK core's integration checker: logs each call the module makes.
package ru.pelraro.mrgservice.internal.integration;

import ru.pelraro.mrgservice.MRGSLog;

public class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

    public static MRGSIntegrationCheck getInstance() {
        return instance;
    }

    public void advertisingEnabled() {
        MRGSLog.d("MRGSIntegrationCheck advertising enabled");
    }

    public void loadAdvertisingWasCalled() {
        MRGSLog.d("MRGSIntegrationCheck loadContent was called");
    }

    public void showAdvertisingWasCalled() {
        MRGSLog.d("MRGSIntegrationCheck showContent was called");
    }
}
