package ru.pelraro.mrgservice.advertising.internal.requests;

import android.os.Build;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.advertising.internal.history.WatchHistory;
import ru.pelraro.mrgservice.internal.MRGSRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Class help create request to check advertising campaigns.
 * <p>
 * Example:
 * <pre>
 *      MRGSMap requestParams = new AdvertisingCheckRequest.Builder()
 *                  .checkOnlyVideo(true)
 *                  .addAdvertisingId(mrgsAdvertId)
 *                  .build();
 * </pre>
 */
public class AdvertisingCheckRequest extends MRGSRequest {
    /**
     * Value sent as the "action" GET parameter; it selects the server-side handler for this
     * request.
     */
    public static final String ACTION = "iuas_check_campaign";
    private static final String ONLY_VIDEO = "forcevideo";
    public static final String ADVERTISING_ID = "advertisingid";
    public static final String ADVERTISING_TYPE = "cross_promo";
    private static final String HTML5_SUPPORTED = "html5Supported";
    private static final String USER_AGENT_SUPPORTED = "userAgentSupported";
    private static final String USER_AGENT = "userAgent";
    private static final String WATCH_HISTORY = "watch_history";
    private static final String MD5_HEADER = "md5_header";
    private static final String FULL_URL_SUPPORTED = "full_url_supported";

    /**
     * Flags every check request always carries; the constructor is private, so instances come only
     * from the builder.
     */
    private AdvertisingCheckRequest() {
        mGet.put("action", ACTION);
        mPost.put(USER_AGENT_SUPPORTED, 1);
        mPost.put(FULL_URL_SUPPORTED, 1);
        mPost.put(MD5_HEADER, 1);
        // Goes to the sending params rather than the POST body, so it steers how the request is
        // dispatched instead of being sent as a field.
        mSendingParams.put(ADVERTISING_TYPE, 1);
        // The check is sent at once and not queued for resending if it fails.
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("SEND_NOW", true);
    }

    /**
     * Prepare inner request object.
     */
    public static class Builder {
        private boolean onlyVideo;
        /**
         * -1 means "not set"; build() sends the id only when it is zero or more.
         */
        private int advertId = -1;
        private WatchHistory watchHistory;
        private boolean html5supported = true;
        /**
         * Empty means no user agent; build() then leaves the field out entirely.
         */
        private String userAgent = "";

        /**
         * If parameters set to true request will consider only for video-ad
         * @param b flag for handling only video ad
         * @return AdvertisingCheckRequest.Builder object
         */
        public Builder checkOnlyVideo(boolean b) {
            onlyVideo = b;
            return this;
        }

        /**
         * Set flag playable ads enable.
         * May be with checkOnlyVideo(true) only.
         *
         * @param b flag for enable playble ads
         * @return AdvertisingCheckRequest.Builder object
         */
        public Builder enablePlayableAds(boolean b) {
            // Only has an effect when checkOnlyVideo(true) is also set, because build() reads this
            // flag only inside the video branch.
            html5supported = b;
            return this;
        }

        /**
         * Allows to setup advertising id param to this request
         * @param advertId identifier of advertising campaign provided by server
         * @return AdvertisingCheckRequest.Builder object
         */
        public Builder addAdvertisingId(int advertId) {
            this.advertId = advertId;
            return this;
        }

        /**
         * Allows to setup User-Agent param to this request
         * @param userAgent user agent string
         * @return AdvertisingCheckRequest.Builder object
         */
        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * Allows to setup watch history param to this request
         * @param watchHistory watch history
         * @return AdvertisingCheckRequest.Builder object
         */
        public Builder setWatchHistory(WatchHistory watchHistory) {
            this.watchHistory = watchHistory;
            return this;
        }

        /**
         * Build MRGSMap object, which can be sent by MRGSService
         **/
        public MRGSMap build() {
            // A fresh request each call, so one builder can produce several independent maps.
            AdvertisingCheckRequest request = new AdvertisingCheckRequest();
            if (onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
                MRGSLog.vp("AdvertisingCheckRequest android version: " + Build.VERSION.SDK_INT);
                // HTML5 support is reported only on Lollipop (API 21) or later, and only when
                // playable ads were not turned off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && html5supported) {
                    request.mPost.put(HTML5_SUPPORTED, 1);
                }
            }
            // A negative id, the default included, sends no advertisingid at all; zero is sent.
            if (advertId >= 0)
                request.mSendingParams.put(ADVERTISING_ID, advertId);
            // A null history omits the field; otherwise it is sent as a nested map.
            if (watchHistory != null)
                request.mPost.put(WATCH_HISTORY, watchHistory.toMRGSMap());
            if (!MRGSStringUtils.isEmpty(userAgent))
                request.mPost.put(USER_AGENT, userAgent);

            return request.build();
        }
    }
}
