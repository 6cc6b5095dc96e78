/*
 * Tracks one showing of a campaign and queues its show and click requests on MRGSTransferManager's
 * sending buffer, each at most once per instance. Show requests for static or playable content and
 * for video share a single flag, so whichever show method runs first is the only one sent. Video
 * timing is collected by onStartVideo and onPauseVideo and attached to the video show request.
 * Sending a show also saves the campaign through AdvertHistoryManager; a click does not.
 */
package ru.pelraro.mrgservice.advertising.internal;

import android.content.Context;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.advertising.internal.history.AdvertHistoryManager;
import ru.pelraro.mrgservice.advertising.internal.requests.AdvertisingClickAction;
import ru.pelraro.mrgservice.advertising.internal.requests.AdvertisingCompleteRequest;
import ru.pelraro.mrgservice.internal.MRGSTransferManager;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSAdvertisingLifeCycle {
    private boolean clickEventAlreadySent;
    private boolean showEventAlreadySent;
    private final MRGSAdvertisingCampaign campaign;
    /**
     * Sent as an empty string when absent.
     */
    private Optional<String> payload;
    /**
     * -1 means playback has not started yet; see getStartedWatchingVideo.
     */
    private long timeWhenUserStartedWatchingVideo = -1;
    private int numberOfTimesUserPausedVideo = 0;

    public MRGSAdvertisingLifeCycle(MRGSAdvertisingCampaign campaign, Optional<String> payload) {
        this.campaign = campaign;
        this.payload = payload;
    }


    public void sendShowCampaignEvent(Context context) {
        // The flag is set before the request is built, so a repeat call only logs. The request
        // carries the sub id, a false flag and the user agent, which falls back to "".
        if (showEventAlreadySent == false) {
            showEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent id: " + campaign.getId());
            String userAgent = MRGSAdvertisingUtils.getUserAgent(context).orElse("");
            MRGSTransferManager.addToSendingBuffer(AdvertisingCompleteRequest.createRequest(campaign.getId(), campaign.getSubId(), false, payload.orElse(""), userAgent));
            AdvertHistoryManager.getInstance().saveCampaign(campaign);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent already sent id: " + campaign.getId());
        }
    }

    /**
     * Unlike sendShowCampaignEvent, the video request is built without the sub id. It carries the
     * playback position, whether a timer triggered the send, the queueing time, the start time and
     * the pause count.
     */
    public void sendShowVideoCampaignEvent(Context context, long currentVideoTime, boolean isFromTimer) {
        if (showEventAlreadySent == false) {
            showEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent id: " + campaign.getId());
            MRGSLog.vp("MRGSAdvertisingLifeCycle currentVideoTime: " + currentVideoTime);
            MRGSLog.vp("MRGSAdvertisingLifeCycle fromTimer: " + isFromTimer);
            MRGSTransferManager.addToSendingBuffer(AdvertisingCompleteRequest.createVideoRequest(campaign.getId(), false, payload.orElse(""))
                    .setWatchedTill(currentVideoTime)
                    .sentByTimer(isFromTimer)
                    .queueAddingDate(System.currentTimeMillis())
                    .startWatchTime(getStartedWatchingVideo())
                    .numberOfPauses(numberOfTimesUserPausedVideo)
                    .withUserAgent(MRGSAdvertisingUtils.getUserAgent(context).orElse(""))
                    .build());
            AdvertHistoryManager.getInstance().saveCampaign(campaign);
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle sendShowCampaignEvent already sent id: " + campaign.getId());
        }
    }


    public void sendAdvertisingClicked(Context context) {
        // Uses its own flag, separate from the show flag, so a click is sent once whether or not a
        // show was sent.
        if (clickEventAlreadySent == false) {
            clickEventAlreadySent = true;
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked id: " + campaign.getId());
            String userAgent = MRGSAdvertisingUtils.getUserAgent(context).orElse("");
            MRGSTransferManager.addToSendingBuffer(AdvertisingClickAction.createRequest(campaign.getId(), campaign.getSubId(), userAgent));
        } else {
            MRGSLog.vp("MRGSAdvertisingLifeCycle advertisingClicked already sent id: " + campaign.getId());
        }
    }

    /**
     * Not guarded by a flag: each call logs again and reports another content loading error
     * metric.
     */
    public void sendCampaignFailed(String message) {
        MRGSLog.error("MRGSAdvertising campaign not loaded: " + campaign.getId() + " " + message);
        AdvertisingMetrics.contentLoadingError(campaign.getId());
    }

    public long getStartedWatchingVideo() {
        // If playback never started, the current time is returned, so a show sent before
        // onStartVideo reports a start time equal to its sending time.
        return timeWhenUserStartedWatchingVideo == -1 ? System.currentTimeMillis() : timeWhenUserStartedWatchingVideo;
    }

    public void onStartVideo() {
        // Only the first start is kept, so resuming after a pause does not move the recorded start
        // time.
        if (timeWhenUserStartedWatchingVideo == -1) {
            timeWhenUserStartedWatchingVideo = System.currentTimeMillis();
        }
    }
    public void onPauseVideo(){
        // Counts every call with no deduplication; the total goes into the video show request.
        numberOfTimesUserPausedVideo++;
    }
}
