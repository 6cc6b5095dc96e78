/*
 * Gives each advertising test the same start: a fresh history manager, a server serving the app's
 * files/server folder, and MRGService started against that server, which is stopped after the
 * test. Helpers write creatives into that folder and build campaign JSON that names each one by
 * URL and MD5. Other helpers find the cached copies, read the metric ids the server received, and
 * poll conditions while running the main looper.
 */
package ru.pelraro.mrgservice.advertising.internal;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;
import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.MRGServiceParams;
import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.internal.history.AdvertHistoryManager;

/**
 * Starts each test as a game does: the server stand-in on loopback, the host pointed at it, the
 * module loaded by the host. Records what the delegates got.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdvertisingTestBase {
    protected Application app;
    protected File files;
    protected AdServer server;
    /**
     * The counters and flag belong to one test, since JUnit makes a new instance for each test
     * method; listen() updates them from the delegates.
     */
    protected int loaded;
    protected int loadErrors;
    protected Boolean finished;

    @Before
    public void startHost() throws Exception {
        // AdvertHistoryManager keeps a static instance; it is nulled through reflection so each
        // test starts without the previous test's manager.
        Field history = AdvertHistoryManager.class.getDeclaredField("instance");
        history.setAccessible(true);
        history.set(null, null);
        app = RuntimeEnvironment.getApplication();
        files = new File(app.getFilesDir(), "server");
        files.mkdirs();
        server = new AdServer(files);
        MRGService.start(app, new MRGServiceParams(server.url()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected <T extends MRGSAdvert> T listen(T advert) {
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                // The delegates must be called on the main looper's thread, and this assert checks
                // that on every call.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                loaded++;
            }

            @Override
            public void onAdvertisingLoadingError() {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                loadErrors++;
            }
        });
        advert.setShowDelegate(new MRGSAdvert.ShowDelegate() {
            @Override
            public void onAdvertisingFinished(boolean skipped) {
                finished = skipped;
            }
        });
        return advert;
    }

    protected File png(String name, int width, int height) throws IOException {
        File file = new File(files, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A video file in the server's folder; the player is the test's part, so its bytes don't matter. */
    protected File video(String name) throws IOException {
        File file = new File(files, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        return file;
    }

    /** A campaign JSON for a file in the server's folder, with extra fields ("k":"v",...). */
    protected String campaign(String id, String fileKey, File file, String extra) {
        // Example: campaign("401", "creative_file", banner.png, "") gives
        // {"id":"401","link":…,"creative_file":"<url>","creative_file_hash":"<md5>"}. A non-empty
        // extra such as "skip_time":"2" is joined after a comma.
        return "{\"id\":\"" + id + "\",\"link\":\"https://example.com/game\",\"" + fileKey + "\":\""
                + server.fileUrl(file.getName()) + "\",\"" + fileKey + "_hash\":\"" + MRGS.md5File(file.getPath()) + "\""
                + (extra.isEmpty() ? "" : "," + extra) + "}";
    }

    protected File cached(String id, String name) {
        // Campaign files are expected in the module's cache directory, in a folder named after the
        // campaign id; an empty name gives that folder itself.
        return new File(MRGSAdvertisingUtils.getCacheDir(app), id + "/" + name);
    }

    /** The ids of the metrics the server got, in order. */
    protected List<String> metrics() {
        // Only requests the server filed under "metrics" are read, each giving its metric_id, in
        // the order received.
        List<String> ids = new ArrayList<>();
        for (AdServer.Request request : server.requests("metrics")) {
            ids.add(request.fields.get("metric_id"));
        }
        return ids;
    }

    protected Activity gameScreen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Between tries it idles the main looper and sleeps 10 ms, so work posted to the main thread,
     * such as delegate calls, can run before the next check.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
