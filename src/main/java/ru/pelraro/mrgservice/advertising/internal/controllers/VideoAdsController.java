/*
 * Drives a full-screen video ad shown in a dialog fragment. showAds packs the campaign as JSON
 * into the fragment's arguments, and the fragment builds this controller from them and forwards
 * its lifecycle, player and click callbacks to it. After onViewCreated starts loading the cached
 * video, and an optional image banner in the background, onVideoPrepared seeks to the saved
 * position, starts playback and starts two countdowns: one unlocks the close button and one
 * reports the show event. onPause cancels both timers and saves the position and remaining skip
 * seconds, and onResume rebuilds the timers from what is left. When the video ends, a loaded
 * banner replaces the video; closing restores the volume, dismisses the fragment, reports the show
 * and broadcasts a local callback intent.
 */
package ru.pelraro.mrgservice.advertising.internal.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.internal.AdvertisingMetrics;
import ru.pelraro.mrgservice.advertising.internal.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.internal.MRGSAdvertisingLifeCycle;
import ru.pelraro.mrgservice.advertising.internal.MRGSAdvertisingUtils;
import ru.pelraro.mrgservice.advertising.internal.Utils.ActivityUtils;
import ru.pelraro.mrgservice.advertising.internal.VideoAdsFragment;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Registers itself as the seek listener, so playback starts only after the player has reached
 * stopPosition.
 */
public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";
    private static final int ROUND_CORNER_RADIUS = 10;

    /**
     * Held weakly so the controller does not keep the fragment from being collected; every method
     * re-reads it and skips UI work when it is gone.
     */
    private WeakReference<VideoAdsFragment> weakFragment;

    private MRGSAdvertisingCampaign campaign;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;
    /**
     * Non-null only while a close countdown exists; cancelling sets it back to null so onResume or
     * onVideoPrepared can build a new one.
     */
    private CountDownTimer closeButtonTimer;
    /**
     * Created in onViewCreated but started only in onVideoPrepared or onResume, so the delay
     * counts from playback, not from view creation.
     */
    private CountDownTimer sendCampaignShowEventTimer;
    private String url;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private Optional<String> payload = Optional.empty();
    private Optional<BitmapDrawable> imageBanner = Optional.empty();
    /**
     * Music stream level captured before muting; while it is 0, unMuteAudio leaves the stream
     * level unchanged.
     */
    private int volume = 0;
    /**
     * False while the close countdown ticks and true once it finishes or the video completes;
     * gates both the close button and back.
     */
    private boolean closeButtonEnabled;
    private boolean videoComplete;
    /**
     * Set on each resume and cleared after the first accepted video touch, so touching the video
     * opens the link at most once per resume.
     */
    private boolean bannerClickEnabled;
    /**
     * Wall-clock milliseconds before which video touches are ignored.
     */
    private long disableClicksUntil;
    /**
     * Playback position rounded down to a whole second, in milliseconds; startVideo seeks here.
     */
    private int stopPosition = 0;
    /**
     * Seconds before closing unlocks; a campaign value of 0 is replaced by the video duration once
     * the player is prepared.
     */
    private int skipSeconds;
    /**
     * Seconds until the show event is sent, rewritten on every tick so a resume continues from it;
     * 0 means no event is pending.
     */
    private int sendingShowEventCountdown;
    /**
     * Close-countdown seconds remaining at the last pause; 0 or less means nothing to resume.
     */
    private int secondsLeft;

    /**
     * The show-event delay is skip seconds times the campaign send time, truncated to int: 10 skip
     * seconds and a send time of 0.5 give 5. Touches on the video stay blocked for the campaign's
     * click-in seconds, counted from construction.
     */
    public VideoAdsController(VideoAdsFragment fragment, Bundle arguments) {
        String mrgsMapStr = arguments.getString(CAMPAIGN_KEY);
        if (mrgsMapStr == null) {
            MRGSLog.vp("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        payload = Optional.ofNullable(arguments.getString(PAYLOAD_KEY));
        weakFragment = new WeakReference<>(fragment);
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(mrgsMapStr));
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
        if (campaign != null) {
            skipSeconds = campaign.getSkipSeconds();
            sendingShowEventCountdown =
                    (int) (skipSeconds * campaign.getSendTime());
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("VideoAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * Does nothing when the activity is null or destroyed; the campaign travels as a JSON string
     * in the fragment arguments, and the fragment is tagged with this class's simple name.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if (activity != null && !ActivityUtils.isDestroyed(activity)) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            VideoAdsFragment videoAdsFragment = new VideoAdsFragment();
            Bundle arguments = new Bundle();
            arguments.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
            arguments.putString(PAYLOAD_KEY, payload);
            videoAdsFragment.setArguments(arguments);
            videoAdsFragment.show(fragmentManager, VideoAdsController.class.getSimpleName());
        }
    }

    /**
     * Records the current music level so unMuteAudio can restore it later.
     */
    private void initAudio() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            audioManager = (AudioManager) fragment.getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * The mute icon follows the current device music volume, and the show timer is only created
     * here when the computed delay is positive.
     */
    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            if (sendingShowEventCountdown > 0) {
                createSendShowEventTimer(sendingShowEventCountdown);
            }
            initAudio();
            if (isMuted()) {
                fragment.showMuteddButton();
            } else {
                fragment.showUnmutedButton();
            }
            loadData();
        }
    }

    /**
     * Ticks every 16 ms to animate the label and progress. An existing timer is kept as is, so a
     * timer built in onResume is the one onVideoPrepared starts; a new duration needs
     * cancelCloseButtonTimer first.
     */
    private void createCloseButtonTimer(int skipSeconds) {
        if (closeButtonTimer == null) {
            long timeToSkip = TimeUnit.SECONDS.toMillis(skipSeconds);
            closeButtonTimer = new CountDownTimer(timeToSkip, 16) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    /**
     * Ticks once a second, storing the whole seconds left so a pause and resume continue from
     * there; onFinish zeroes the countdown so onResume will not re-arm it, then sends the show
     * event with a final flag of true.
     */
    private void createSendShowEventTimer(int sendingShowTime) {
        long timeToSend = TimeUnit.SECONDS.toMillis(sendingShowTime);
        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(timeToSend, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    Context context = MRGService.getAppContext();
                    advertisingLifeCycle.sendShowVideoCampaignEvent(context, currentVideoPositionMillis(), true);
                }
            };
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    /**
     * The video path goes straight to the fragment while the optional image loads in the
     * background, so playback does not wait for the banner.
     */
    private void loadData() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, cacheDir);
            Optional<String> imagePath = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir));
            if (imagePath.isPresent()) {
                loadImageBannerFromPath(imagePath.get());
            }
            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + videoPath);
            MRGSLog.vp("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath.orElse("none"));
            fragment.showVideoAdFromPath(videoPath);
        }
    }

    /**
     * Reads only the bitmap bounds first: empty bounds or a collected fragment yield an empty
     * result, otherwise the image is scaled against the screen size and wrapped with the
     * activity's resources.
     */
    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String path) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                VideoAdsFragment fragment = weakFragment.get();
                Rect bitmapSize = MRGSImageUtils.getBitmapSize(path);
                if (!bitmapSize.isEmpty() && (fragment != null)) {
                    int screenWidth = MRGSDevice.getInstance().getScreenWidth();
                    int screenHeight = MRGSDevice.getInstance().getScreenHeight();
                    Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(
                            path,
                            bitmapSize.width(),
                            bitmapSize.height(),
                            screenWidth,
                            screenHeight
                    );
                    if (bitmap.isPresent()) {
                        return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get()));
                    }
                }
                return Optional.empty();
            }
        };
    }

    /**
     * An empty outer result is reported as a content loading error; an empty inner result just
     * leaves imageBanner empty with no metric, so onVideoComplete keeps the video view. The
     * drawable is handed to the fragment now but shown only at completion.
     */
    private void loadImageBannerFromPath(String path) {
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(path), new MRGSAction<Optional<BitmapDrawable>>() {
            @Override
            public void execute(Optional<Optional<BitmapDrawable>> param) {
                if (param.isPresent()) {
                    imageBanner = param.get();
                    VideoAdsFragment fragment = weakFragment.get();
                    if (imageBanner.isPresent() && (fragment != null)) {
                        fragment.showImageAdDrawable(imageBanner.get());
                    }
                } else {
                    AdvertisingMetrics.contentLoadingError(campaign.getId());
                }
            }
        });
    }

    /**
     * Cancels both timers before saving, and saveCurrentPosition also computes the secondsLeft
     * that onResume uses to rebuild the close countdown.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
        advertisingLifeCycle.onPauseVideo();
    }

    /**
     * Re-allows one video touch. On the first resume secondsLeft is still 0, so onVideoPrepared
     * starts the close countdown instead.
     */
    public void onResume() {
        bannerClickEnabled = true;

        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }

        // As in onViewCreated, a countdown of 0 (none set, or already sent) makes no timer.
        if (sendCampaignShowEventTimer == null && sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }

        advertisingLifeCycle.onStartVideo();
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Ignored until the countdown has finished or the video has completed; a normal close reports
     * uncompleted as false.
     */
    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * Touches before disableClicksUntil are ignored, and after that only the first touch per
     * resume opens the link.
     */
    public void onVideoTouch() {
        if (System.currentTimeMillis() >= disableClicksUntil) {
            if (bannerClickEnabled) {
                openStoreLink();
                bannerClickEnabled = false;
            }
        }
    }

    /**
     * Banner clicks have neither the time gate nor the once-per-resume limit of video touches.
     */
    public void onImageClick() {
        openStoreLink();
    }

    public void onMuteButtonClick() {
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
        }
    }

    /**
     * The banner swap happens only if the image finished loading by now. Clearing mediaPlayer
     * makes currentVideoPositionMillis return 0 and saveCurrentPosition do nothing from here on.
     */
    public void onVideoComplete(MediaPlayer mp) {
        videoComplete = true;

        if (isCampaignHasImageBanner()) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }

        showCloseButton();
        setCloseButtonBackground();
        mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * startVideo only seeks; playback itself begins in onSeekComplete.
     */
    public void onVideoPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        mp.setOnSeekCompleteListener(this);
        startVideo();
        showMuteButton();

        if (skipSeconds == 0) {
            // For example, a duration of 30500 ms gives 31 skip seconds.
            skipSeconds = (int) Math.ceil(mp.getDuration() / 1000F); //duration in ms
        }

        // Resumes from secondsLeft when a pause saved one, so a restarted player does not reset
        // the close countdown to the full skip time.
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            createCloseButtonTimer(secondsLeft > 0 ? secondsLeft : skipSeconds);
            showCloseButton();
            closeButtonTimer.start();
        }

        // Present only when onViewCreated found a positive show-event delay.
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Unmutes first so the device volume is restored on every exit, including the failed-load path
     * that passes true; the dismiss, show event and broadcast happen only while the fragment is
     * still reachable.
     */
    private void close(boolean uncompleted) {
        unMuteAudio();
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            // The show event is sent with fromTimer = false here, while the timed path in
            // createSendShowEventTimer sends true.
            advertisingLifeCycle.sendShowVideoCampaignEvent(fragment.getActivity(), currentVideoPositionMillis(), false);
            Intent intent = new Intent("ru.pelraro.mrgs.advertising.callback");
            if (payload.isPresent()) {
                intent.putExtra("ru.pelraro.mrgs.advertising.callback.payload", payload.get());
            }
            intent.putExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
            intent.putExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", uncompleted);
            intent.putExtra("campaign_id", campaign.getId());
            LocalBroadcastManager.getInstance(fragment.getActivity()).sendBroadcast(intent);
        }
    }

    /**
     * Ignored after completion so a late tick cannot disable closing again. With 5 skip seconds
     * and 4300 ms left, seconds is 4, the label shows "5" and progress is 86; because progress is
     * measured against the full skipSeconds, a resumed countdown starts below 100.
     */
    private void setCloseButtonCountdown(long millisUntilFinished) {
        if (!videoComplete) {
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
            int progress = (int) ((float) millisUntilFinished / (float) TimeUnit.SECONDS.toMillis(skipSeconds) * 100.0f);
            closeButtonEnabled = false;
            setCloseButtonText(String.valueOf(seconds + 1));
            setCloseButtonProgress(progress);
        }
    }

    private void setCloseButtonText(String text) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    /**
     * Runs when the close countdown finishes and on video completion; enabling the flag here is
     * what lets onCloseButtonClick close.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void hideCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }

    private void showMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    private void hideMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    /**
     * Shown only when the background task produced a drawable.
     */
    private void showImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && imageBanner.isPresent()) {
            fragment.showImageBanner();
        }
    }

    private void hideVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    private void showVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showVideoView();
        }
    }

    private void hideImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    /**
     * The click event is sent before the intent, so it is counted even if no app handles the view
     * intent, in which case the failure is only logged.
     */
    private void openStoreLink() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                //no Activity found to send a View intent (e.g. no browser application)
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    /**
     * A position of 12345 ms gives a stopPosition of 12000; with 15 skip seconds, secondsLeft is
     * 3. Exceptions from the player are logged and the previous values stay.
     */
    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                int position = mediaPlayer.getCurrentPosition();
                stopPosition = position - position % 1000;
                secondsLeft = skipSeconds - (int) (stopPosition * 0.001);
            } catch (Exception e) {
                MRGSLog.vp("saveCurrentPosition: " + e.getMessage());
            }
        }
    }

    /**
     * Seeking first lets onSeekComplete start playback at the saved second, including a seek to 0
     * on the first run.
     */
    private void startVideo() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception e) {
                MRGSLog.vp("seekTo: " + e.getMessage());
            }
        }
    }

    /**
     * Muted means the device music stream is at 0; without an audio manager the ad counts as
     * unmuted.
     */
    private boolean isMuted() {
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /**
     * Changes the device-wide music stream, not just this player, saving the level first so
     * unMuteAudio can put it back; flag 0 shows no system volume UI.
     */
    private void muteAudio() {
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteddButton();
        }
    }

    /**
     * Restores only a saved positive level, so if the stream was already silent when captured it
     * stays silent while the icon shows unmuted.
     */
    private void unMuteAudio() {
        if (audioManager != null && volume > 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showUnmutedButton();
        }
    }

    private boolean isCampaignHasImageBanner() {
        return imageBanner.isPresent();
    }

    /**
     * Called after every seek from startVideo, so each prepare or restart resumes playback here.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }

    /**
     * Milliseconds played; 0 when there is no player, and stopPosition if the player throws.
     */
    private long currentVideoPositionMillis() {
        long videoPosition = 0;
        if (mediaPlayer != null) {
            try {
                videoPosition = mediaPlayer.getCurrentPosition();
            } catch (Throwable ignored) {
                videoPosition = stopPosition;
            }
        }
        return videoPosition;
    }
}
