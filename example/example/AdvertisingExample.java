/*
 * Runs one static advert the way a game would. A PNG creative is written to the server's folder
 * and the server is given a campaign that points at it. The SDK core is started against the
 * server's URL, and the advert from MRGSAdvertisingFactory is loaded and then shown over a plain
 * activity. The delegate flags, the fragment found by tag and the server's request log are polled
 * through waitFor, which runs the main looper between checks, so each step waits for the
 * asynchronous work before it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import adserver.AdServer;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.advertising.R;

/**
 * The game's part of a static advert, from start to finish, under Robolectric (the Android host
 * here); the ad server is the loopback stand-in. Run: mvn -q test -Dtest=AdvertisingExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingExample {
    /**
     * Set by onAdvertisingLoaded and polled by waitFor before the advert is shown.
     */
    private boolean loaded;
    /**
     * Boxed so that null means onAdvertisingFinished has not been called yet, which waitFor can
     * tell apart from false.
     */
    private Boolean finishedSkipped;

    @Test
    public void staticAdvert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The creative: a small PNG in the server's folder.
        File folder = new File(app.getFilesDir(), "server");
        folder.mkdirs();
        File png = new File(folder, "banner.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AdServer server = new AdServer(folder);
        // creative_file_hash is the MD5 of the exact PNG just written, so the downloaded file
        // matches it; LoadRulesTest expects a loading error when the two differ.
        server.setCampaign("{\"id\":\"101\",\"link\":\"https://example.com/game\","
                + "\"creative_file\":\"" + server.fileUrl("banner.png") + "\","
                + "\"creative_file_hash\":\"" + MRGS.md5File(png.getPath()) + "\",\"click_time\":\"1\"}");
        println("server at " + server.url());

        // The game starts the SDK core, pointed at the server; the core loads this module.
        MRGService.start(app, new MRGServiceParams(server.url()));

        MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                loaded = true;
            }

            @Override
            public void onAdvertisingLoadingError() {
                println("onAdvertisingLoadingError");
            }
        });
        advert.setShowDelegate(new MRGSAdvert.ShowDelegate() {
            @Override
            public void onAdvertisingFinished(boolean skipped) {
                finishedSkipped = skipped;
            }
        });

        advert.loadContent();
        waitFor(() -> loaded);
        println("campaign loaded: onAdvertisingLoaded, canShowContent=" + advert.canShowContent());

        // The game's screen, then the advert over it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        advert.showContent();
        // The && keeps image() from running while the fragment is still missing; the drawable
        // check waits until the creative has been set on the view.
        waitFor(() -> fragment(game) != null && image(game).getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image(game).getDrawable()).getBitmap();
        println("dialog shown: " + fragment(game).getClass().getSimpleName() + ", image " + shown.getWidth() + "x" + shown.getHeight());

        Thread.sleep(1100); // click_time
        image(game).performClick();
        // The shadow records the intent the tap started; null is printed when nothing was started.
        Intent browser = shadowOf(app).getNextStartedActivity();
        println("image tapped: opens " + (browser == null ? null : browser.getData()));

        fragment(game).getView().findViewById(R.id.close_button).performClick();
        waitFor(() -> finishedSkipped != null);
        println("close pressed: onAdvertisingFinished(skipped=" + finishedSkipped + ")");

        // Waits for at least three recorded requests, so reports sent after the close are in the
        // printed list.
        waitFor(() -> server.requests().size() >= 3);
        for (AdServer.Request request : server.requests()) {
            println("server got: " + request);
        }
        server.stop();
    }

    private static DialogFragment fragment(Activity game) {
        // Returns null until a dialog fragment has been added under this tag, which the null check
        // in the wait before the first image() call relies on.
        return (DialogFragment) game.getFragmentManager().findFragmentByTag("StaticAdsController");
    }

    private static ImageView image(Activity game) {
        return fragment(game).getView().findViewById(R.id.image);
    }

    /**
     * Polls the condition for about ten seconds, idling the main looper before each retry so
     * posted delegate calls can run; a timeout fails with an AssertionError.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void println(String line) {
        System.out.println("[example] " + line);
    }
}
