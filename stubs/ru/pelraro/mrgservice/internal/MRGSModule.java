// Stand-in for the SDK core's module contract, which the host calls on each module it loads.
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSExternalSDKParams;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;

public interface MRGSModule {
    boolean init(MRGService mrgService, MRGServiceParams serviceParams, MRGSExternalSDKParams externalParams);

    String getName();

    String getVersion();

    String getBuild();

    String getVersionString();
}
