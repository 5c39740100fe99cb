/*
 * A list entry carrying city-targeting rules, with parsing from a JSON object. parse builds one
 * Rule per DESTINATION element, reads optional share text, and creates a UrlItem only when the
 * LANDING type is "URL"; any other type gives null. findRank asks the rules in order for a match
 * against a city. ItemList stores the result and the city through setRank and setCity.
 */
package com.teltania.android.app_core.list;

import android.text.TextUtils;

import com.teltania.android.app_core.site.model.City;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetedItem extends ListItem {
    /**
     * Stays -1 until ItemList assigns a matched rank.
     */
    int rank = -1;
    ArrayList<Rule> rules = null;
    City city;

    TargetedItem(String title, String key, String pic, ArrayList<Rule> rules) {
        super(title, key, pic);
        this.rules = rules;
    }

    public City getCity() {
        return city;
    }

    public int getRank() {
        return rank;
    }

    /**
     * The first matching rule in array order wins, not the lowest rank. For example, with rules
     * [DOMESTIC "X" rank 5, DEFAULT rank 9], city X gets 5 and every other city gets 9. No rules
     * or no match returns -1.
     */
    public int findRank(City city) {
        if (rules == null) {
            return -1;
        }
        for (Rule rule: rules) {
            int r = rule.matchRank(city);
            if (r >= 0) {
                return r;
            }
        }
        return -1;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public static TargetedItem parse(String title, String key, String picUrl, JSONObject data) throws JSONException {
        if (data == null) return null;

        // A missing DESTINATION, TYPE, VALUE or RANKING throws JSONException, which
        // ItemList.fromJson turns into an empty list.
        JSONArray array = data.getJSONArray("DESTINATION");
        ArrayList<Rule> rules = new ArrayList<Rule>();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            Rule rule = new Rule(obj.getInt("TYPE"), obj.getString("VALUE"), obj.getInt("RANKING"));
            rules.add(rule);
        }

        boolean hasShare =false;
        String shareTitle = "";
        String shareContent = "";
        String weiboShareContent = "";

        // SHARE is optional. When present, any field it lacks defaults to an empty string.
        JSONObject shareObj = data.optJSONObject("SHARE");
        if (shareObj != null) {
            hasShare = true;
            shareTitle = shareObj.optString("TITLE", "");
            shareContent = shareObj.optString("CONTENT", "");
            weiboShareContent = shareObj.optString("CONTENT_WEIBO", "");
        }

        JSONObject landObj = data.getJSONObject("LANDING");
        if (landObj == null) {
            return null;
        }

        TargetedItem item = null;
        // Landing types other than "URL" leave item null, and ItemList drops it.
        if ("URL".equals(landObj.getString("TYPE"))) {
            // BROWSER is optional and defaults to false.
            boolean inBrowser = landObj.optBoolean("BROWSER", false);
            item = new UrlItem(title, key, picUrl, rules, landObj.getString("DATA"), inBrowser);
            if (hasShare) {
                ((UrlItem)item).setShare(shareTitle,shareContent, weiboShareContent);
            }
        }

        return item;
    }

    /**
     * One targeting condition. A TYPE code selects which city name is compared against value, and
     * rank is returned when it matches.
     */
    public static class Rule {
        int type;
        int rank = 0;
        String value;
        public Rule(int type, String value, int rank) {
            this.type = type;
            this.value = value;
            this.rank = rank;
        }
        public int matchRank(City city) {
            // A DEFAULT rule matches every city, even when value is empty.
            if (type == DEFAULT) {
                return rank;
            }

            if (TextUtils.isEmpty(value)) {
                return -1;
            }

            // DOMESTIC, OVERSEA_ZH and OVERSEA_EN each compare a different city name field, using
            // exact, case-sensitive equality.
            if (type == DOMESTIC) {
                if (city.getName().equals(value)) {
                    return rank;
                } else {
                    return -1;
                }
            } else if (type == OVERSEA_ZH) {
                if (city.getCnName().equals(value)) {
                    return rank;
                } else {
                    return -1;
                }
            } else if (type == OVERSEA_EN) {
                if (city.getEnglishName().equals(value)) {
                    return rank;
                } else {
                    return -1;
                }
            } else {
                // Unknown type codes never match.
                return -1;
            }
        }

        /**
         * These codes correspond to the TYPE integers in each DESTINATION element.
         */
        static private final int DEFAULT = 4;
        static private final int DOMESTIC = 1;
        static private final int OVERSEA_ZH = 2;
        static private final int OVERSEA_EN = 3;

    }
}
