package ru.pelraro.mrgservice.advertising.internal.requests;

import java.util.Locale;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.internal.MRGSRequest;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Class to prepare request about advertising campaign viewed at is was ended.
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
public class AdvertisingCompleteRequest extends MRGSRequest {
    /**
     * Shared action for the general and the video completion requests.
     */
    public static final String ACTION = "iuas_show_campaign";
    public static final String J_QUEUE_ADDING_DATE = "queue_adding_date";
    private static final String USER_AGENT = "userAgent";

    private AdvertisingCompleteRequest() {
        mGet.put("action", ACTION);
    }

    /**
     * Method to prepare request
     *
     * @param campaignId id of watched campaign
     * @param payload    payload string
     * @param skipped    true if user did skipped ad
     * @param subId      sub_id string
     * @param userAgent user agent string
     * @return request params map
     */
    public static MRGSMap createRequest(String campaignId, String subId, boolean skipped, String payload, String userAgent) {

        // Builds a completion request stamped with the current time as queue_adding_date; empty
        // payload, subId or userAgent are left out.
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("skipped", skipped ? 1 : 0);
        // Seconds with three decimals, e.g. 1500000000123 ms gives "1500000000.123".
        request.mPost.put(J_QUEUE_ADDING_DATE, convertAndroidToIosTime(System.currentTimeMillis()));
        if (!MRGSStringUtils.isEmpty(payload))
            request.mPost.put("payload", payload);
        if (MRGSStringUtils.isNotEmpty(subId))
            request.mPost.put("sub_id", subId);
        if (!MRGSStringUtils.isEmpty(userAgent))
            request.mPost.put(USER_AGENT, userAgent);
        request.mSendingParams.put("SEND_NOW", true);

        return request.build();
    }

    /**
     * Method to prepare request
     *
     * @param campaignId id of watched campaign
     * @param payload    payload string
     * @param skipped    true if user did skipped video
     * @return AdvertisingCompleteRequest object
     */
    public static AdvertisingCompleteRequest createVideoRequest(String campaignId, boolean skipped, String payload) {

        // Unlike createRequest, this sets no queue_adding_date and returns the request itself, so
        // the caller can chain the setters below before building.
        AdvertisingCompleteRequest request = new AdvertisingCompleteRequest();
        request.mPost.put("campaign_id", campaignId);
        request.mPost.put("skipped", skipped ? 1 : 0);
        if (!MRGSStringUtils.isEmpty(payload))
            request.mPost.put("payload", payload);
        request.mSendingParams.put("SEND_NOW", true);

        return request;
    }

    /**
     * Sets watched_till for this request
     *
     * @param time time in milliseconds
     * @return AdvertisingCompleteRequest reference
     */
    public AdvertisingCompleteRequest setWatchedTill(long time) {
        // Written in seconds, same format as queue_adding_date.
        mPost.put("watched_till", convertAndroidToIosTime(time));
        return this;
    }

    /**
     * Sent as the string "1" or "0", unlike "skipped", which is sent as an integer.
     */
    public AdvertisingCompleteRequest sentByTimer(boolean value) {
        mPost.put("sent_by_timer", value ? "1" : "0");
        return this;
    }

    /**
     * Sets queue_adding_date for this request
     *
     * @param time time in milliseconds
     * @return AdvertisingCompleteRequest reference
     */
    public AdvertisingCompleteRequest queueAddingDate(long time) {
        // Overwrites the value createRequest put under the same key.
        mPost.put(J_QUEUE_ADDING_DATE, convertAndroidToIosTime(time));
        return this;
    }

    /**
     * Sets start_watch_time for this request
     *
     * @param time time in milliseconds
     * @return AdvertisingCompleteRequest reference
     */
    public AdvertisingCompleteRequest startWatchTime(long time) {
        mPost.put("start_watch_time", convertAndroidToIosTime(time));
        return this;
    }

    /**
     * Sets number_of_pauses for this request
     *
     * @param pauses number of user pauses when watching campaign
     * @return AdvertisingCompleteRequest reference
     */
    public AdvertisingCompleteRequest numberOfPauses(int pauses) {
        mPost.put("number_of_pauses", pauses);

        return this;
    }

    /**
     * Allows to setup User-Agent param to this request
     * @param userAgent user agent string
     * @return AdvertisingCompleteRequest reference
     */
    public AdvertisingCompleteRequest withUserAgent(String userAgent) {
        // An empty user agent leaves any earlier value unchanged.
        if (!MRGSStringUtils.isEmpty(userAgent))
            mPost.put(USER_AGENT, userAgent);

        return this;
    }

    /**
     * Converts milliseconds to seconds with three decimals; non-positive time gives zero
     *
     * @param time absolute time in milli seconds
     */
    private static String convertAndroidToIosTime(long time) {
        // Locale.US keeps '.' as the decimal separator whatever the device locale; zero or
        // negative input gives "0.000", e.g. 0 gives "0.000" and 2500 gives "2.500".
        return String.format(Locale.US, "%.3f", (time > 0) ? time * 0.001 : 0);
    }
}
