/*
 * Decides in the background whether a city can be opened, and reports the outcome to a listener on
 * the main thread. The static unlock method packs the city and optional site into one parameter
 * object and starts the task. doInBackground checks purchase state, then price, and returns a
 * status code that onPostExecute turns into exactly one listener callback. Purchase flags and
 * prices are cached in the app dispatcher keyed by city name, so repeat unlocks for the same city
 * skip the network, and the local city store is updated to match each decision.
 */
package com.teltania.android.app_core.sitemedia;

import android.os.AsyncTask;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.RestApiBase;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Logger;

public class CityUnlockTask extends AsyncTask<CityUnlockTask.UnlockParams, Object, CityUnlockTask.UnlockResult> {
    public interface UnlockListener {
        void onStart2();
        void onUnlocked(int cityId, int siteId);
        void onPriceReady(int cityId, String name, int siteId, int price);
        void onNoPrice(int cityId, int siteId);
        void onError(int cityId, int siteId);
    }
    static class UnlockParams {
        City city;
        Site site;
    }
    /**
     * Status codes: 0 means a price to show, 1 already purchased, 2 price lookup failed, 3 free;
     * price is only set for 0 and 3.
     */
    class UnlockResult {
        int status = 0;
        UnlockParams params = null;
        int price = 0;
    }
    UnlockListener listener = null;

    CityUnlockTask(UnlockListener listener) {
        this.listener = listener;
    }

    /**
     * AsyncTask.execute must be called on the main thread and runs onPreExecute there; a task
     * instance runs only once, so each unlock creates a new one.
     */
    public static CityUnlockTask unlock(City city, Site site, UnlockListener listener) {
        CityUnlockTask task = new CityUnlockTask(listener);
        UnlockParams params = new UnlockParams();
        params.city = city;
        params.site = site;
        task.execute(params);

        return task;
    }

    @Override
    protected  UnlockResult doInBackground(UnlockParams... paramsList) {
        UnlockParams params = paramsList[0];

        boolean purchased = false;
        // A cached flag wins over the server. When none exists the server answer is cached, and a
        // failed check is cached as false, so later runs for this name also see not purchased
        // while the cache holds it.
        Boolean cachedPurchase = AppContext.getInstance().getDispatcher().getFlag(params.city.getName());
        if (cachedPurchase == null) {
            try {
                purchased = PurchaseApi.isCityPurchased(RestApiBase.getDeviceId(), params.city.getName(), 1);
            } catch (ApiErrors.ApiException2 ex) {
                // treated as not purchased
            }
            AppContext.getInstance().getDispatcher().putFlag(params.city.getName(), purchased);
        } else {
            purchased = cachedPurchase;
        }

        if (purchased) {
            CityDao.purchaseCity(params.city.getName());
            UnlockResult result = new UnlockResult();
            result.status = 1;
            result.params = params;

            return result;
        } else {
            // Not purchased: any local purchase mark is cleared before the price is looked up.
            CityDao.revokePurchase(params.city.getName());

            int cityFlag = 0;

            // Price sources in order: dispatcher cache, then the city's stored flag if it has a
            // local file, then the server. The first two cannot fail; a server error ends the task
            // with status 2 and caches nothing.
            Integer cachedPrice = AppContext.getInstance().getDispatcher().getKeyIndex(params.city.getName());
            if (cachedPrice == null) {
                boolean reallyNeedFetchFromServer = true;
                if (params.city != null) {
                    if (params.city.hasLocalFile()) {
                        cityFlag = params.city.getFlag();
                        reallyNeedFetchFromServer = false;
                        AppContext.getInstance().getDispatcher().putKeyIndex(params.city.getName(), cityFlag);
                        Logger.debug("CityUnlockTask", "city price from db:" + params.city.getName() + "," + params.city.getFlag());
                    }
                }

                if (reallyNeedFetchFromServer) {
                    try {
                        cityFlag = SiteApi.checkCityPrice(params.city.getId());
                        AppContext.getInstance().getDispatcher().putKeyIndex(params.city.getName(), cityFlag);
                    } catch (ApiErrors.ApiException ex1) {
                        UnlockResult result = new UnlockResult();
                        result.status = 2;
                        result.params = params;

                        return result;
                    }
                }
            } else {
                cityFlag = cachedPrice;
            }

            // A price of zero or less counts as free: the city is marked purchased locally and
            // status 3 is returned. For example a price of 0 leads to onNoPrice, while 12 gives
            // status 0 and onPriceReady with price 12.
            if (cityFlag <= 0) {
                CityDao.purchaseCity(params.city.getName());
                UnlockResult result = new UnlockResult();
                result.status = 3;
                result.params = params;
                result.price = cityFlag;

                return result;
            } else {
                UnlockResult result = new UnlockResult();
                result.status = 0;
                result.params = params;
                result.price = cityFlag;
                return result;
            }
        }
    }

    void notifyUnlocked(int cityId, int siteId) {
        if (listener != null) {
            listener.onUnlocked(cityId, siteId);
        }
    }

    void notifyNoPrice(int cityId, int siteId) {
        if (listener != null) {
            listener.onNoPrice(cityId, siteId);
        }
    }

    void notifyError(int cityId, int siteId) {
        if (listener != null) {
            listener.onError(cityId, siteId);
        }
    }

    @Override
    protected void onPostExecute(UnlockResult result) {
        Site lastSite = result.params.site;
        // A missing site is reported to the listener as site id 0.
        int siteId = (lastSite == null ? 0 : lastSite.getSiteId());
        if (result.status == 2) {
            notifyError(result.params.city.getId(), siteId);
        } else if (result.status == 1) {
            notifyUnlocked(result.params.city.getId(), siteId);
        } else if (result.status == 0) {
            notifyPriceReady(result.params.city.getId(), result.params.city.getName(), siteId, result.price);
        } else if (result.status == 3 ) {
            notifyNoPrice(result.params.city.getId(), siteId);
        }
    }


    void notifyStart() {
        if (listener != null) {
            listener.onStart2();
        }
    }

    void notifyPriceReady(int cityId, String cityName, int siteId, int price) {
        if (listener != null) {
            listener.onPriceReady(cityId, cityName, siteId, price);
        }
    }
    @Override
    protected void onPreExecute() {
        notifyStart();
    }

}
