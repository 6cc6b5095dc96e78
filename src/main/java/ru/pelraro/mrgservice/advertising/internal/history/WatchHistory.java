/*
 * Builds the outbound watch-history payload from history items, separating rollers from other
 * campaigns into two lists under fixed keys. Its type text is lowercase and rollers carry
 * roller_id with no type, so this format differs from AdvertHistoryItem's stored one and is not
 * read back by fromMRGSMap.
 */
package ru.pelraro.mrgservice.advertising.internal.history;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;

public class WatchHistory {

    private static final String J_CAMPAIGN_ID = "campaign_id";
    private static final String J_CAMPAIGN_TYPE = "campaign_type";
    private static final String J_VIEW_TIME = "view_time";

    private static final String J_ROLLER_ID = "roller_id";


    private static final String J_CAMPAIGNS = "campaigns";  // may be empty []
    private static final String J_ROLLERS = "rollers";      // may be empty []

    private List<AdvertHistoryItem> items;

    private WatchHistory(List<AdvertHistoryItem> items) {
        this.items = items;
    }

    /**
     * Returns null for an empty list, so callers must handle a missing history; the list is kept
     * as given, not copied.
     */
    public static WatchHistory from(List<AdvertHistoryItem> items) {
        if (items.isEmpty()) {
            return null;
        }
        return new WatchHistory(items);
    }

    public MRGSMap toMRGSMap() {
        List<MRGSMap> campaigns = new ArrayList<>();
        List<MRGSMap> rollers = new ArrayList<>();
        for (AdvertHistoryItem item : items) {
            MRGSMap map = new MRGSMap();
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                map.put(J_CAMPAIGN_ID, item.campaignId);
                map.put(J_CAMPAIGN_TYPE, item.campaignType.name().toLowerCase());
                map.put(J_VIEW_TIME, item.viewTimeSeconds);
                campaigns.add(map);
            } else {
                map.put(J_ROLLER_ID, item.campaignId);
                map.put(J_VIEW_TIME, item.viewTimeSeconds);
                rollers.add(map);
            }
        }
        MRGSMap out = new MRGSMap();
        // Both keys are always present, holding an empty list when no item of that kind exists.
        out.put(J_CAMPAIGNS, campaigns);
        out.put(J_ROLLERS, rollers);
        return out;
    }
}
