/*
 * Checks the rules MRGSAdvertImpl follows when loading: which server answers fail, and when a
 * second load is answered from the cached campaign. It also covers how instance indexes resolve,
 * how a test campaign loads inside that window, what watch history is sent, how interrupted shows
 * are reported and what happens when cached files vanish. Results are read from the delegate
 * counters, the server's request and metric logs, and the module's cache folder.
 */
package ru.pelraro.mrgservice.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;

public class LoadRulesTest extends AdvertisingTestBase {

    private MRGSAdvertImpl advert() {
        // The cast gives access to setUpdateTimeout, loadContentForceCampaign and
        // deleteCurrentCampaign, which the MRGSAdvert interface does not declare.
        return listen((MRGSAdvertImpl) MRGSAdvertisingFactory.getMRGSAdvertising());
    }

    private MRGSAdvertImpl loadStatic(String id) throws Exception {
        server.setCampaign(campaign(id, "creative_file", png("banner.png", 200, 100), ""));
        MRGSAdvertImpl advert = advert();
        advert.loadContent();
        // Waits for either outcome, so a failed load returns too and the caller checks which
        // counter moved.
        waitFor(() -> loaded + loadErrors > 0);
        return advert;
    }

    @Test
    public void answersThatAreNoCampaignEndInLoadingError() throws Exception {
        MRGSAdvertImpl advert = advert();
        // A timeout of 0 makes every loadContent ask the server again; secondLoadInsideTimeout
        // shows that without it a repeat load is answered from the cached campaign.
        advert.setUpdateTimeout(0);
        String[][] answers = {{"200", "not json"}, {"200", "{\"status\":\"ok\"}"},
                {"200", "{\"response_type\":\"roller\",\"response\":{}}"}, {"500", "{}"}};
        for (String[] answer : answers) {
            server.setAnswer(Integer.parseInt(answer[0]), answer[1]);
            int errors = loadErrors;
            advert.loadContent();
            waitFor(() -> loadErrors == errors + 1);
        }
        assertEquals(0, loaded);
        // Invalid JSON, a status-only object, a roller response and an HTTP 500 each give one
        // check request and one loading error, and nothing loads.
        assertEquals(4, server.requests("iuas_check_campaign").size());
    }

    @Test
    public void invalidLinkAndBrokenFileEndInLoadingErrorWithMetric() throws Exception {
        File png = png("banner.png", 200, 100);
        server.setCampaign(campaign("501", "creative_file", png, "").replace("https://example.com/game", "not a link"));
        MRGSAdvertImpl advert = advert();
        advert.setUpdateTimeout(0);
        advert.loadContent();
        waitFor(() -> loadErrors == 1);

        server.setEtags(false);
        // The campaign's MD5 is swapped for a different 32-digit hex value, so the downloaded file
        // cannot match it.
        server.setCampaign(campaign("502", "creative_file", png, "").replace(MRGS.md5File(png.getPath()), "0123456789abcdef0123456789abcdef"));
        advert.loadContent();
        waitFor(() -> loadErrors == 2 && metrics().size() == 2);
        // Both metric ids must arrive in this order, and neither campaign may become showable.
        assertEquals(Arrays.asList("-14", "-11"), metrics());
        assertEquals(0, loaded);
        assertFalse(advert.canShowContent());
    }

    @Test
    public void secondLoadInsideTimeoutAnswersFromCachedCampaign() throws Exception {
        MRGSAdvertImpl advert = loadStatic("503");
        advert.loadContent();
        idle();
        // Inside the update timeout, the second load reports success from the cached campaign
        // without a new check request.
        assertEquals(2, loaded);
        assertEquals(1, server.requests("iuas_check_campaign").size());
    }

    @Test
    public void instancesTakeNextIndexAndAnUnknownIndexFallsBackToTheFirst() throws Exception {
        MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        assertSame(MRGSAdvertisingFactory.createMRGSAdvertising(false), module.getAdvertising(1));
        assertSame(MRGSAdvertisingFactory.createMRGSAdvertising(true), module.getAdvertising(2));

        server.setCampaign(campaign("504", "creative_file", png("banner.png", 200, 100), ""));
        MRGSAdvertImpl first = advert();
        // An instance made with the unregistered index 7 loads, and the result is counted by the
        // delegates of the instance advert() returned, which can then show.
        new MRGSAdvertImpl(app, false, 7).loadContent();
        waitFor(() -> loaded == 1);
        assertTrue(first.canShowContent());
    }

    @Test
    public void testCampaignSkipsThrottleAndLoads() throws Exception {
        MRGSAdvertImpl advert = loadStatic("505");
        server.setCampaign(campaign("506", "creative_file", png("other.png", 200, 100), ""));
        // Though the first load is still inside the update timeout, the server gets
        // iuas_test_campaign with iuas_id 506 and the new file is cached under 506.
        advert.loadContentForceCampaign(506, true, false);
        waitFor(() -> loaded == 2);
        assertEquals("506", server.requests("iuas_test_campaign").get(0).fields.get("iuas_id"));
        assertTrue(cached("506", "other.png").exists());
    }

    @Test
    public void historyDropsEntriesOlderThanAWeek() throws Exception {
        int now = MRGS.timeUnix();
        // commit() writes at once, so the history is stored before loadStatic sends its check
        // request; the old entry is 8 × 24 × 3600 = 691200 seconds back, the new one 3600.
        app.getSharedPreferences("piligrim.history", Context.MODE_PRIVATE).edit().putString("showed_adverts",
                "[{\"campaign_id\":\"old\",\"campaign_type\":\"STATIC\",\"view_time\":" + (now - 8 * 24 * 3600) + "},"
                        + "{\"campaign_id\":\"new\",\"campaign_type\":\"VIDEO\",\"view_time\":" + (now - 3600) + "}]").commit();
        loadStatic("507");
        String history = server.requests("iuas_check_campaign").get(0).fields.get("watch_history");
        assertTrue(history.contains("\"campaign_id\":\"new\""));
        // Only the hour-old entry is sent, with its type in lower case.
        assertTrue(history.contains("\"campaign_type\":\"video\""));
        assertFalse(history.contains("\"old\""));
    }

    @Test
    public void interruptedShowsAreReportedOnceOnNextLoad() throws Exception {
        app.getSharedPreferences("MRGSAdvertising", Context.MODE_PRIVATE).edit()
                .putString("MRGSAdvertisingShowCampaign", "601").putString("MRGSAdvertisingCampaignCrash", "602").commit();
        MRGSAdvertImpl advert = loadStatic("508");
        waitFor(() -> metrics().size() == 2);
        assertEquals(Arrays.asList("-8", "-9"), metrics());
        assertNull(app.getSharedPreferences("MRGSAdvertising", Context.MODE_PRIVATE).getString("MRGSAdvertisingShowCampaign", null));

        advert.loadContent();
        idle();
        // The sleep gives any repeated report time to reach the server before the count is checked
        // again.
        Thread.sleep(200);
        assertEquals(2, metrics().size());
    }

    @Test
    public void removedFilesDropTheCampaignAndDeleteEmptiesTheCache() throws Exception {
        MRGSAdvertImpl advert = loadStatic("509");
        assertTrue(cached("509", "banner.png").delete());
        assertFalse(advert.canShowContent());
        waitFor(() -> metrics().size() == 1);
        assertEquals(Collections.singletonList("-12"), metrics());
        // cached("509", "") is the campaign's folder, which must be gone once one of its files is
        // missing.
        assertFalse(cached("509", "").exists());

        advert.setUpdateTimeout(0);
        advert.loadContent();
        waitFor(() -> loaded == 2);
        advert.deleteCurrentCampaign();
        // After a fresh load, deleteCurrentCampaign must leave the module's cache directory empty.
        assertEquals(0, MRGSAdvertisingUtils.getCacheDir(app).list().length);
        assertFalse(advert.canShowContent());
    }
}
