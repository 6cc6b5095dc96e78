/*
 * Keeps an in-memory, per-id record of viewed adverts, split into rollers and other campaigns,
 * backed by a HistoryStorage and pruned by age. A single instance is built lazily from the app
 * context; it loads stored items, drops expired ones, and then each saveCampaign updates memory
 * and rewrites the whole stored list. Time comes from a supplier of epoch seconds, which is also
 * injected through the package-private constructor.
 */
package ru.pelraro.mrgservice.advertising.internal.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.advertising.internal.MRGSAdvertisingCampaign;
import ru.pelraro.mrgservice.utils.optional.Supplier;

public class AdvertHistoryManager {

    /**
     * Lifetime in seconds, 604800, compared against the epoch-second supplier.
     */
    static final long ADVERT_HISTORY_STORE_TIME = 7 * 24 * 3600L; // 1 week

    private static AdvertHistoryManager instance;

    private final Map<String, AdvertHistoryItem> showedRollers = new HashMap<>();
    private final Map<String, AdvertHistoryItem> showedCampaigns = new HashMap<>();

    private final HistoryStorage<List<AdvertHistoryItem>> storage;
    private final Supplier<Integer> currentTimeProvider;

    AdvertHistoryManager(HistoryStorage<List<AdvertHistoryItem>> historyStorage, Supplier<Integer> currentTimeProvider) {
        this.storage = historyStorage;
        this.currentTimeProvider = currentTimeProvider;
        // Loading must precede pruning, since pruning works on the maps that restore fills.
        restore();
        removeOutdatedHistoryItems();
    }

    private static AdvertHistoryManager create() {
        HistoryStorage<List<AdvertHistoryItem>> storage = new AdvertHistoryStorage(MRGService.getAppContext());
        Supplier<Integer> currentTimeSupplier = new CurrentTimeProvider();
        return new AdvertHistoryManager(storage, currentTimeSupplier);
    }

    public static AdvertHistoryManager getInstance() {
        AdvertHistoryManager result = instance;
        if (result == null) {
            synchronized (AdvertHistoryManager.class) {
                result = instance;
                if (result == null) {
                    result = create();
                    instance = result;
                }
            }
        }
        return result;
    }

    private void restore() {
        List<AdvertHistoryItem> items = storage.read();
        // Items are keyed by id, so a duplicate id later in the stored list replaces the earlier
        // one; any type other than ROLLER goes to the campaign map.
        for (AdvertHistoryItem item : items) {
            if (item.campaignType != AdvertHistoryItem.CampaignType.ROLLER) {
                showedCampaigns.put(item.campaignId, item);
            } else {
                showedRollers.put(item.campaignId, item);
            }
        }
    }

    private void removeOutdatedHistoryItems() {
        long now = currentTimeProvider.get();
        // Iterates over a copy so removing from the map during the loop cannot throw
        // ConcurrentModificationException.
        List<AdvertHistoryItem> rollers = new ArrayList<>(showedRollers.values());
        for (AdvertHistoryItem value : rollers) {
            // Expiry is inclusive: an item viewed at 1000 is dropped once now reaches 605800.
            if (value.viewTimeSeconds + ADVERT_HISTORY_STORE_TIME <= now) {
                showedRollers.remove(value.campaignId);
            }
        }
        List<AdvertHistoryItem> campaigns = new ArrayList<>(showedCampaigns.values());
        for (AdvertHistoryItem value : campaigns) {
            if (value.viewTimeSeconds + ADVERT_HISTORY_STORE_TIME <= now) {
                showedCampaigns.remove(value.campaignId);
            }
        }
    }

    /**
     * Synchronized, like saveCampaign. The list has campaigns first, then rollers.
     */
    public synchronized List<AdvertHistoryItem> getShowedAdverts() {
        // remove outdated
        removeOutdatedHistoryItems();
        // returns fresh collection
        List<AdvertHistoryItem> result = new ArrayList<>(showedCampaigns.values());
        result.addAll(showedRollers.values());
        return result;
    }

    public synchronized void saveCampaign(MRGSAdvertisingCampaign campaign) {
        // это статика или видео
        AdvertHistoryItem.CampaignType type = campaign.getType() == MRGSAdvertisingCampaign.ContentType.STATIC ?
                AdvertHistoryItem.CampaignType.STATIC : AdvertHistoryItem.CampaignType.VIDEO;
        saveCampaign(campaign.getId(), type);
    }

    private void saveCampaign(String campaignId, AdvertHistoryItem.CampaignType type) {
        AdvertHistoryItem item = AdvertHistoryItem.create(campaignId, type, currentTimeProvider.get());
        // Replaces any earlier record for the id, so each id keeps only its latest view time.
        showedCampaigns.remove(campaignId);
        showedCampaigns.put(campaignId, item);
        // Writes the full pruned list, so stored history drops expired items on every save; runs
        // under the public method's lock.
        storage.write(getShowedAdverts());
    }



}
