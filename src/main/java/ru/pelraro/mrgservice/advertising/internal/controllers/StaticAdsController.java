/*
 * Runs a full-screen static image ad inside a dialog fragment. showAds packs the campaign JSON and
 * optional payload into fragment arguments; the constructor reads them back and fixes the link and
 * the moment clicks become allowed. onViewCreated loads the cached banner in the background. When
 * the banner arrives, the fragment sizes and shows it, reveals the close button and sends the show
 * event; a failed load only records a loading error. Image clicks open the campaign link once per
 * resume and only after the click delay; closing dismisses the fragment and broadcasts a local
 * callback intent.
 */
package ru.pelraro.mrgservice.advertising.internal.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.advertising.internal.AdvertisingMetrics;
import ru.pelraro.mrgservice.advertising.internal.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.advertising.internal.MRGSAdvertisingLifeCycle;
import ru.pelraro.mrgservice.advertising.internal.MRGSAdvertisingUtils;
import ru.pelraro.mrgservice.advertising.internal.StaticAdsFragment;
import ru.pelraro.mrgservice.advertising.internal.Utils.ActivityUtils;
import ru.pelraro.mrgservice.utils.MRGSAction;
import ru.pelraro.mrgservice.utils.MRGSImageUtils;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class StaticAdsController {

    private static final int ROUND_CORNER_RADIUS = 10;
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Set on each resume and cleared after an accepted image click.
     */
    private boolean bannerClickEnabled;
    private Optional<String> payload = Optional.empty();
    private WeakReference<StaticAdsFragment> weakFragment;
    /**
     * Wall-clock time in milliseconds before which image clicks are ignored.
     */
    private long disableClicksUntil;
    private MRGSAdvertisingLifeCycle advertisingLifeCycle;
    private MRGSAdvertisingCampaign campaign;
    private String url;
    /**
     * Holds the banner once it has loaded; it stays empty until then.
     */
    private Optional<BitmapDrawable> imageBanner = Optional.empty();


    public StaticAdsController(StaticAdsFragment fragment, Bundle args) {
        // A missing campaign string ends the ad at once as uncompleted.
        String ads = args.getString(CAMPAIGN_KEY);
        if (ads == null) {
            MRGSLog.vp("StaticAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        payload = Optional.ofNullable(args.getString(PAYLOAD_KEY));
        weakFragment = new WeakReference<>(fragment);
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(ads));
        advertisingLifeCycle = new MRGSAdvertisingLifeCycle(campaign, payload);
        if (campaign != null) {
            // If the campaign allows clicks after 3 seconds and this runs at time T, clicks count
            // from T + 3000 ms.
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            url = campaign.getLink();
        } else {
            MRGSLog.vp("StaticAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * Does nothing for a null or destroyed activity; otherwise the campaign travels as JSON in the
     * fragment arguments under the class's simple name as tag.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload) {

        if (activity == null || ActivityUtils.isDestroyed(activity)) {
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        StaticAdsFragment adsFragment = new StaticAdsFragment();
        Bundle args = new Bundle();
        args.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        args.putString(PAYLOAD_KEY, payload);
        adsFragment.setArguments(args);
        adsFragment.show(fm, StaticAdsController.class.getSimpleName());
    }

    /**
     * Only starts the image load; the close button appears once the image has been shown.
     */
    public void onViewCreated() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            loadData();
        }
    }

    public void onPause() {

    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Unlike the playable ad, closing needs no countdown and is always reported as completed.
     */
    public void onCloseButtonClick() {
        close(false);
    }

    /**
     * Two gates apply: the click delay must have passed, and only one click counts per resume. The
     * flag is cleared whether or not a viewer was found for the link.
     */
    public void onImageClick() {
        if (System.currentTimeMillis() >= disableClicksUntil) {
            if (bannerClickEnabled) {
                openStoreLink();
                bannerClickEnabled = false;
            }
        }
    }

    public void onResume() {
        bannerClickEnabled = true;
    }

    private void loadData() {

        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            // The path lookup may yield null, which is wrapped so that no image load starts.
            Optional<String> imageFilePath = Optional.ofNullable(MRGSAdvertisingUtils.getImageLocalFilePath(campaign, cacheDir));
            if (imageFilePath.isPresent()) {
                loadImageBannerFromPath(imageFilePath.get());
            }
            MRGSLog.vp("StaticAdsController show campaign id: " + campaign.getId() + " image path: " + imageFilePath.orElse("none"));
        }
    }

    /**
     * The result is empty when the file size reads as empty, when the fragment is gone or
     * detached, or when scaling fails.
     */
    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String filePath) {
        return new Callable<Optional<BitmapDrawable>>() {
            @Override
            public Optional<BitmapDrawable> call() throws Exception {
                StaticAdsFragment fragment = weakFragment.get();
                Rect imageSize = MRGSImageUtils.getBitmapSize(filePath);
                if (!imageSize.isEmpty() && fragment != null && !fragment.isDetached()) {
                    int screenWidth = MRGSDevice.getInstance().getScreenWidth();
                    int screenHeight = MRGSDevice.getInstance().getScreenHeight();
                    Optional<Bitmap> bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(filePath, imageSize.width(), imageSize.height(), screenWidth, screenHeight);
                    if (bitmap.isPresent()) {
                        // Short pause before the image is handed over
                        Thread.sleep(100);
                        return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmap.get()));
                    }
                }
                return Optional.empty();
            }
        };
    }

    private void loadImageBannerFromPath(String filePath) {
        // The outer Optional comes from the thread utility and the inner one from the task; both
        // must hold a value. Any other outcome, including a fragment that vanished before
        // decoding, is recorded as a content-loading error.
        MRGSThreadUtil.invokeInBackground(createLoadingImageTask(filePath), new MRGSAction<Optional<BitmapDrawable>>() {
            @Override
            public void execute(Optional<Optional<BitmapDrawable>> value) {
                if (value.isPresent() && value.get().isPresent()) {
                    imageBanner = value.get();
                    StaticAdsFragment fragment = weakFragment.get();
                    if (imageBanner.isPresent() && fragment != null) {
                        // The fragment lays the image out from the decoded bitmap's pixel width
                        // and height. The show event is sent only after the image is on screen.
                        fragment.positionImageView(imageBanner.get().getBitmap().getWidth(), imageBanner.get().getBitmap().getHeight());
                        fragment.showImageAdDrawable(imageBanner.get());
                        fragment.showCloseButton();
                        advertisingLifeCycle.sendShowCampaignEvent(fragment.getActivity());
                    }
                } else {
                    AdvertisingMetrics.contentLoadingError(campaign.getId());
                }
            }
        });
    }

    /**
     * Unlike the playable ad, closing sends no show event; the broadcast carries the same callback
     * extras and the campaign id.
     */
    private void close(boolean uncompleted) {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();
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
     * Sends the click metric, then asks the system to view the campaign link; if no activity can
     * handle it, the failure is only logged.
     */
    private void openStoreLink() {
        StaticAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            try {
                MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
                advertisingLifeCycle.sendAdvertisingClicked(fragment.getActivity());
                fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
            }
        }
    }
}
