/*
 * Persists advert history as a JSON array of item maps under one key in a private
 * SharedPreferences file. read rebuilds items through AdvertHistoryItem.fromMRGSMap, and write
 * replaces the whole stored array with the given list.
 */
package ru.pelraro.mrgservice.advertising.internal.history;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSJson;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

class AdvertHistoryStorage implements HistoryStorage<List<AdvertHistoryItem>> {

    private static final String PREF_NAME = "piligrim.history";
    private static final String SHOWED_ADVERTS_KEY = "showed_adverts";

    private final Context context;

    public AdvertHistoryStorage(Context context) {
        this.context = context;
    }

    private SharedPreferences pref() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public List<AdvertHistoryItem> read() {
        List<AdvertHistoryItem> items = new ArrayList<>();
        String adverts = pref().getString(SHOWED_ADVERTS_KEY, "");
        // A missing key or empty string gives an empty list, and so does text that fails to parse
        // into a list.
        if (!MRGSStringUtils.isEmpty(adverts)) {
            MRGSList list = MRGSJson.listWithString(adverts);
            if (list != null) {
                // Each array element is treated as a map; the unchecked cast is only resolved per
                // element inside the loop.
                for (MRGSMap item : (Iterable<MRGSMap>) (Iterable) list) {
                    AdvertHistoryItem historyItem = AdvertHistoryItem.fromMRGSMap(item);
                    items.add(historyItem);
                }
            }
        }
        return items;
    }

    @Override
    public void write(List<AdvertHistoryItem> advertHistoryItems) {
        MRGSList advertListItems = new MRGSList(advertHistoryItems.size());
        for (AdvertHistoryItem item : advertHistoryItems) {
            MRGSMap mrgsMap = item.toMRGSMap();
            advertListItems.add(mrgsMap);
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after write sees the new list.
        pref().edit().putString(SHOWED_ADVERTS_KEY, MRGSJson.stringWithList(advertListItems)).apply();
    }
}
