/*
 * Shows loaded campaigns through MRGSAdvertisingActivity and checks the screen, the result
 * broadcasts and the server reports. load() brings a campaign's files into the cache through the
 * module and registers a local receiver that collects each ACTION_CALLBACK intent. start()
 * launches the activity from the intent that a show call recorded on the game screen. One test
 * covers a static ad's tap, close and leaving; the other covers a video's mute, skip delay, end
 * card and close.
 */
package ru.pelraro.mrgservice.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.advertising.internal.history.AdvertHistoryManager;
import ru.pelraro.mrgservice.utils.MRGSJson;

public class AdvertisingActivityTest extends AdvertisingTestBase {
    /**
     * Filled in broadcast order, so get(0) is the first show's result, get(1) the second's, and so
     * on.
     */
    private final List<Intent> callbacks = new ArrayList<>();

    /** Loads the campaign through the module, so its files are in the cache. */
    private MRGSAdvertisingCampaign load(String json) throws Exception {
        server.setCampaign(json);
        listen(MRGSAdvertisingFactory.getMRGSAdvertising()).loadContent();
        // The condition is loaded == 1, so it matches the first load in a test.
        waitFor(() -> loaded == 1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callbacks.add(intent);
            }
        }, new IntentFilter(MRGSAdvertisingActivity.ACTION_CALLBACK));
        return MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(json));
    }

    /** Starts the activity from the intent the show call recorded, as the system would. */
    private ActivityController<MRGSAdvertisingActivity> start(Activity game) {
        // getNextStartedActivity removes the recorded intent, so each start uses the intent of the
        // latest show not yet started.
        return Robolectric.buildActivity(MRGSAdvertisingActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    @Test
    public void staticShowsRoundedImageAndReportsTapCloseAndLeaving() throws Exception {
        MRGSAdvertisingCampaign campaign = load(campaign("401", "creative_file", png("banner.png", 400, 300), ""));
        Activity game = gameScreen();

        MRGSAdvertisingActivity.showStatic(game, campaign, false, "level-3");
        MRGSAdvertisingActivity ad = start(game).get();
        assertTrue(((ImageView) ad.findViewById(R.id.image)).getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(View.VISIBLE, ad.findViewById(R.id.close_button).getVisibility());
        waitFor(() -> server.requests("iuas_show_campaign").size() == 1);
        // The show is expected to be reported to the server and to put campaign 401 first in the
        // watch history.
        assertEquals("401", AdvertHistoryManager.getInstance().getShowedAdverts().get(0).toMRGSMap().get("campaign_id"));

        ad.findViewById(R.id.image).performClick();
        idle();
        assertEquals("https://example.com/game", shadowOf(ad).getNextStartedActivity().getDataString());
        Intent tap = callbacks.get(0);
        // The tap's broadcast carries the click flag, the payload passed to showStatic and the
        // campaign id, and the activity finishes after opening the link.
        assertTrue(tap.getBooleanExtra(MRGSAdvertisingActivity.CLICKED, false));
        assertEquals("level-3", tap.getStringExtra(MRGSAdvertisingActivity.PAYLOAD));
        assertEquals("401", tap.getStringExtra("campaign_id"));
        assertTrue(ad.isFinishing());

        MRGSAdvertisingActivity.showStatic(game, campaign, false, "");
        start(game).get().findViewById(R.id.close_button).performClick();
        idle();
        // A default of true makes these asserts fail when the extra is missing, so the close
        // broadcast must set CLICKED and UNCOMPLETED to false.
        assertFalse(callbacks.get(1).getBooleanExtra(MRGSAdvertisingActivity.CLICKED, true));
        assertFalse(callbacks.get(1).getBooleanExtra(MRGSAdvertisingActivity.UNCOMPLETED, true));

        MRGSAdvertisingActivity.showStatic(game, campaign, false, "");
        // Pausing and stopping without a close stands for leaving the ad; the third broadcast must
        // then mark the show UNCOMPLETED.
        start(game).pause().stop();
        idle();
        assertTrue(callbacks.get(2).getBooleanExtra(MRGSAdvertisingActivity.UNCOMPLETED, false));
    }

    @Test
    public void videoMutesShowsCloseAfterSkipTimeAndEndCardOnCompletion() throws Exception {
        File video = video("clip.mp4");
        png("end.png", 300, 200);
        MRGSAdvertisingCampaign campaign = load(campaign("402", "creative_video_file", video,
                "\"creative_file\":\"" + server.fileUrl("end.png") + "\",\"skip_time\":\"2\""));
        String path = cached("402", "clip.mp4").getAbsolutePath();
        // The device's first frame gives the video's size.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A known music volume of 5 lets the mute toggle be checked: 0 after the first press, 5
        // again after the second.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        Activity game = gameScreen();

        MRGSAdvertisingActivity.showVideo(game, campaign, true, "");
        MRGSAdvertisingActivity ad = start(game).get();
        VideoView videoView = ad.findViewById(R.id.video);
        assertFalse(ad.isFinishing());
        assertEquals(path, shadowOf(videoView).getVideoPath());
        View close = ad.findViewById(R.id.close_button);
        assertEquals(View.GONE, close.getVisibility());

        ad.findViewById(R.id.mute_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ad.findViewById(R.id.mute_button).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Advancing the main looper's clock by two seconds, the skip_time, runs the delayed step
        // that shows the close control.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, close.getVisibility());
        shadowOf(videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, videoView.getVisibility());

        close.performClick();
        idle();
        // The video reached its end before the close, so the broadcast must say SKIPPED false and
        // the server report must say skipped "0".
        assertFalse(callbacks.get(0).getBooleanExtra(MRGSAdvertisingActivity.SKIPPED, true));
        waitFor(() -> server.requests("iuas_show_campaign").size() == 1);
        assertEquals("0", server.requests("iuas_show_campaign").get(0).fields.get("skipped"));
    }
}
