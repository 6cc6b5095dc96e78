/*
 * Exposes advert objects through two static methods that hand off to MRGSAdverts: one builds a new
 * instance for the given video-only flag, the other returns its default one.
 */
package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.advertising.internal.MRGSAdverts;

public final class MRGSAdvertisingFactory {
    public static MRGSAdvert createMRGSAdvertising(boolean onlyVideo) {
        return MRGSAdverts.newInstance(onlyVideo);
    }

    public static MRGSAdvert getMRGSAdvertising() {
        return MRGSAdverts.getDefault();
    }

    private MRGSAdvertisingFactory(){}
}
