/*
 * One record of a viewed advert: its id, kind and view time in epoch seconds, convertible to and
 * from an MRGSMap with fixed keys for persistence.
 */
package ru.pelraro.mrgservice.advertising.internal.history;

import ru.pelraro.mrgservice.MRGSMap;

public class AdvertHistoryItem {

    private static final String J_CAMPAIGN_ID = "campaign_id";
    private static final String J_CAMPAIGN_TYPE = "campaign_type";
    private static final String J_VIEW_TIME = "view_time";

    final String campaignId;
    final CampaignType campaignType;
    final int viewTimeSeconds; // seconds since epoch

    public enum CampaignType {
        STATIC, ROLLER, VIDEO
    }

    private AdvertHistoryItem(String campaignId, CampaignType campaignType, int viewTime) {
        this.campaignId = campaignId;
        this.campaignType = campaignType;
        this.viewTimeSeconds = viewTime;
    }

    public static AdvertHistoryItem create(String campaignId, CampaignType campaignType, int viewTime) {
        return new AdvertHistoryItem(campaignId, campaignType, viewTime);
    }

    /**
     * Missing fields fall back to id "-1" and view time 0; a view time of 0 makes the record count
     * as expired as soon as the history manager prunes.
     */
    public static AdvertHistoryItem fromMRGSMap(MRGSMap item) {
        String campaignId = item.get(J_CAMPAIGN_ID, "-1");
        int viewTime = item.get(J_VIEW_TIME, 0);

        CampaignType campaignType = CampaignType.STATIC;
        String typeStr = item.get(J_CAMPAIGN_TYPE, "");
        // Matches the exact, case-sensitive enum name written by toMRGSMap; any other text,
        // including lowercase, leaves the type as STATIC.
        for (CampaignType value : CampaignType.values()) {
            if (value.name().equals(typeStr)) {
                campaignType = value;
                break;
            }
        }
        return create(campaignId, campaignType, viewTime);
    }

    public MRGSMap toMRGSMap() {
        MRGSMap item = new MRGSMap();
        item.put(J_CAMPAIGN_ID, campaignId);
        item.put(J_CAMPAIGN_TYPE, campaignType.name());
        item.put(J_VIEW_TIME, viewTimeSeconds);
        return item;
    }
}
