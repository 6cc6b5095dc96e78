/*
 * Runs a full-screen playable ad inside a dialog fragment. The static showAds packs the campaign
 * as JSON and an optional payload into fragment arguments, and the constructor unpacks them into
 * the campaign, its link and two countdown lengths. onViewCreated wires a WebView to a JavaScript
 * bridge, loads the cached ad page and optional background image, and builds two timers: one keeps
 * the close button disabled while drawing its progress, the other sends the show event. The timers
 * start when the page finishes loading, are discarded on pause and rebuilt from the remaining
 * seconds on resume. Closing dismisses the fragment, sends the show event and broadcasts a local
 * callback intent.
 */
package ru.pelraro.mrgservice.advertising.internal.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
import ru.pelraro.mrgservice.advertising.internal.PlayableAdsFragment;
import ru.pelraro.mrgservice.advertising.internal.Utils.ActivityUtils;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class PlayableAdsController {

    /**
     * Bundle keys under which showAds stores the campaign JSON and the payload and the constructor
     * reads them back; both classes use the same names.
     */
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";
    /**
     * Handed to the lifecycle object and copied into the callback intent only when present.
     */
    private Optional<String> payload = Optional.empty();
    /**
     * Held weakly so the controller does not keep the fragment alive; every UI helper below
     * quietly does nothing once it has been cleared.
     */
    private WeakReference<PlayableAdsFragment> weakFragment;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;
    private MRGSAdvertisingCampaign campaign;
    /**
     * Null both before creation and after cancellation; onResume treats null as the signal to
     * rebuild and start a timer.
     */
    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;
    private String url;
    /**
     * Full length of the close-button countdown, and also the denominator of its progress
     * percentage.
     */
    private int skipSeconds;
    private boolean closeButtonEnabled;
    /**
     * Whole seconds left on the close countdown, saved on every tick so a timer rebuilt after a
     * pause continues from there.
     */
    private int secondsLeft;
    /**
     * Set on each resume and cleared after a store link opens, so at most one link opens per
     * resume.
     */
    private boolean bannerClickEnabled;
    /**
     * Seconds until the show event; it starts as the full delay and is overwritten each tick so a
     * rebuilt timer covers only the remainder.
     */
    private int sendingShowEventCountdown;

    public PlayableAdsController(PlayableAdsFragment fragment, Bundle args) {
        // A missing campaign string ends the ad at once as uncompleted.
        String ads = args.getString(CAMPAIGN_KEY);
        if (ads == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        payload = Optional.ofNullable(args.getString(PAYLOAD_KEY));
        weakFragment = new WeakReference<>(fragment);
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(ads));
        // The lifecycle object is built before the null check below, so it exists even when
        // parsing the campaign failed.
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
        if (campaign != null) {
            skipSeconds = campaign.getSkipSeconds();
            // The delay is a share of the skip time: with skipSeconds 10 and a send time of 0.5
            // the event fires after 5 seconds; the int cast drops any fraction, so 0.75 of 5 gives
            // 3.
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("PlayableAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * Does nothing for a null or destroyed activity; otherwise the campaign travels as a JSON
     * string in the fragment arguments and the fragment is shown under the class's simple name as
     * tag.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {
        if (activity == null || ActivityUtils.isDestroyed(activity)) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        PlayableAdsFragment adsFragment = new PlayableAdsFragment();
        Bundle args = new Bundle();
        args.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        args.putString(PAYLOAD_KEY, payload);
        adsFragment.setArguments(args);
        adsFragment.show(fm, PlayableAdsController.class.getSimpleName());
    }


    public void onViewCreated() {

        // Sets up the page and the timers; the timers are only created here, and onPageFinished
        // starts them once the content has loaded.
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {

            final WebView webView = fragment.getWebView();
            webView.setBackgroundColor(Color.BLACK);

            JavaScriptInterface jsi = new JavaScriptInterface();

            // One bridge object is registered under two JavaScript names, so a page calling either
            // name reaches the same methods.
            webView.addJavascriptInterface(jsi, "FbPlayableAd");
            webView.addJavascriptInterface(jsi, "mraid");
            webView.setWebChromeClient(new ChromeClient());
            webView.setWebViewClient(new PlayableAdsWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Resets the remaining time to the full skip length before the close timer is built
            // from it.
            secondsLeft = skipSeconds;
            createCloseButtonTimer(skipSeconds);
            createSendShowEventTimer(sendingShowEventCountdown);
            loadBackgroud();
            showProgressBar();
            loadData();
            // The close button stays hidden until onPageFinished shows it.
            hideCloseButton();
        }
    }

    /**
     * Does nothing if a timer already exists. It ticks every 16 ms so the countdown text and
     * progress refresh about sixty times a second; 5 seconds becomes a 5000 ms timer.
     */
    private void createCloseButtonTimer(int seconds) {
        if (closeButtonTimer == null) {
            final long miliSeconds = TimeUnit.SECONDS.toMillis(seconds);
            closeButtonTimer = new CountDownTimer(miliSeconds, 16) {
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

    /**
     * Cancels and drops the timer so onResume knows to build a fresh one.
     */
    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    /**
     * Ticks once a second, recording the whole seconds left. toSeconds truncates, so 4999 ms is
     * saved as 4. A timer of zero length finishes as soon as it starts, and onFinish sends the
     * show event through the application context.
     */
    private void createSendShowEventTimer(int seconds) {
        long miliSeconds = TimeUnit.SECONDS.toMillis(seconds);
        if (sendCampaignShowEventTimer == null) {
            sendCampaignShowEventTimer = new CountDownTimer(miliSeconds, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    Context context = MRGService.getAppContext();
                    advertisingLifeCycle.sendShowCampaignEvent(context);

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
     * Resolves the cached ad page from the campaign and the cache directory and hands its path to
     * the fragment for display.
     */
    private void loadData() {

        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            String filePath = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(campaign, cacheDir);
            fragment.showAdsFromFilePath(filePath);

        }
    }

    /**
     * A background image is loaded only when a cached file path exists; the log prints "none"
     * otherwise.
     */
    private void loadBackgroud() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            Optional<String> imageFilePath = MRGSAdvertisingUtils.getPlayableAdsBackground(campaign, cacheDir);
            if (imageFilePath.isPresent()) {
                loadImageBannerFromPath(imageFilePath.get());
            }
            MRGSLog.vp("PlayableAdsController show campaign id: " + campaign.getId() + " image path: " + imageFilePath.orElse("none"));
        }
    }

    /**
     * Runs off the main thread. It yields null when the file size reads as empty, when the
     * fragment is gone or detached, or when scaling fails. Otherwise it scales the image against
     * the screen size and wraps it with the activity's resources.
     */
    private Callable<BitmapDrawable> createLoadingImageTask(final String filePath) {
        return new Callable<BitmapDrawable>() {
            @Override
            public BitmapDrawable call() {
                BitmapDrawable resultImage = null;
                PlayableAdsFragment fragment = weakFragment.get();
                Rect imageSize = MRGSImageUtils.getBitmapSize(filePath);
                if (!imageSize.isEmpty() && fragment != null && !fragment.isDetached()) {
                    int screenWidth = MRGSDevice.getInstance().getScreenWidth();
                    int screenHeight = MRGSDevice.getInstance().getScreenHeight();
                    Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(filePath, imageSize.width(), imageSize.height(), screenWidth, screenHeight);
                    if (bitmap.isPresent()) {
                        resultImage = new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get());
                    }
                }
                return resultImage;
            }
        };
    }

    /**
     * The decoded drawable is shown only if one was produced and the fragment still exists when
     * the result arrives.
     */
    private void loadImageBannerFromPath(String filePath) {
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(filePath), new MRGSAction<BitmapDrawable>() {
            @Override
            public void execute(Optional<BitmapDrawable> value) {
                if (value.isPresent()) {
                    PlayableAdsFragment fragment = weakFragment.get();
                    if (value.isPresent() && fragment != null) {
                        fragment.showImageBackground(value.get());
                    }
                }
            }
        });
    }

    /**
     * Only the timers are dropped; their progress survives in secondsLeft and
     * sendingShowEventCountdown for onResume.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    /**
     * Re-enables clicks and rebuilds any dropped timer from the saved remainder. With skipSeconds
     * 10 and a pause at 3 seconds left, a new 3000 ms timer starts, and its progress still uses
     * the full 10 seconds. On the first resume after onViewCreated both timers already exist, so
     * neither is started here.
     */
    public void onResume() {
        bannerClickEnabled = true;
        if (closeButtonTimer == null) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer == null) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }
    }

    /**
     * Back behaves like the close button, so it is ignored until the countdown has finished.
     */
    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
    }

    /**
     * The uncompleted flag is true for bad arguments or a page load error and false when the user
     * closes. The broadcast always reports skipped as false and includes the campaign id.
     * LocalBroadcastManager delivers it only within this app's process.
     */
    private void close(boolean uncompleted) {

        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
            advertisingLifeCycle.sendShowCampaignEvent(fragment.getActivity());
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


    private void hideProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideProgressBar();
        }
    }

    private void showProgressBar() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showProgressBar();
        }
    }

    private void hideBackground() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideImageBackground();
        }
    }

    /**
     * For example, with skipSeconds 5 and 3200 ms left: timeLeft is 3, step is 0.64, progress is
     * 36 and the text reads "4". The +1 makes the label count 5 to 1 rather than 4 to 0. Each tick
     * also keeps closing disabled.
     */
    private void setCloseButtonCountdown(long millisUntilFinished) {
        long timeLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
        secondsLeft = (int) timeLeft;
        float step = millisUntilFinished / (float) TimeUnit.SECONDS.toMillis(skipSeconds);
        int progress = 100 - (int) (step * 100);
        closeButtonEnabled = false;
        setCloseButtonText(timeLeft + 1 + "");
        setCloseButtonProgress(progress);
    }

    private void setCloseButtonText(String text) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int progress) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(progress);
        }
    }

    /**
     * Called from the close timer's onFinish; from then on the close button and back press can
     * close the ad.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void hideCloseButton() {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideCloseButton();
        }
    }

    /**
     * Requires both a live fragment and clicks enabled. The click metric is sent before launching.
     * Clearing the component and selector leaves the target to be resolved from action, data and
     * category alone. The flag is cleared only after a successful start, so a failed launch lets
     * the next click try again.
     */
    private void openStoreLink(String url) {
        PlayableAdsFragment fragment = weakFragment.get();
        if (fragment != null && bannerClickEnabled) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                fragment.startActivity(intent);
                bannerClickEnabled = false;
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }

    private class PlayableAdsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Hides the loading visuals, reveals the close button and starts both countdowns.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressBar();
            hideBackground();
            showCloseButton();
            // After onPause the timers are gone; onResume makes and starts them again.
            if (closeButtonTimer != null && sendCampaignShowEventTimer != null) {
                closeButtonTimer.start();
                sendCampaignShowEventTimer.start();
            }
        }

        /**
         * Any reported load error records a content-loading metric and ends the ad as uncompleted.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            AdvertisingMetrics.contentLoadingError(campaign.getId());
            close(true);
        }
    }

    /**
     * Copies each WebView console message, with its level, into the log and keeps the default
     * handling.
     */
    private static class ChromeClient extends WebChromeClient {
        public boolean onConsoleMessage(ConsoleMessage cm) {
            MRGSLog.vp("PlayableAdsController WebView Console: " +
                    String.format("%s - %s", cm.messageLevel(), cm.message()));
            return super.onConsoleMessage(cm);
        }
    }

    /**
     * Page scripts can call these annotated methods, which run on a WebView background thread
     * rather than the main thread.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void open(String urlWithSearchString) {
            MRGSLog.d("JavaScriptInterface open with url" + urlWithSearchString);
            if (MRGSStringUtils.isNotEmpty(urlWithSearchString)) {
                openStoreLink(urlWithSearchString);
            }
        }
    }
}
