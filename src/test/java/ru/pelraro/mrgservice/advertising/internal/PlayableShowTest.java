package ru.pelraro.mrgservice.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.advertising.internal.history.AdvertHistoryManager;

public class PlayableShowTest extends AdvertisingTestBase {

    private MRGSAdvert loadPlayable(File zip) throws Exception {
        server.setCampaign(campaign("301", "creative_html5_file", zip, "\"skip_time\":\"2\""));
        MRGSAdvert advert = listen(MRGSAdvertisingFactory.getMRGSAdvertising());
        advert.loadContent();
        waitFor(() -> loaded + loadErrors > 0);
        return advert;
    }

    private File zip() throws Exception {
        File zip = new File(files, "game.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html><body>play</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }

    @Test
    public void playableUnpacksLoadsPageOpensLinkAndCloses() throws Exception {
        MRGSAdvert advert = loadPlayable(zip());
        assertEquals(1, loaded);
        File index = cached("301", "index.html");
        assertTrue(index.exists());
        assertTrue(cached("301", "game.zip").exists());

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        advert.showContent();
        waitFor(() -> fragment(game.get()) != null);
        WebView webView = fragment(game.get()).getView().findViewById(R.id.webview);
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
        // The show event waits for the page.
        assertTrue(AdvertHistoryManager.getInstance().getShowedAdverts().isEmpty());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        View close = fragment(game.get()).getView().findViewById(R.id.close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertNull(finished);

        Object mraid = shadowOf(webView).getJavascriptInterface("mraid");
        call(mraid, "open", "https://example.com/other");
        assertEquals("https://example.com/other", shadowOf(app).getNextStartedActivity().getDataString());
        Object fb = shadowOf(webView).getJavascriptInterface("FbPlayableAd");
        call(fb, "onCTAClick");
        assertNull(shadowOf(app).getNextStartedActivity());
        game.pause().resume();
        call(fb, "openStoreUrl");
        assertEquals("https://example.com/game", shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        close.performClick();
        waitFor(() -> finished != null);
        assertFalse(finished);
        waitFor(() -> server.requests("iuas_show_campaign").size() == 1);
        assertEquals(1, server.requests("iuas_click_campaign").size());
    }

    @Test
    public void pageFinishedWhilePausedCountsDownAfterResume() throws Exception {
        MRGSAdvert advert = loadPlayable(zip());
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        advert.showContent();
        waitFor(() -> fragment(game.get()) != null);
        WebView webView = fragment(game.get()).getView().findViewById(R.id.webview);

        game.pause();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        game.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        fragment(game.get()).getView().findViewById(R.id.close_button).performClick();
        waitFor(() -> finished != null);
        assertEquals(1, AdvertHistoryManager.getInstance().getShowedAdverts().size());
    }

    @Test
    public void webViewErrorClosesUncompletedWithMetric() throws Exception {
        MRGSAdvert advert = loadPlayable(zip());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        advert.showContent();
        waitFor(() -> fragment(game) != null);
        WebView webView = fragment(game).getView().findViewById(R.id.webview);

        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "failed", "file://index.html");
        waitFor(() -> finished != null);
        assertFalse(finished);
        waitFor(() -> server.requests("metrics").size() == 1);
        assertEquals("-10", server.requests("metrics").get(0).fields.get("metric_id"));

        // The show never completed, so the next load reports it (app closed, -8).
        advert.loadContent();
        waitFor(() -> server.requests("metrics").size() == 2);
        assertEquals("-8", server.requests("metrics").get(1).fields.get("metric_id"));
    }

    @Test
    public void brokenZipEndsInLoadingError() throws Exception {
        File zip = new File(files, "game.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write("not a zip".getBytes(StandardCharsets.UTF_8));
        }
        loadPlayable(zip);
        assertEquals(1, loadErrors);
        assertEquals(0, loaded);
        waitFor(() -> server.requests("metrics").size() == 1);
        assertEquals("-15", server.requests("metrics").get(0).fields.get("metric_id"));
    }

    /** Calls the page's JavaScript interface, as the WebView does. */
    private static void call(Object jsInterface, String name, String... args) throws Exception {
        Method method = args.length == 0 ? jsInterface.getClass().getMethod(name) : jsInterface.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        method.invoke(jsInterface, (Object[]) args);
    }

    private static DialogFragment fragment(Activity game) {
        return (DialogFragment) game.getFragmentManager().findFragmentByTag("PlayableAdsController");
    }
}
