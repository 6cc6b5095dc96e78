/*
 * Runs one advert slot from the check request to the end of the show. loadContent first reports
 * any campaign id left in shared preferences by a show that never finished or crashed. It then
 * either queues a check request, at most once per updateTimeout, or answers the load delegate from
 * what is already cached. The server's answer comes back through processContentCheck, which stores
 * the campaign and hands it to MRGSAdvertisingLoader; the loader's callbacks reach the load
 * delegate on the UI thread. showContent records the campaign id, listens for a local completion
 * broadcast and starts the matching controller. That broadcast deletes the campaign files,
 * notifies the show delegate and clears the throttle so the next load sends a request.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.MRGSAdvert;
import ru.pelraro.mrgservice.advertising.internal.controllers.PlayableAdsController;
import ru.pelraro.mrgservice.advertising.internal.controllers.StaticAdsController;
import ru.pelraro.mrgservice.advertising.internal.controllers.VideoAdsController;
import ru.pelraro.mrgservice.advertising.internal.history.AdvertHistoryManager;
import ru.pelraro.mrgservice.advertising.internal.history.WatchHistory;
import ru.pelraro.mrgservice.advertising.internal.requests.AdvertisingCheckRequest;
import ru.pelraro.mrgservice.advertising.internal.requests.AdvertisingTestCheckRequest;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.internal.integration.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.utils.MRGSFileManager;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSSharedPreferences;
import ru.pelraro.mrgservice.utils.MRGSThreadUtil;

public class MRGSAdvertImpl implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {
    private final Context context;
    private MRGSAdvertisingLoader loader;
    private MRGSAdvertisingCampaign _campaign;
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;
    private boolean html5supported = true;
    /**
     * Time of the last request or loading error, in MRGS.timeUnix units; 0 means no request has
     * been sent yet.
     */
    private int lastUpdateTime = 0;
    /**
     * Smallest gap, in MRGS.timeUnix units, between two check requests. With lastUpdateTime 1000
     * and timeout 60, a load at 1059 is answered from cache and a load at 1060 sends a new
     * request.
     */
    private int updateTimeout = 60;
    private boolean onlyVideo;
    /**
     * Sent with every check request so the server's answer can be matched to this instance.
     */
    private int id;

    public MRGSAdvertImpl(Context context, boolean onlyVideo, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: ");
        this.context = context;
        this.loader = new MRGSAdvertisingLoader(this);
        this.onlyVideo = onlyVideo;
        this.id = id;
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        this.loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        this.showDelegate = delegate;
    }

    /**
     * Whether a request is sent depends only on elapsed time, not on whether a campaign is already
     * loaded. Within the timeout the delegate is answered at once: onAdvertisingLoaded if
     * canShowContent passes, otherwise onAdvertisingLoadingError. Note that canShowContent can
     * delete a broken campaign along the way.
     */
    @Override
    public void loadContent() {
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().loadAdvertisingWasCalled();
        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);
        String showCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();
        // The show marker is still set only if the last show never sent a clean completion, so it
        // is reported as an app close and then cleared, once per occurrence.
        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        if ((MRGS.timeUnix() - this.lastUpdateTime) >= this.updateTimeout) {
            this.lastUpdateTime = MRGS.timeUnix();
            // The watch history of shown adverts goes with the request; without a user agent an
            // empty string is sent.
            WatchHistory history = WatchHistory.from(AdvertHistoryManager.getInstance().getShowedAdverts());
            MRGSTransferManager.addToSendingBuffer(new AdvertisingCheckRequest.Builder()
                    .addAdvertisingId(this.id)
                    .enablePlayableAds(this.html5supported)
                    .setUserAgent(MRGSAdvertisingUtils.getUserAgent(context).orElse(""))
                    .checkOnlyVideo(this.onlyVideo)
                    .setWatchHistory(history)
                    .build());
        } else {
            MRGSLog.d("MRGSAdvertImpl.loadContent reached timeout");
            if (this.loadDelegate != null) {
                if (this.canShowContent()) {
                    this.loadDelegate.onAdvertisingLoaded();
                } else
                    this.loadDelegate.onAdvertisingLoadingError();
            }
        }
    }

    /**
     * Bypasses the update timeout and does not change lastUpdateTime, so it can be called
     * repeatedly. The checkOnlyVideo value is stored and stays in effect for later loadContent
     * calls.
     */
    public void loadContentForceCampaign(int campaignId, boolean playableSupported, boolean checkOnlyVideo) {
        MRGSLog.function();
        this.onlyVideo = checkOnlyVideo;
        MRGSLog.vp("MRGSAdvertImpl.loadContentForceCampaign: " + campaignId + " only video: " + onlyVideo + " id: " + id);
        String showCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();
        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        MRGSTransferManager.addToSendingBuffer(new AdvertisingTestCheckRequest.Builder()
                .addAdvertisingId(this.id)
                .setCampaignId(campaignId)
                .checkOnlyVideo(onlyVideo)
                .build());
    }

    /**
     * Writes the campaign id before a show starts, so an app that dies mid-show leaves it behind
     * for the next loadContent to report. Does nothing without a campaign.
     */
    private void saveShowCampaign() {
        String id = _campaign != null ? _campaign.getId() : null;
        if (id != null) {
            SharedPreferences prefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("MRGSAdvertisingShowCampaign", id);
            editor.apply();
        }
    }

    private void resetShowCampaign() {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    private String getShowCampaign() {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        return prefs.getString("MRGSAdvertisingShowCampaign", null);
    }

    private void resetCampaignWasCrashed() {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    /**
     * Returns the id stored under the crash key, or null; loadContent reports it as a crash and
     * then removes it.
     */
    private String getCrashedCampaign() {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        return prefs.getString("MRGSAdvertisingCampaignCrash", null);
    }

    private void reportUncompletedCampaign(String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appWasClosed(campaignId);
    }

    private void reportCampaignCrashed(String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appCrashed(campaignId);
    }

    /**
     * Has side effects: a campaign whose files fail the loader's check is reported, its files are
     * deleted and it is dropped, so the next call returns false without checking again.
     */
    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        if (loader.isContentAvailable() && _campaign != null) {
            if (loader.exists(_campaign, MRGSAdvertisingUtils.getCacheDir(context))) {
                return true;
            } else {
                AdvertisingMetrics.localHashCheckingError(_campaign.getId());
                deleteCampaignResources(_campaign);
                _campaign = null;
            }
        }
        return false;
    }

    private void showPlayableCampaign(Activity currentActivity, int flags, String placeParameter) {
        // The marker is saved before the controller starts, so it is in place even if the show
        // never reports back.
        saveShowCampaign();
        PlayableAdsController.showAds(currentActivity, _campaign, placeParameter);
    }

    private void showCampaign(Activity currentActivity, int flags, String placeParameter) {
        saveShowCampaign();
        // Any type other than VIDEO goes to the static controller; playable campaigns are sent
        // elsewhere by showContent.
        if (_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            VideoAdsController.showAds(currentActivity, _campaign, placeParameter);
        } else {
            StaticAdsController.showAds(currentActivity, _campaign, placeParameter);
        }
    }

    /**
     * Only this overload reports the call to the integration check; all three use flags 1 when
     * none is given and an empty place parameter.
     */
    @Override
    public void showContent() {
        MRGSIntegrationCheck.getInstance().showAdvertisingWasCalled();
        showContent(1, "");
    }

    @Override
    public void showContent(String placeParameter) {
        showContent(1, placeParameter);
    }

    @Override
    public void showContent(int flags, String placeParameter) {
        MRGSLog.function();
        // The receiver is registered before the availability check, because the check can fail,
        // and the else branch then removes it again.
        registerReceiver();
        Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        if (canShowContent() && _campaign != null) {
            if (_campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                showPlayableCampaign(currentActivity, flags, placeParameter);
            } else {
                showCampaign(currentActivity, flags, placeParameter);
            }
        } else {
            // Nothing is shown, so no completion broadcast will unregister it.
            unRegisterReceiver();
        }
    }

    /**
     * Called by the loader. If the loader reports no available content, neither delegate method is
     * called.
     */
    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        if (loader.isContentAvailable()) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadDelegate != null) {
                        loadDelegate.onAdvertisingLoaded();
                    }
                }
            });
        }
    }

    /**
     * The delegate call is posted to the UI thread, because the caller's thread is not known here.
     */
    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load content " + status);
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    /**
     * Handles the single completion broadcast of a show: it resets lastUpdateTime to 0 so the next
     * loadContent always sends a request, then unregisters itself whatever the intent held.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("ru.pelraro.mrgs.advertising.callback")) {
                lastUpdateTime = 0;
                // The "uncompleted" extra becomes hasError, which keeps the show marker so the
                // next loadContent reports the campaign as closed early.
                boolean hasError = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.uncompleted", false);
                boolean skipped = intent.getBooleanExtra("ru.pelraro.mrgs.advertising.callback.skipped", false);
                String payload = intent.getStringExtra("ru.pelraro.mrgs.advertising.callback.payload");
                campaignComplete(skipped, payload, hasError);
            }
            unRegisterReceiver();
        }
    };

    private void registerReceiver() {
        // Unregistering first means repeated showContent calls leave at most one registration of
        // the same receiver.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        IntentFilter filter = new IntentFilter("ru.pelraro.mrgs.advertising.callback");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter);
    }

    private void unRegisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Parses the server response; one that MRGSAdvertisingCampaign.fromMRGSMap turns into null is
     * ignored.
     */
    public void processContentCheck(MRGSMap response) {
        MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(response);
        processCampaign(campaign);
    }

    /**
     * A null campaign leaves the current campaign unchanged and sends no delegate callback.
     * Otherwise the new campaign replaces the old one and the loader fetches it into the cache
     * directory; the image chosen for the app's size is used here only for logging.
     */
    public void processCampaign(MRGSAdvertisingCampaign campaign) {
        if (campaign != null) {
            _campaign = campaign;
            MRGSPair contentContainer = MRGSAdvertisingUtils.getSuitableImagePath(campaign,
                    MRGSDevice.getInstance().getApplicationWidth(), MRGSDevice.getInstance().getApplicationHeight());
            MRGSLog.vp("MRGSAdvertising processContent for campaign: " + contentContainer.second + ", id: " + _campaign.getId() + ", url: " + contentContainer.first);
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
            loader.loadContent(_campaign, cacheDir);
        } else {
            MRGSLog.vp("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    /**
     * Removes only this campaign's files, through the loader; deleteCurrentCampaign clears the
     * whole cache directory instead.
     */
    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign) {
        File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
        loader.removeContent(campaign, cacheDir);
    }

    /**
     * The show delegate is told the show finished, with the skipped flag, whether or not a
     * campaign is held. With a campaign, its files are deleted and it is dropped, so a second show
     * needs a new load.
     */
    private void campaignComplete(boolean skipped, String payload, boolean hasError) {
        if (_campaign != null) {
            if(!hasError) {
                resetShowCampaign();
            }
            MRGSLog.vp("MRGSAdvertising campaignComplete id: " + _campaign.getId() + " skipped: " + skipped);
            deleteCampaignResources(_campaign);
            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(skipped);
            }
            _campaign = null;
        } else {
            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(skipped);
            }
        }
    }

    /**
     * Storing the current time starts a new timeout window: loadContent calls inside it get
     * onAdvertisingLoadingError at once, since no campaign is held, instead of sending another
     * request.
     */
    public void onLoadingError() {
        _campaign = null;
        lastUpdateTime = MRGS.timeUnix();
        MRGSThreadUtil.invokeInUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        });
    }

    /**
     * Always throws, on the calling thread.
     */
    public void crashMe() {
        throw new RuntimeException("Test advertising crash!!!");
    }


    @Deprecated
    public void setRoller(boolean canRole) {

    }


    /**
     * A value of 0 or less makes every loadContent send a request, as long as the clock does not
     * go backwards.
     */
    public void setUpdateTimeout(int updateTimeout) {
        this.updateTimeout = updateTimeout;
    }

    public void setOnlyVideo(boolean onlyVideo) {
        this.onlyVideo = onlyVideo;
    }

    public void setHtml5supported(boolean html5supported) {
        this.html5supported = html5supported;
    }

    /**
     * Empties the entire advert cache directory, including files of any other campaign stored
     * there, not only the current campaign's files.
     */
    public void deleteCurrentCampaign() {
        _campaign = null;
        MRGSFileManager.removeContentOfDirectory(MRGSAdvertisingUtils.getCacheDir(context));
    }
}
