package com.teltania.android.app_core.util;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.site.model.City;

/**
 * Whether a city (by name; a site's region is its city name) is unlocked on this device: the
 * state last recorded in the dispatcher (CityUnlockTask, CityDao.purchaseCity/revokePurchase),
 * else the purchase stored in T_CITY.
 */
public class LocalPurchaseCleaner {

    public static boolean isPurchased(String cityName) {
        if (cityName == null) return false;
        Boolean cached = AppContext.getInstance().getDispatcher().getFlag(cityName);
        if (cached != null) return cached;
        City city = CityDao.findCityByTitle(cityName);
        return city != null && city.isDownloaded();
    }

    public static boolean isCityUnlocked(String cityName) {
        return isPurchased(cityName);
    }

    public static boolean isRegionSupported(String region) {
        return isPurchased(region);
    }
}
