package ru.pelraro.mrgservice.advertising.internal.requests;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Class to prepare request about click on advertising campaign.
 * Example:
 * <pre>
 *      service.doPost(new MRGSResponseListener<MRGSDefaultResponses.IUASDefaultResponse>() {
 *          &#064;Override
 *          public void onComplete(MRGSDefaultResponses.IUASDefaultResponse response, MRGSError error) {
 *              //parse server response
 *          }
 *      }, requestParams);
 * </pre>
 */
public class AdvertisingClickAction extends MRGSRequest {
    public static final String ACTION = "iuas_click_campaign";
    private static final String USER_AGENT = "userAgent";

    /**
     * Private; instances come only from createRequest.
     */
    private AdvertisingClickAction() {
        mGet.put("action", ACTION);
    }

    /**
     * Method to prepare request
     *
     * @param campaignId id of clicked campaign
     * @param subId subId string
     * @param userAgent user agent string
     * @return request params map
     */
    public static MRGSMap createRequest(String campaignId, String subId, String userAgent) {
        // campaign_id is always put, even when null or empty; only subId and userAgent are
        // optional.
        AdvertisingClickAction request = new AdvertisingClickAction();
        request.mPost.put("campaign_id", campaignId);
        // The click is sent at once rather than queued.
        request.mSendingParams.put("SEND_NOW", true);
        if (MRGSStringUtils.isNotEmpty(subId))
            request.mPost.put("sub_id", subId);
        if (!MRGSStringUtils.isEmpty(userAgent))
            request.mPost.put(USER_AGENT, userAgent);

        return request.build();
    }
}
