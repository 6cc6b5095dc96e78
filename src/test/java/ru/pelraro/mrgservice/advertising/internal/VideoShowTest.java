package ru.pelraro.mrgservice.advertising.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.advertising.internal.history.AdvertHistoryManager;

public class VideoShowTest extends AdvertisingTestBase {

    @Test
    public void videoPlaysCountsDownMutesAndEndsOnEndCard() throws Exception {
        File video = video("clip.mp4");
        server.setCampaign(campaign("201", "creative_video_file", video, "\"creative_file\":\"" + server.fileUrl("end.png")
                + "\",\"skip_time\":\"2\",\"click_time\":\"1\",\"send_time\":1.0"));
        png("end.png", 300, 200);
        MRGSAdvert advert = listen(MRGSAdvertisingFactory.createMRGSAdvertising(true));
        advert.loadContent();
        waitFor(() -> loaded == 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        advert.showContent();
        waitFor(() -> view(game.get()) != null);
        VideoView videoView = view(game.get()).findViewById(R.id.video);
        String path = cached("201", "clip.mp4").getAbsolutePath();
        assertEquals(path, shadowOf(videoView).getVideoPath());

        MediaPlayer player = prepare(videoView, path);
        TextView close = view(game.get()).findViewById(R.id.close_button);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("3", close.getText().toString());
        close.performClick();
        assertNull(finished);

        view(game.get()).findViewById(R.id.mute_button).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        view(game.get()).findViewById(R.id.mute_button).performClick();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        game.pause().resume();
        Thread.sleep(1100);
        touch(videoView);
        touch(videoView);
        assertEquals("https://example.com/game", shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", close.getText().toString());
        waitFor(() -> ((ImageView) view(game.get()).findViewById(R.id.image)).getDrawable() != null);
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        assertEquals(View.VISIBLE, view(game.get()).findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, videoView.getVisibility());

        close.performClick();
        waitFor(() -> finished != null);
        assertFalse(finished);
        waitFor(() -> server.requests("iuas_show_campaign").size() == 1 && server.requests("iuas_click_campaign").size() == 1);
        Map<String, String> show = server.requests("iuas_show_campaign").get(0).fields;
        assertEquals("1", show.get("number_of_pauses"));
        assertEquals("1", show.get("sent_by_timer"));
        assertFalse(show.get("watched_till").isEmpty());
        assertFalse(show.get("start_watch_time").isEmpty());
    }

    @Test
    public void videoWithoutSendTimeSendsShowEventOnClose() throws Exception {
        File video = video("clip.mp4");
        server.setCampaign(campaign("202", "creative_video_file", video, "\"skip_time\":\"1\""));
        MRGSAdvert advert = listen(MRGSAdvertisingFactory.createMRGSAdvertising(true));
        advert.loadContent();
        waitFor(() -> loaded == 1);

        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        advert.showContent();
        waitFor(() -> view(game.get()) != null);
        game.pause().resume();
        assertTrue(AdvertHistoryManager.getInstance().getShowedAdverts().isEmpty());
        prepare(view(game.get()).findViewById(R.id.video), cached("202", "clip.mp4").getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view(game.get()).findViewById(R.id.close_button).performClick();
        waitFor(() -> server.requests("iuas_show_campaign").size() == 1);
        assertEquals("0", server.requests("iuas_show_campaign").get(0).fields.get("sent_by_timer"));
    }

    /** The device prepares the player. */
    private static MediaPlayer prepare(VideoView videoView, String path) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        idle();
        return player;
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static View view(Activity game) {
        DialogFragment fragment = (DialogFragment) game.getFragmentManager().findFragmentByTag("VideoAdsController");
        return fragment == null ? null : fragment.getView();
    }
}
