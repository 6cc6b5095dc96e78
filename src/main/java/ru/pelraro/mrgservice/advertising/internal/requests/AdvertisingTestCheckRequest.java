/*
 * Builds the parameter map for a test campaign check. The private constructor sets the fixed
 * action, the post flags and the sending flags. The nested builder collects options, copies them
 * into a fresh request and returns that request's inherited build result.
 */
package ru.pelraro.mrgservice.advertising.internal.requests;

import android.os.Build;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSRequest;

public class AdvertisingTestCheckRequest extends MRGSRequest {
    public static final String ACTION = "iuas_test_campaign";
    private static final String CAMPAIGN_ID = "iuas_id";
    private static final String ONLY_VIDEO = "forcevideo";
    private static final String ADVERTISING_ID = "advertisingid";
    private static final String ADVERTISING_TYPE = "cross_promo";
    private static final String HTML5_SUPPORTED = "html5Supported";
    private static final String FULL_URL_SUPPORTED = "full_url_supported";
    private static final String MD5_HEADER = "md5_header";

    private AdvertisingTestCheckRequest() {
        mGet.put("action", ACTION);
        mPost.put(FULL_URL_SUPPORTED, 1);
        mPost.put(MD5_HEADER, 1);
        mSendingParams.put(ADVERTISING_TYPE, 1);
        mSendingParams.put("SEND_NOW", true);
    }

    public static class Builder {
        private boolean onlyVideo;
        /**
         * -1 means no advertising id was given; build sends the id only when it is zero or more.
         */
        private int advertId = -1;
        /**
         * Defaults to 0, and build posts it under iuas_id even if setCampaignId was never called.
         */
        private int campaignId;

        public Builder() {
        }

        public Builder checkOnlyVideo(boolean b) {
            onlyVideo = b;

            return this;
        }

        public Builder addAdvertisingId(int advertId) {
            this.advertId = advertId;
            return this;
        }

        public Builder setCampaignId(int campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        /**
         * Each call creates a new request object, so one builder can be reused for several maps.
         */
        public MRGSMap build() {
            AdvertisingTestCheckRequest request = new AdvertisingTestCheckRequest();
            if (onlyVideo) {
                request.mPost.put(ONLY_VIDEO, 1);
                // html5Supported is only reported for video-only checks on Lollipop or newer, and
                // this builder has no option to turn it off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    request.mPost.put(HTML5_SUPPORTED, 1);
                }
            }
            if (advertId >= 0) {
                request.mSendingParams.put(ADVERTISING_ID, advertId);
            }
            request.mPost.put(CAMPAIGN_ID, campaignId);

            return request.build();
        }
    }
}
