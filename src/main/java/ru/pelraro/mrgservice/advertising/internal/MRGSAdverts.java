/*
 * Static entry points that create adverts and register them with the advertising module.
 */
package ru.pelraro.mrgservice.advertising.internal;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.MRGSAdvert;

public class MRGSAdverts {

    private MRGSAdverts () {
        // private constructor
    }

    public static MRGSAdvert getDefault() {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.getMRGSAdvertising called before init!!!");
        }
        return MRGSAdvertisingModule.getInstance().getAdvertising(0);
    }

    public static MRGSAdvert newInstance(boolean onlyVideo) {
        if (!MRGSAdvertisingModule.isInitialized()) {
            MRGSLog.error("MRGSAdvertisingFactory.createMRGSAdvertising called before init!!!");
        }
        // The current count becomes the new advert's index, which equals its position in the
        // module's list once it is added; for example, the third advert gets 2. Reply routing in
        // the module relies on this match.
        MRGSAdvertImpl instance = new MRGSAdvertImpl(MRGService.getAppContext(), onlyVideo, MRGSAdvertisingModule.getInstance().getAdvertisingCount());
        MRGSAdvertisingModule.getInstance().addAdvertising(instance);
        return instance;
    }
}
