/*
 * Runs app start-up work off the main thread and reports the outcome to a weakly held ready
 * callback. doInBackground first picks a cloud service: from the stored city nearest the last
 * location, else from a name saved within two hours, else by pinging. It then migrates purchases
 * kept in preferences into the city table and queues an "open" user event. When the network is up
 * it refreshes meta data weekly, loads commercial data and recovers purchases until that succeeds.
 * With a SingleSiteInitParams argument it also makes sure one site's data is present, blocking
 * until its download ends; it finally uploads pending events, and onPostExecute routes the result
 * to one of two callback methods.
 */
package com.teltania.android.app_core;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.teltania.android.app_core.api.CommercialApi;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.api.ApiErrors.NotModifiedException;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.download.SiteDownloadManager;
import com.teltania.android.app_core.download.SiteDownloadStatusCheckThread;
import com.teltania.android.app_core.download.SiteNotFoundException;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.AppMarketHelper;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.NetworkUtils;
import com.teltania.android.app_core.util.ResourcePaths;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInitTask extends AsyncTask<AppInitTask.InitParams, Object, Boolean> {
    /**
     * Asks the task to prepare one site: cityId must name a stored city and siteId a site of it,
     * otherwise the task ends with false.
     */
    public static class SingleSiteInitParams extends InitParams {
        public int cityId, siteId;
    }

    /**
     * Base parameter type; a plain instance, or no argument at all, runs only the general start-up
     * steps.
     */
    public static class InitParams {
    }

    /**
     * The callback is held weakly, so a pending task neither keeps it alive nor calls it once it
     * has been collected.
     */
    AppInitTask(AppHelper.ReadyCallback _listener) {
        this.listener = new WeakReference(_listener);
    }

    /**
     * Reads the UMENG_CHANNEL entry from the application's manifest meta-data; a missing package
     * yields the empty string, and a missing key yields null, which the caller replaces with the
     * empty string.
     */
    static String getUmengChannel() {
        ApplicationInfo appInfo;
        try {
            appInfo =
                    AppContext.getInstance().getApp().getPackageManager()
                            .getApplicationInfo(AppContext.getInstance().getApp().getPackageName(),
                                    PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    private WeakReference<AppHelper.ReadyCallback> listener;

    /**
     * Failure path: calls onConfigReady rather than onDataReady, and does nothing if the callback
     * has already been collected.
     */
    private void notifyFailed() {
        if (this.listener != null) {
            AppHelper.ReadyCallback c = this.listener.get();
            if (c != null)
                c.onConfigReady();
        }
    }

    private void notifySucceeded() {
        if (this.listener != null) {
            AppHelper.ReadyCallback c = this.listener.get();
            if (c != null)
                c.onDataReady();
        }
    }

    @Override
    protected Boolean doInBackground(InitParams... init){
        Logger.debug("AppInitTask", "doInBackground");
        Boolean success = false;

        boolean networkAvailable = NetworkUtils.isNetworkAvailable();
        // Read before any meta data is loaded, so later branches see whether cities existed at
        // start, not after this run's downloads.
        boolean cityAvailable = AppHelper.hasCitiesAvailable();

        // With failure simulation on, cloud selection is skipped entirely and the meta refresh
        // below goes through loadMetaV2 even without cities.
        if(!SiteApi.isSimulateFailure()) {
            // 根据用户所在的城市选择云服务
            Location l = AppContext.getInstance().getSyncManager().getLatestLocation();
            City located = null;
            if (l != null) {
                ArrayList<City> cities = CityDao.listCities();
                if (cities.size() > 0)
                    located = GeoUtils.findNearestCity(l, cities);
            }
            if (located != null) {
                Logger.debug("AppInitTask", "set cloud service based on located city:"+located.getName());
                // Scope 1 selects one cloud name and any other scope selects the other; the
                // located choice passes true to useCloudService, a remembered name passes false.
                if (located.getScope() == 1) {
                    Logger.debug("AppInitTask", "set cloud service to aliyun based on located city");
                    SiteApi.useCloudService("ALIYUN", true);
                } else {
                    Logger.debug("AppInitTask", "set cloud service to aws based on located city");
                    SiteApi.useCloudService("AWS", true);
                }

            } else {
                if (networkAvailable) {
                    // 优先使用两小时内保存过的云服务
                    String cloudService = AppContext.getInstance().getPrefs().getTimedString(7200);
                    if(cloudService==null||cloudService.isEmpty()) {
                        if(cityAvailable) {
                            Logger.debug("AppInitTask", "ping cloud servers");
                            SiteApi.selectFasterCloud();
                        }
                    } else {
                        Logger.debug("AppInitTask", "set cloud server to:"+cloudService);
                        SiteApi.useCloudService(cloudService, false);
                    }
                }
            }
        }
        // 将本地保存的购买记录迁移到数据库
        Logger.debug("AppInitTask", "migrate local purchase to database");
        String purchase = AppContext.getInstance().getPrefs().getPurchases();
        if (!TextUtils.isEmpty(purchase)) {
            // Stored purchases are city ids joined by '/', e.g. "3/17" marks cities 3 and 17 as
            // purchased; clearing the preference afterwards keeps the migration from repeating.
            String[] strArray = purchase.split("/");
            for (String str : strArray) {
                CityDao.purchaseCity(str);
            }
            AppContext.getInstance().getPrefs().clearPurchases();
        }

        Logger.debug("AppInitTask", "log app open user event");
        // 记录一个用户事件
        UserEvent event = new UserEvent();
        event.setEventName("open");
        String network = Integer.toString(NetworkUtils.getNetworkType());
        String cell = GeoUtils.getCellInfo();

        event.setTarget(network);
        event.setTarget2(cell);

        // 采集手机机型信息和安装APP的信息
        if (AppHelper.isPrivacyAccepted()) {
            try {
                // 手机机型
                String mobileManufacture = Build.MANUFACTURER;
                // Despite its name this variable holds the device brand, sent as MOBILE_BRAND.
                String androidId = Build.BRAND;
                String mobileModel = Build.MODEL;
                String osVersion = Build.VERSION.RELEASE;
                if (mobileManufacture == null)
                    mobileManufacture = "";
                if (androidId == null)
                    androidId = "";
                if (mobileModel == null)
                    mobileModel = "";
                if (osVersion == null)
                    osVersion = "";

                // 友盟渠道
                String channel = getUmengChannel();
                if (channel == null)
                    channel = "";

                // 安装的应用市场
                ArrayList<String> apps = AppMarketHelper.getInstalledMarkets();
                if (apps == null)
                    apps = new ArrayList<String>();
                JSONObject content = new JSONObject();
                content.put("MOBILE_MANUFACTURE", mobileManufacture);
                content.put("MOBILE_BRAND", androidId);
                content.put("MOBILE_MODEL", mobileModel);
                content.put("OS", osVersion);
                content.put("CHANNEL", channel);
                JSONArray installedApps = new JSONArray();
                for (String app : apps) {
                    installedApps.put(app);
                }
                content.put("INSTALLED_APP_MARKETS", installedApps);
                event.setTarget3(content.toString());
            } catch (Exception e) {
                Logger.exception("AppInitTask", "exception", e);
            }
        }

        // Queued now and sent by uploadPending near the end of the task, together with earlier
        // events.
        UserEventManager.getInstance().addEvent(event);

        if (networkAvailable) {
            // 定期更新Metav2
            long delta = System.currentTimeMillis()
                    - AppContext.getInstance().getPrefs().getLastCheckTime();
            // 604800000 ms is seven days since getLastCheckTime; an unset check time reads 0, so
            // the first run always refreshes.
            if (delta >= 604800000L) {
                try {
                    Logger.debug("AppInitTask","start querying metav2 from server");
                    // Without cities the first-time variant is used; an error from either call is
                    // logged and start-up continues.
                    if(cityAvailable || SiteApi.isSimulateFailure()) {
                        SiteApi.loadMetaV2();
                    } else {
                        SiteApi.loadMetaV2ForFirstTime();
                    }
                    Logger.debug("AppInitTask","finish querying metav2 from server");
                } catch (ApiException e) {
                    Logger.exception("AppInitTask", "exception query meta", e);
                }
            } else {
                Logger.debug("AppInitTask", "Use local metaV2");
            }

            // 读取商业信息
            if (AppContext.getInstance().isFlagSet(13)) {
                try {
                    Logger.debug("AppInitTask", "start loading commercial");
                    CommercialApi.fetchCommercialData();
                    Logger.debug("AppInitTask","finish loading commercial");
                } catch (ApiException2 e) {
                }
            }

            // 在网络可用的情况下，恢复用户已经购买过的城市
            boolean purchaseRecovered = AppContext.getInstance().getPrefs().isPurchaseRecovered();
            // markPurchaseRecovered is written only when the query returns a list, so a null
            // result or an error leaves recovery to be tried again on the next start.
            if (!purchaseRecovered && AppHelper.hasCachedCities()) {
                try {
                    Logger.debug("AppInitTask", "Recover purchase from server");
                    ArrayList<String> purchasedCities = PurchaseApi.queryDeviceCities(true);
                    if (purchasedCities != null) {
                        for (String cityId : purchasedCities) {
                            CityDao.purchaseCity(cityId);
                            Logger.debug("AppInitTask", "purchase city recovered:" + cityId);
                        }
                        AppContext.getInstance().getPrefs().markPurchaseRecovered();
                    }
                } catch (ApiException2 e) {
                    Logger.exception("AppInitTask", "exception", e);
                }
            }
        }

        // Only the first parameter is looked at.
        if (init.length > 0) {
            if (init[0] instanceof SingleSiteInitParams) {
                Logger.debug("AppInitTask", "Init app with local single site");
                SingleSiteInitParams params = (SingleSiteInitParams) init[0];
                City singleCity = CityDao.findCityById(params.cityId);
                if (singleCity == null) {
                    Logger.error("AppInitTask", "local city is not valid");
                    return false;
                }
                // 检查城市元数据是否需要更新
                ApiException lastError = null;
                // City meta is fetched only when the site is not yet stored; NotModifiedException
                // counts as success, while any other API error ends the task with false.
                if (SiteDao.getSite(params.siteId) == null) {
                    try {
                        SiteApi.loadCityMeta(singleCity);
                    } catch (NotModifiedException e) {
                        Logger.debug("AppInitTask", "cityMETA is already update to date");
                    } catch (ApiException e) {
                        Logger.error("AppInitTask", "get city meta failed");
                        return false;
                    }
                }
                boolean needDownload = true;
                // 获取数据
                Site site = SiteDao.getSite(params.siteId);
                if (site != null) {
                    // 如果数据已经齐备，检查景点数据的元数据更新，必要时重新下载站点的数据
                    if (site.getRating() == 10
                            && site.isSceneDownloaded()) {
                        try {
                            SiteApi.loadSiteMeta(site.getSiteId(), site.getSyncTag());
                        } catch (ApiException e) {
                            needDownload = false;
                            lastError = e;
                        }
                        if (lastError != null) {
                            Logger.exception("AppInitTask", "get site exception", lastError);
                        } else {
                            Logger.debug("AppInitTask", "SiteMeta has update, need download site package");
                            // 删除已经下载的数据，重新下载包
                            ResourcePaths.removeSite(site);
                            site.setRating(0);
                        }
                    }
                } else {
                    Logger.error("AppInitTask", "get site failed");
                    return false;
                }


                if (needDownload) {
                    try {
                        SiteDownloadManager.getInstance().startDownload(
                                site.getSiteId());
                    } catch (SiteNotFoundException e) {
                        Logger.exception("AppInitTask", "site package download fail", e);
                        return false;
                    }
                    // 等待下载的完成：状态为 2 或 3 时结束等待，状态 3 时初始化失败
                    SiteDownloadStatusCheckThread thread = new SiteDownloadStatusCheckThread(
                            site.getSiteId());
                    // Polls once a second with no timeout; status 2 or 3 ends the wait. An
                    // interrupt is logged and ends the task with a false result.
                    thread.start();
                    while (thread.getStatus() != 3
                            && thread.getStatus() != 2) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e1) {
                            Logger.exception("AppInitTask","exception", e1);
                            Thread.currentThread().interrupt();
                            return false;
                        }
                    }
                    // Status 3 ends the task with false; status 2 falls through to the common
                    // finish.
                    if (thread.getStatus() == 3) {
                        return false;
                    }
                }
            }
        }

        // 发送之前积累的用户事件到服务器
        Logger.debug("AppInitTask", "Trig upload user event");
        // Reached on every path that did not return early, including runs without network.
        UserEventManager.getInstance().uploadPending();

        // The result only reflects whether cities exist now; failures in the meta, commercial or
        // purchase steps do not change it.
        success = AppHelper.hasCitiesAvailable();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Unboxing is sound here because doInBackground returns a non-null Boolean on every path.
        if (result) {
            notifySucceeded();
        } else {
            notifyFailed();
        }
    }
}
