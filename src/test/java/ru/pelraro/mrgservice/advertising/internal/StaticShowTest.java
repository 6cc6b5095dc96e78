package ru.pelraro.mrgservice.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.advertising.R;

public class StaticShowTest extends AdvertisingTestBase {

    @Test
    public void staticAdvertShowsOpensLinkOnceAndFinishes() throws Exception {
        server.setCampaign(campaign("101", "creative_file", png("banner.png", 400, 300), "\"click_time\":\"1\""));
        MRGSAdvert advert = listen(MRGSAdvertisingFactory.getMRGSAdvertising());
        advert.loadContent();
        waitFor(() -> loaded == 1);

        Activity game = gameScreen();
        advert.showContent();
        waitFor(() -> view(game) != null && ((ImageView) view(game).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        ImageView image = view(game).findViewById(R.id.image);
        assertEquals(MRGSDevice.getInstance().getScreenWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, view(game).findViewById(R.id.close_button).getVisibility());
        waitFor(() -> server.requests("iuas_show_campaign").size() == 1);

        image.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Thread.sleep(1100);
        image.performClick();
        image.performClick();
        assertEquals("https://example.com/game", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());

        view(game).findViewById(R.id.close_button).performClick();
        waitFor(() -> finished != null);
        assertFalse(finished);
        assertFalse(cached("101", "banner.png").exists());

        advert.loadContent();
        waitFor(() -> server.requests("iuas_check_campaign").size() == 2);
        assertEquals(1, server.requests("iuas_click_campaign").size());
        assertEquals(1, server.requests("iuas_show_campaign").size());
        assertTrue(server.requests("iuas_check_campaign").get(1).fields.get("watch_history").contains("\"campaign_id\":\"101\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageThatDoesNotDecodeSendsLoadingError() throws Exception {
        File broken = new File(files, "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes(StandardCharsets.UTF_8));
        }
        server.setCampaign(campaign("102", "creative_file", broken, ""));
        MRGSAdvert advert = listen(MRGSAdvertisingFactory.getMRGSAdvertising());
        advert.loadContent();
        waitFor(() -> loaded == 1);

        gameScreen();
        advert.showContent();
        waitFor(() -> metrics().contains("-10"));
    }

    private static View view(Activity game) {
        DialogFragment fragment = (DialogFragment) game.getFragmentManager().findFragmentByTag("StaticAdsController");
        return fragment == null ? null : fragment.getView();
    }
}
