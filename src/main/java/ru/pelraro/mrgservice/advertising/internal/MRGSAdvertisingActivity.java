/*
 * Shows one advertising campaign full screen, either as a video with an optional end-card image or
 * as a static image. showVideo and showStatic serialize the campaign to JSON in the launch intent,
 * and onCreate rebuilds it from there. onCreate then scales and centers the content against the
 * display and pins the close and mute buttons just outside the content's corners. The show event
 * goes out at most once per instance: right away for a static image, and for video from a timer
 * set to a fraction of the duration, or else at close. The button, Back, content-tap and onStop
 * paths all end in closeActivity, which restores the volume, opens the link on a click and
 * broadcasts the outcome locally.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.advertising.R;
import ru.pelraro.mrgservice.advertising.internal.history.AdvertHistoryManager;
import ru.pelraro.mrgservice.advertising.internal.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class MRGSAdvertisingActivity extends Activity {

    /**
     * Action of the local broadcast that closeActivity sends. The next four constants are the
     * extra keys it carries, alongside a plain "campaign_id" extra.
     */
    public static final String ACTION_CALLBACK = "ru.pelraro.mrgs.advertising.callback";
    public static final String CLICKED = "ru.pelraro.mrgs.advertising.callback.clicked";
    public static final String SKIPPED = "ru.pelraro.mrgs.advertising.callback.skipped";
    public static final String UNCOMPLETED = "ru.pelraro.mrgs.advertising.callback.uncompleted";
    public static final String PAYLOAD = "ru.pelraro.mrgs.advertising.callback.payload";
    /**
     * Static flag that showVideo and showStatic set just before startActivity, and that onCreate
     * reads and then clears. An instance created any other way, such as a recreation after the
     * flag was cleared, sees false and calls finish().
     */
    private static boolean cleanStart = false;

    /**
     * Button sizes are in dp and are multiplied by the display density to get pixels.
     * MUTE_BUTTON_SIZE_DP also sets the margin that positionViewInCenterOfRootView reserves on
     * each side of the content.
     */
    private static final int CLOSE_BUTTON_SIZE_DP = 30;
    private static final int MUTE_BUTTON_SIZE_DP = 30;
    /**
     * Corner radius of the image in dp, converted with the display density in initImageView.
     */
    private static final int ROUND_CORNER_RADIUS = 10;

    private AudioManager _am;
    private CountDownTimer _timer;
    /**
     * Seconds before the close button appears over a playing video. If this is zero or less, no
     * timer is created and the button only appears when playback completes.
     */
    private int _skipSeconds;
    private ImageButton muteButton;
    /**
     * Music-stream volume to restore on unmute. initAudio seeds it, and muteAudio refreshes it
     * just before setting the stream to zero.
     */
    private int _volume;
    private boolean _muted;
    private ImageButton closeButton;
    /**
     * Playback position in milliseconds, saved in onPause. Zero means onResume starts playback
     * without seeking.
     */
    private int stopPosition;
    private String _url;
    /**
     * Wall-clock time in milliseconds before which taps on the video are ignored.
     */
    private long _disableClicksUntil;
    private String _payload;
    /**
     * Starts true for a video ad and becomes false when playback completes or a tap counts as a
     * click. It stays false for a static ad.
     */
    private boolean skipped;
    /**
     * Source dimensions of the video and the image, kept so onConfigurationChanged can lay the
     * views out again.
     */
    private Rect videoSize;
    private Rect imageSize;
    private VideoView videoView;
    private ImageView imageView;
    private MediaPlayer _mediaPlayer;
    /**
     * True when the campaign has no local image path, so a video ad then has no end-card view.
     */
    private boolean onlyVideo;
    private boolean videoAd;
    private boolean showEventAlreadySent;
    private CountDownTimer _sendCampaignShowEventTimer;
    private boolean wasClosed;

    private MRGSAdvertisingCampaign campaign;

    static {
        // Allows vector drawables from resources to be used through AppCompat. The close and mute
        // icons are loaded as VectorDrawableCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * The campaign travels as a JSON string extra, which onCreate turns back into an object with
     * fromMRGSMap. cleanStart is set before startActivity so the new instance's onCreate sees
     * true.
     */
    public static void showVideo(Activity activity, MRGSAdvertisingCampaign campaign, boolean fullscreen, String payload) {
        Intent intent = new Intent(activity, MRGSAdvertisingActivity.class);
        intent.putExtra("video", true);
        intent.putExtra("fullscreen", fullscreen);
        intent.putExtra("campaign", campaign.toMRGSMap().asJsonString());
        intent.putExtra("payload", payload);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cleanStart = true;
        activity.startActivity(intent);
    }

    /**
     * Same extras as showVideo, except that "video" is false, which makes onCreate take the
     * static-image branch.
     */
    public static void showStatic(Activity activity, MRGSAdvertisingCampaign campaign, boolean fullScreen, String payload) {
        Intent intent = new Intent(activity, MRGSAdvertisingActivity.class);
        intent.putExtra("video", false);
        intent.putExtra("fullscreen", fullScreen);
        intent.putExtra("campaign", campaign.toMRGSMap().asJsonString());
        intent.putExtra("payload", payload);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cleanStart = true;
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature and fullscreen flags are set before setContentView runs further down,
        // because requestWindowFeature must come before any content is added.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Pins the orientation to the current rotation so the layout computed below is not undone
        // by a rotation, except on API 26, which lockScreenOrientation leaves alone.
        lockScreenOrientation();

        if (!cleanStart) {
            finish();
        }
        cleanStart = false;

        Intent intent = getIntent();
        String campaignString = intent.getStringExtra("campaign");
        if (campaignString == null) {
            MRGSLog.vp("MRGSAdvertisingActivity can not extract campaign");
            finish();
            return;
        }
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignString));
        _payload = intent.getStringExtra("payload");
        _url = campaign.getLink();
        _skipSeconds = campaign.getSkipSeconds();
        int clickSeconds = campaign.getClickInSeconds();
        // Converts the campaign's click delay to an absolute deadline. For example, 3 seconds
        // gives now + 3000 ms, and 0 allows taps at once.
        _disableClicksUntil = System.currentTimeMillis() + clickSeconds * 1000;
        showEventAlreadySent = false;

        // Immersive system-UI flags are applied only when the fullscreen extra is true and the
        // platform is API 16 or newer. From KitKat on, SYSTEM_UI_FLAG_IMMERSIVE keeps the bars
        // hidden until the user swipes them in.
        if (intent.getBooleanExtra("fullscreen", false) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
            int uiOptions = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
        }

        String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(campaign, MRGSAdvertisingUtils.getCacheDir(this));
        // A null image path means there is no end card for a video ad.
        onlyVideo = imagePath == null;

        // The assignment both stores the video extra in videoAd and picks the branch. skipped
        // starts true so that closing before playback completes is reported as a skip.
        if (videoAd = intent.getBooleanExtra("video", false)) {
            skipped = true;
            String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(campaign, MRGSAdvertisingUtils.getCacheDir(this));
            MRGSLog.vp("MRGSAdvertising show video campaign id: " + campaign.getId() + " content at path: " + imagePath + " video path: " + videoPath);
            setContentView(R.layout.video_activity);
            // initAudio runs first so that _am and _volume are ready before the mute button can be
            // pressed.
            initAudio();
            initVideoView(videoPath);
            if (!onlyVideo) {
                initImageView(imagePath);
                if (imageView != null) {
                    // For a video ad the image is the end card. It stays hidden until the
                    // completion listener swaps it in.
                    imageView.setVisibility(View.GONE);
                }
            }
        } else {
            MRGSLog.vp("MRGSAdvertising show static campaign id: " + campaign.getId() + " content at path: " + imagePath);
            setContentView(R.layout.image_activity);
            initImageView(imagePath);
        }

        // Both layouts must provide close_button, because it is looked up and wired the same way
        // for both kinds of ad.
        closeButton = findViewById(R.id.close_button);
        VectorDrawableCompat closeButtonVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_close, null);
        closeButton.setImageDrawable(closeButtonVectorDrawable);
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(false);
            }
        });

        // размещение кнопки закрытия банера
        if (videoAd) {
            positionCloseButtonInView(videoView, closeButton);
            // The close button is placed at the video's corner but hidden. The skip timer or the
            // completion listener makes it visible later.
            closeButton.setVisibility(View.GONE);
        } else {
            positionCloseButtonInView(imageView, closeButton);
        }
    }

    /**
     * Wires up the VideoView, mute button, skip timer and show-event timer, then sizes the video
     * from a decoded frame. If no frame can be read, it closes the activity immediately.
     */
    private void initVideoView(String videoPath) {
        videoView = findViewById(R.id.video);
        muteButton = findViewById(R.id.mute_button);

        VectorDrawableCompat muteButtonVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
        muteButton.setImageDrawable(muteButtonVectorDrawable);

        videoView.setVideoPath(videoPath);
        stopPosition = 0;

        // клик по видео срабатывает только после click_in_seconds секунд
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN is always consumed, so a tap inside the click delay does nothing at
                // all. After the delay, the tap clears skipped and closes as a click, which opens
                // the campaign link.
                switch (motionEvent.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        if (System.currentTimeMillis() >= _disableClicksUntil){
                            skipped = false;
                            closeActivity(true);
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // по окончании видео показываем End Card и кнопку закрытия
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                skipped = false;
                // The skip timer would move the close button back onto the hidden video.
                if (_timer != null) {
                    _timer.cancel();
                }
                // With an end card, the video and mute button are hidden and the close button
                // moves to the image's corner. Without one, the button stays on the video.
                if (imageView != null) {
                    videoView.setVisibility(View.GONE);
                    muteButton.setVisibility(View.GONE);

                    imageView.setVisibility(View.VISIBLE);

                    positionCloseButtonInView(imageView, closeButton);
                } else {

                    positionCloseButtonInView(videoView, closeButton);
                }
                closeButton.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // The player's duration in milliseconds drives the show-event timer. The timer
                // starts only once the video is prepared, because that is the first point where
                // the duration is known.
                _mediaPlayer = mediaPlayer;
                initSendShowEventTimer(mediaPlayer.getDuration());
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_muted) {
                    unMuteAudio();
                } else {
                    muteAudio();
                }
            }
        });

        if (_skipSeconds > 0) {
            // The tick interval equals the total length, so onTick does no work and onFinish fires
            // once after the delay. For example, _skipSeconds = 5 gives 5000 ms.
            _timer = new CountDownTimer(_skipSeconds * 1000, _skipSeconds * 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    positionCloseButtonInView(videoView, closeButton);
                    closeButton.setVisibility(View.VISIBLE);
                }
            };
            _timer.start();
        }

        // размещение кнопки звука
        videoSize = getVideoSize(videoPath);
        if (videoSize != null) {
            positionViewInCenterOfRootView(videoView, videoSize.width(),videoSize.height());
            positionMuteButtonInView(videoView, muteButton);
        }
        else {
            // If no frame can be read, the ad closes as neither a click nor an uncompleted close.
            // Because skipped is still true, the show event is sent marked as skipped.
            closeActivity(false);
        }
    }

    /**
     * Schedules the show event at a fraction of playback. For example, a 30000 ms video with
     * getSendTime() of 0.5 fires after 15000 ms. When getSendTime() is zero or less, no timer is
     * created and the event is sent at close. The event sent from here is never marked as skipped.
     */
    private void initSendShowEventTimer(int duration) {
        if (campaign.getSendTime() > 0) {
            int eventTime = (int)(duration * campaign.getSendTime());
            _sendCampaignShowEventTimer = new CountDownTimer(eventTime, eventTime) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    sendShowCampaignEvent(false);
                }
            };
            _sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Loads the image, scales and centers it, and gives it rounded corners. If decoding succeeds
     * for a static ad, it sends the show event. A tap on the image closes as a click at once; the
     * _disableClicksUntil delay is checked only by the video touch listener.
     */
    private void initImageView(String imagePath) {
        imageView = findViewById(R.id.image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity(true);
            }
        });

        imageSize = getBitmapSize(imagePath);
        // getBitmapSize returns non-positive sizes when the path is null, the file is missing or
        // the bounds could not be read, and all of these are treated as a loading error.
        if (imageSize.width() > 0 && imageSize.height() > 0) {
            Rect frame = positionViewInCenterOfRootView(imageView, imageSize.width(), imageSize.height());
            long maxMemory = Runtime.getRuntime().maxMemory();

            try {
                Bitmap bitmap = null;
                // The factor comes from the source and frame sizes and is truncated to an int. In
                // the else branch below, it is used as the decode sample size.
                int scale = (int) MRGSImageUtils.getScaleFactor(imageSize.width(), imageSize.height(), frame.width(), frame.height());
                // if vmheap > 64Mb and bitmap will increase no more then two times first
                if(maxMemory >= 2 * 34_000_000 && scale < 2){
                    bitmap = getBitmap(imagePath);
                    if (bitmap != null) {
                        bitmap = MRGSImageUtils.scaleBitmap(
                                bitmap, frame.width(), frame.height()).orElse(null);
                    }
                } else {
                    bitmap = getScaledBitmap(imagePath, scale);
                }

                if (bitmap != null) {
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    float scaleDensity = getResources().getDisplayMetrics().density;

                    // Converts the dp radius to pixels. For example, a density of 2.0 gives a 20
                    // px radius.
                    roundedBitmapDrawable.setCornerRadius(ROUND_CORNER_RADIUS * scaleDensity);
                    imageView.setImageDrawable(roundedBitmapDrawable);
                    // не посылаем событие показа при видеорекламе. В этом случае событие пошлется по таймеру или при закрытии
                    if (!videoAd) {
                        sendShowCampaignEvent(false);
                    }
                }
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError a GC is requested and a loading error is recorded. The image
                // view stays empty, and for a static ad no show event is sent from here.
                System.gc();
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        } else {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            MRGSLog.error("MRGSAdvertising: bitmap is null!!! " + imagePath);
        }
    }

    /**
     * Sends the show event at most once, guarded by showEventAlreadySent. The request is queued in
     * MRGSTransferManager's sending buffer, and the campaign is also saved to the advert history.
     * The parameter shadows the skipped field, so callers pass the value explicitly.
     */
    private void sendShowCampaignEvent(boolean skipped) {
        if (!showEventAlreadySent) {
            showEventAlreadySent = true;

            // отсылка данных showcampaign
            String userAgent = MRGSAdvertisingUtils.getUserAgent(this).orElse("");
            MRGSTransferManager.addToSendingBuffer(
                    AdvertisingCompleteRequest.createRequest(
                            campaign.getId(), campaign.getSubId(), skipped, _payload, userAgent));
            AdvertHistoryManager.getInstance().saveCampaign(campaign);
        }
    }

    /**
     * Only video ads call this, so for static ads _am stays null and the mute and unmute methods
     * leave the system volume alone.
     */
    private void initAudio() {
        _am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        _volume = _am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void muteAudio() {
        _muted = true;
        if (muteButton != null) {
            VectorDrawableCompat muteButtonVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_off, null);
            muteButton.setImageDrawable(muteButtonVectorDrawable);
        }
        if (_am != null) {
            // Saves the level current at the moment of muting, so unmuting returns to that level
            // rather than to the level seen at start-up.
            _volume = _am.getStreamVolume(AudioManager.STREAM_MUSIC);
            _am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    /**
     * closeActivity calls this on every close. For a static ad, where muteButton and _am are null,
     * it only clears the flag.
     */
    private void unMuteAudio() {
        _muted = false;
        if (muteButton != null) {
            VectorDrawableCompat muteButtonVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_banner_sound_on, null);
            muteButton.setImageDrawable(muteButtonVectorDrawable);
        }
        if (_am != null) {
            _am.setStreamVolume(AudioManager.STREAM_MUSIC, _volume, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (videoView != null) {
            // Saves the position before pausing so onResume can continue playback from the same
            // point.
            stopPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (videoView != null) {
            if (stopPosition != 0) {
                videoView.seekTo(stopPosition);
            }
            // onResume also follows onCreate, so this call starts the initial playback as well as
            // resuming after a pause.
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (_timer != null) {
            // Cancels the skip timer so its onFinish does not touch the buttons after the activity
            // is destroyed.
            _timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads only the image header, because inJustDecodeBounds returns sizes without allocating
     * pixels. Any Throwable is swallowed, and the all-zero Rect is returned in that case.
     */
    private Rect getBitmapSize(final String path){
        Rect result = new Rect(0, 0, 0, 0);
        try {
            if (path != null) {
                final File imgFile = new File(path);
                if (imgFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    final int width = options.outWidth;
                    final int height = options.outHeight;
                    result = new Rect(0, 0, width, height);
                }
            }
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Decodes with sampleSize as BitmapFactory's inSampleSize, so a value of 2 yields about half
     * the width and height. It returns null when the path is null, the file is missing or decoding
     * throws.
     */
    private Bitmap getScaledBitmap(final String path, final int sampleSize){
        Bitmap returnBitmap = null;
        try {
            if (path != null) {
                final File imgFile = new File(path);
                if (imgFile.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        // inPurgeable is set only below Lollipop, because later platform versions
                        // ignore it.
                        options.inPurgeable = true;
                    }

                    returnBitmap = BitmapFactory.decodeFile(path, options);
                }
            }
        } catch (Throwable t) {
        }
        return returnBitmap;
    }

    /**
     * Decodes the full-resolution image through a buffered stream and closes the stream
     * afterwards. It returns null for a null path, a missing file or an open failure, and logs an
     * error when the file does not exist.
     */
    private Bitmap getBitmap(String path)
    {
        Bitmap returnBitmap = null;
        if (path != null) {
            File imgFile = new  File(path);
            if (imgFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(imgFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
                BufferedInputStream bis = new BufferedInputStream (fis );
                returnBitmap = BitmapFactory.decodeStream(bis);
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }
        return returnBitmap;
    }

    private void closeActivity(boolean clicked){
        // A plain close is never marked as uncompleted. Only onStop passes true.
        closeActivity(clicked, false);
    }

    /**
     * SKIPPED is set only when the close is not a click and skipped is still true. For example,
     * closing a video after the skip timer reports SKIPPED=true and CLICKED=false, while a static
     * ad never reports a skip.
     */
    private void closeActivity(boolean clicked, boolean uncompleted){
        Intent intent = new Intent(ACTION_CALLBACK);
        if (!MRGSStringUtils.isEmpty(_payload)){
            intent.putExtra(PAYLOAD, _payload);
        }
        intent.putExtra(CLICKED, clicked);
        intent.putExtra(SKIPPED, !clicked && skipped);
        intent.putExtra(UNCOMPLETED, uncompleted);
        intent.putExtra("campaign_id", campaign.getId());

        // For video this is the last chance to send the show event when the timer has not fired.
        // It does nothing if the event was already sent.
        if (videoAd) {
            sendShowCampaignEvent(skipped);
        }
        if (clicked) {
            // The link is opened before finish(). A null link just closes the ad.
            if (_url != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
                startActivity(browserIntent);
            }
        }

        // Restores the music stream to _volume so that an ad closed while muted does not leave the
        // stream at zero.
        unMuteAudio();
        // The broadcast is local, so only receivers registered in this app's process get the
        // result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onStop() {
        // Replaces the launch intent, so getIntent() no longer holds the campaign extras after the
        // activity stops.
        setIntent(new Intent());
        // Leaving without finishing, for example when another app covers the ad, closes it as
        // uncompleted and not clicked. After a click, closeActivity has already called finish(),
        // so no second broadcast is sent from here.
        if (!isFinishing()) {
            closeActivity(false, true);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // на Back реагируем только после появления крестика
        if (closeButton.getVisibility() == View.VISIBLE) {
            // Back does nothing until the close button is visible.
            closeActivity(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is recomputed only on API 26. That is the one version where
        // lockScreenOrientation leaves the orientation unlocked, so a rotation can change the
        // display size there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (videoView != null) {
                positionViewInCenterOfRootView(videoView, videoSize.width(), videoSize.height());
                positionMuteButtonInView(videoView, muteButton);
                if (videoView.getVisibility() == View.VISIBLE) {
                    // The close button follows whichever content view is visible. While the end
                    // card is showing, the video is GONE and the image branch below places the
                    // button.
                    positionCloseButtonInView(videoView, closeButton);
                }
            }
            if (imageView != null) {
                positionViewInCenterOfRootView(imageView, imageSize.width(), imageSize.height());
                if (imageView.getVisibility() == View.VISIBLE) {
                    positionCloseButtonInView(imageView, closeButton);
                }
            }
        }
    }

    /**
     * Takes the size from a decoded frame rather than from metadata. It returns null when no frame
     * is available or when opening the file throws. The retriever is released before the null
     * check.
     */
    private Rect getVideoSize(String videoPath){
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath);

            Bitmap previewImage = mediaMetadataRetriever.getFrameAtTime();
            mediaMetadataRetriever.release();
            if (previewImage != null) {
                return new Rect(0, 0, previewImage.getWidth(), previewImage.getHeight());
            }
        }
        catch (Throwable ignore){
        }
        return null;
    }

    /**
     * Uses the default display's full metrics in pixels. Its left and top are always 0, which
     * positionViewInCenterOfRootView relies on for centering.
     */
    private Rect getRootViewRect(){
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        Rect rect = new Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels);
        MRGSLog.d("MRGSAdvertising root rect size: w - " + outMetrics.widthPixels + " h - " + outMetrics.heightPixels);
        return rect;
    }

    /**
     * Fits the content inside the display minus a MUTE_BUTTON_SIZE_DP margin on each side, keeping
     * its aspect ratio; this can scale the content up as well as down. For example, on a 1080x1920
     * display with density 3, 180 px is reserved in each dimension, leaving 900x1740. A 600x400
     * image gets scale min(1.5, 4.35) = 1.5 and becomes 900x600, placed at left 90 and top 660.
     */
    private Rect positionViewInCenterOfRootView(View view, float width, float height){
        MRGSLog.d("MRGSAdvertising positionViewInCenterOfRootView : w - " + width + " h - " + height);
        Rect rootViewRect = getRootViewRect();
        float densityFraction = getResources().getDisplayMetrics().density;

        float availableWidth = rootViewRect.right - rootViewRect.left - 2 * MUTE_BUTTON_SIZE_DP * densityFraction;
        float availableHeight = rootViewRect.bottom - rootViewRect.top - 2 * MUTE_BUTTON_SIZE_DP * densityFraction;
        float scale = Math.min(availableWidth/width, availableHeight/height);
        int scaledWidth = (int)(width * scale);
        int scaledHeight = (int)(height * scale);
        Rect resultRect = new Rect(0, 0, scaledWidth, scaledHeight);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
        frameParams.leftMargin = (rootViewRect.right - scaledWidth) / 2;
        frameParams.topMargin = (rootViewRect.bottom - scaledHeight) / 2;
        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " tmargin - " + frameParams.topMargin);

        view.setLayoutParams(frameParams);
        // On API 28 and later, the margins are shifted by the display cutout's safe insets once
        // the window insets arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                // определяем положение выреза экрана на API 28+
                @RequiresApi(api = Build.VERSION_CODES.P)
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(view, insets);
                    return insets;
                }
            });
        }
        return resultRect;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private void updatePosition(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
            if (view.getTag() == null) {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                frameParams.leftMargin += insets.getDisplayCutout().getSafeInsetLeft();
                frameParams.topMargin += insets.getDisplayCutout().getSafeInsetTop();
                view.setTag(true);
                view.setLayoutParams(frameParams);
                view.requestLayout();
            }
        }
    }

    /**
     * Places the button just outside the content's top-right corner. For example, content at
     * 90,660 and 900 px wide with density 3 gives a 90 px button at left 990 and top 570, which
     * fits inside the 90 px side margin the layout reserves.
     */
    private void positionCloseButtonInView(View view, View button){
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        float densityFraction = getResources().getDisplayMetrics().density;
        int closeButtonSizePx = (int)(CLOSE_BUTTON_SIZE_DP * densityFraction);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(closeButtonSizePx, closeButtonSizePx);
        buttonParams.leftMargin = frameParams.width + frameParams.leftMargin;
        buttonParams.topMargin = frameParams.topMargin - closeButtonSizePx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @RequiresApi(api = Build.VERSION_CODES.P)
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(button, insets);
                    return insets;
                }
            });
        }
        MRGSLog.d("MRGSAdvertising buttonParasm : lmargin - " + buttonParams.leftMargin + " tmargin - " + buttonParams.topMargin);

        button.setLayoutParams(buttonParams);
    }

    /**
     * Places the button just outside the content's top-left corner. With the same example, the
     * left margin is 90 - 90 = 0 and the top margin is 660 - 90 = 570.
     */
    private void positionMuteButtonInView(View view, View button){
        FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        float densityFraction = getResources().getDisplayMetrics().density;
        int muteButtonSizePx = (int)(MUTE_BUTTON_SIZE_DP * densityFraction);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(muteButtonSizePx, muteButtonSizePx);
        buttonParams.leftMargin = frameParams.leftMargin - muteButtonSizePx;
        buttonParams.topMargin = frameParams.topMargin - muteButtonSizePx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @RequiresApi(api = Build.VERSION_CODES.P)
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updatePosition(button, insets);
                    return insets;
                }
            });
        }
        button.setLayoutParams(buttonParams);
    }

    // фиксируем ориентацию экрана
    @SuppressLint("SourceLockedOrientationActivity")
    public void lockScreenOrientation() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) { // не изменяем ориентацию на API 26
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            Configuration configuration = getResources().getConfiguration();
            if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                    || (configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            } else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        }
    }
}
