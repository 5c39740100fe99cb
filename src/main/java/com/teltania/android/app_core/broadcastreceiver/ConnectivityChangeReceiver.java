/*
 * On each connectivity broadcast, resumes private messaging when an active network is connected
 * and pauses it when there is none or it is not connected. While connected, and unless failure
 * simulation is on, it reads the stored cloud-service choice with getTimedString(2 * 3600). When
 * that read is null or empty it starts CloudServiceTask. The task matches the latest known
 * location against the stored cities and picks a service by the matched city's scope, or leaves
 * the choice to SiteApi.selectFasterCloud when no city is matched.
 */
package com.teltania.android.app_core.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.api.SiteApi;

import java.util.ArrayList;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
    /**
     * Does the location lookup, the city table read and the cloud selection on an AsyncTask
     * thread, away from the main-thread onReceive.
     */
    static class CloudServiceTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] objects) {
            //用户所在的地点和城市
            Location loc = AppContext.getInstance().getSyncManager().getLatestLocation();
            City locatedCity = null;
            // With no location, or with an empty city list, locatedCity stays null and the else
            // branch below picks the service by ping.
            if(loc!=null) {
                ArrayList<City> cityList = CityDao.listCities();
                if(cityList.size()>0) {
                    locatedCity = GeoUtils.locateCity(loc, cityList);

                }
            }

            if(locatedCity!=null) {
                Logger.debug("ConnectivityChangeReceiver","set cloud service based on located city:" + locatedCity.getName());
                // Scope 1 selects "ALIYUN" and any other value, for example 0 or 2, selects "AWS";
                // both calls pass true.
                if(locatedCity.getScope()==1) {
                    Logger.debug("ConnectivityChangeReceiver","set cloud service to aliyun based on located city");
                    SiteApi.useCloudService("ALIYUN",true);
                }
                else {
                    Logger.debug("ConnectivityChangeReceiver","set cloud service to aws based on located city");
                    SiteApi.useCloudService("AWS",true);
                }
            }
            else {
                Logger.debug("ConnectivityChangeReceiver","ping server to decide best cloud service.");
                SiteApi.selectFasterCloud();
            }
            return null;
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ConnectivityChangeReceiver","onReceive");
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager, neither resume nor pause runs, and messaging keeps its
        // last state.
        if(cm == null)
            return;

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo != null && netInfo.isConnected()){
            if (netInfo.getType()==ConnectivityManager.TYPE_WIFI){
                Logger.debug("ConnectivityChangeReceiver","WIFI connected");
            } else {
                Logger.debug("ConnectivityChangeReceiver","Network connected");
            }

            // While failure is simulated, no cloud selection runs, but messaging below still
            // resumes.
            if (!SiteApi.isSimulateFailure()) {
                //进行一次最快域名的选择(不适用模拟下载失败)
                String cloudService = AppContext.getInstance().getPrefs().getTimedString(2 * 3600); //检查设置里存储的上次选择结果
                // A non-empty stored choice is kept as it is, and no task is started.
                if (cloudService == null || cloudService.isEmpty()) {
                    new CloudServiceTask().execute();
                }
            }

            PrivateMessageManager.getInstance().resume();

        } else {
            Logger.debug("ConnectivityChangeReceiver","network info is not available");
            // Reached when there is no active network or it is not connected, for example while
            // one network is dropping before another takes over.
            PrivateMessageManager.getInstance().pause();
        }
    }
}
