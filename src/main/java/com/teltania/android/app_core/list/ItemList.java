/*
 * Builds targeted list entries from a JSON array and picks the ones that apply to a city. fromJson
 * keeps entries whose TYPE is 1 and hands each to TargetedItem.parse, dropping nulls. matchItems
 * skips dismissed keys, asks each item for its rank, records rank and city on the item, and sorts
 * the results. dismiss adds a key to the dismissed list and writes the whole set to preferences.
 */
package com.teltania.android.app_core.list;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.site.model.City;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList {
    ArrayList<ListItem> items;
    ArrayList<String> dismissedKeys;
    /**
     * A null list becomes an empty one, so matchItems can always iterate. Dismissed keys start
     * empty for each instance and are not read back from preferences here.
     */
    protected ItemList(ArrayList<ListItem> items) {
        if (items == null) {
            this.items = new ArrayList<ListItem>();
        } else {
            this.items = items;
        }

        dismissedKeys = new ArrayList<String>();
    }

    public static ItemList fromJson(JSONArray array) {
        try {
            ArrayList<ListItem> items = new ArrayList<ListItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Entries of any other TYPE are skipped without being parsed.
                if (obj.getInt("TYPE") != 1) continue;

                JSONObject data = obj.getJSONObject("DATA");
                TargetedItem item = TargetedItem.parse(obj.getString("TITLE"), obj.getString("KEY"), obj.getString("PIC_URL"), data);
                if (item != null) {
                    items.add(item);
                }
            }

            return new ItemList(items);

        } catch (JSONException e) {
            // A single malformed entry throws, and the whole result becomes empty, including items
            // already parsed.
            return new ItemList(null);
        }
    }

    public static ItemList empty() {
        return new ItemList(null);
    }

    public void dismiss(String key) {
        dismissedKeys.add(key);
        // The full set is saved on every call. Repeated keys collapse in the saved set but stay
        // duplicated in the in-memory list.
        AppContext.getInstance().getPrefs().saveStringSet(new HashSet<String>(dismissedKeys));
    }

    public ArrayList<TargetedItem> matchItems(City city) {
        ArrayList<TargetedItem> results = new ArrayList<TargetedItem>();
        for (ListItem obj: items) {
            if (obj instanceof TargetedItem) {
                TargetedItem item = (TargetedItem)obj;
                if (dismissedKeys.contains(item.getKey())) continue;

                int rank = item.findRank(city);
                if (rank < 0) continue;

                // This writes onto the shared item, so a later call for another city overwrites
                // the rank and city stored by this one.
                item.setRank(rank);
                item.setCity(city);
                results.add(item);
            }
        }

        // Sorts by ascending rank, with ties ordered by key. For example, (2,"b"), (0,"z"),
        // (2,"a") sorts to z, a, b.
        Collections.sort(results, new Comparator<TargetedItem>() {
            @Override
            public int compare(TargetedItem lhs, TargetedItem rhs) {
                if (lhs.getRank() > rhs.getRank()) {
                    return 1;
                } else if (lhs.getRank() < rhs.getRank()) {
                    return -1;
                } else {
                    return lhs.getKey().compareTo(rhs.getKey());
                }
            }
        });
        return results;
    }
}
