package ru.pelraro.mrgservice.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

import adserver.AdServer;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;

public class LoadTest extends AdvertisingTestBase {

    @Test
    public void loadDownloadsCheckedFilesBeforeLoaded() throws Exception {
        File png = png("banner.png", 200, 100);
        server.setCampaign(campaign("101", "creative_file", png, ""));
        MRGSAdvert advert = listen(MRGSAdvertisingFactory.getMRGSAdvertising());

        advert.loadContent();
        waitFor(() -> loaded + loadErrors > 0);

        assertEquals(1, loaded);
        assertEquals(MRGS.md5File(png.getPath()), MRGS.md5File(cached("101", "banner.png").getPath()));
        AdServer.Request check = server.requests("iuas_check_campaign").get(0);
        assertFalse(check.fields.get("userAgent").isEmpty());
        assertFalse(check.fields.containsKey("watch_history"));
        assertTrue(advert.canShowContent());
    }

    @Test
    public void answerReachesTheInstanceWhoseIndexWentOut() throws Exception {
        server.setCampaign(campaign("102", "creative_file", png("banner.png", 200, 100), ""));
        MRGSAdvert first = MRGSAdvertisingFactory.getMRGSAdvertising();
        MRGSAdvert second = listen(MRGSAdvertisingFactory.createMRGSAdvertising(false));

        second.loadContent();
        waitFor(() -> loaded > 0);

        assertTrue(second.canShowContent());
        assertFalse(first.canShowContent());
    }
}
