// Stand-in for the SDK core's request: GET, POST and sending parameters built into one MRGSMap.
package ru.pelraro.mrgservice.internal;

import ru.pelraro.mrgservice.MRGSMap;

public class MRGSRequest {
    public final MRGSMap mGet = new MRGSMap();
    public final MRGSMap mPost = new MRGSMap();
    public final MRGSMap mSendingParams = new MRGSMap();

    public MRGSMap build() {
        MRGSMap map = new MRGSMap();
        map.put("GET", mGet);
        map.put("POST", mPost);
        map.put("SENDING_PARAMS", mSendingParams);
        return map;
    }
}
