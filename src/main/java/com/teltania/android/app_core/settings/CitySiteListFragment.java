/*
 * Shows the sites of one chosen city as a list: a weather header, an offline-package menu row,
 * sites mixed with targeted commercial items, a download-all row and a footer. switchCity is the
 * hub. It records the choice, loads the city's sites from SiteDao through reloadSites and
 * updateSiteList into SiteListAdapter, and starts ListLoaderTask when there are no local sites or
 * the city is expired while online. ListLoaderTask fetches meta in the background. Its
 * onPostExecute passes results back through switchCity, reloadSites or updateSiteList only if the
 * same city is still shown. The adapter's sites also fill sitesById, which StatusReceiver uses to
 * apply local download broadcasts, and the unlock callbacks share a single progressDialog.
 */
package com.teltania.android.app_core.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.dialog.DialogFactory;
import com.teltania.android.app_core.dialog.SendRedpackDialog;
import com.teltania.android.app_core.download.SiteDownloadManager;
import com.teltania.android.app_core.download.SiteNotFoundException;
import com.teltania.android.app_core.imageloader.UrlImageSource;
import com.teltania.android.app_core.list.ItemList;
import com.teltania.android.app_core.list.TargetedItem;
import com.teltania.android.app_core.list.UrlItem;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.sitemedia.CityUnlockTask;
import com.teltania.android.app_core.share.PostLauncher;
import com.teltania.android.app_core.site.activity.CitySearchActivity;
import com.teltania.android.app_core.site.activity.SceneListActivity;
import com.teltania.android.app_core.site.layout.CityHeaderViewHolder;
import com.teltania.android.app_core.site.layout.CityMenuViewHolder;
import com.teltania.android.app_core.site.layout.CommercialAdViewHolder;
import com.teltania.android.app_core.site.layout.HeaderViewHolder;
import com.teltania.android.app_core.site.layout.LoadingViewHolder;
import com.teltania.android.app_core.site.layout.PostCardLayout;
import com.teltania.android.app_core.site.layout.SiteFooterViewHolder;
import com.teltania.android.app_core.site.layout.SiteListItemViewHolder;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.LocalPurchaseCleaner;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.NetworkUtils;
import com.teltania.android.app_core.util.PermissionUtils;
import com.teltania.android.app_core.util.WebNavigator;
import com.teltania.android.app_core.weather.WeatherActivity;
import com.teltania.android.app_core.weather.WeatherLoader;
import com.teltania.android.app_core.weather.WeatherReport;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the weather, city-unlock and site-footer listener callbacks so loaders and row
 * holders report straight back into this fragment; most result callbacks ignore reports whose city
 * id is not currentCity's.
 */
public class CitySiteListFragment extends Fragment implements WeatherLoader.WeatherListener, CityUnlockTask.UnlockListener, SiteFooterViewHolder.SiteFooterListener {
    private static final String TAG = "MainCitySiteListFragment";


    /**
     * Floating title bar placed over the list in onCreateView; adjustHeaderForScroll shows or
     * hides it and sets its width as the in-list weather header scrolls.
     */
    private HeaderViewHolder cityHeaderView = null;
    /**
     * Set by the adapter when it first creates the TYPE_CITY_HEADER row, and reset to null in
     * onCreateView; while null, weather results and scroll handling are skipped.
     */
    private CityHeaderViewHolder weatherView = null;

    /**
     * City whose sites are shown; assigned only in switchCity, and compared by id in the async
     * callbacks to drop results for a city the user has left.
     */
    private City currentCity;
    /**
     * Cities offered for selection, loaded in the constructor and replaced by ListLoaderTask when
     * a forced refresh returns a new list; resolveCity treats null or empty as no city.
     */
    private ArrayList<City> cities;

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Index of the adapter's current sites by site id, rebuilt in SiteListAdapter.setSites so
     * StatusReceiver can find the Site object behind a broadcast SITE_ID.
     */
    private Map<Integer, Site> sitesById;
    private ViewGroup frameLayout;

    private SiteListAdapter siteAdapter;
    /**
     * Holds at most one unlock progress dialog: onStart2 replaces it, and each unlock result
     * callback dismisses it and clears the field.
     */
    private ProgressDialog progressDialog;

    /**
     * Holder of the TYPE_OFFLINE_PKG row, captured when that row is first created, so
     * downloadCitySites can refresh it once every site is downloaded.
     */
    private CityMenuViewHolder offlinePackageView = null;

    /**
     * Kept as a Builder, so each request creates and shows a new confirmation dialog; it is built
     * in onCreateView and is null before the first view exists.
     */
    private androidx.appcompat.app.AlertDialog.Builder offlineDownloadDialog = null;

    /**
     * City list, site index and adapter are created with the fragment instance rather than with
     * its view, so they outlive a view being destroyed and recreated.
     */
    public CitySiteListFragment() {
        Logger.debug(TAG, "new instance");
        cities = loadCityList();
        sitesById = new HashMap();
        siteAdapter = new SiteListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_main_city_site_list, container, false);

        // Listens for the two local download-status actions handled by StatusReceiver;
        // onDestroyView unregisters, so the registration follows the view lifecycle.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START");
        filter.addAction("ACITON_REPORT_SITE_PACKAGE_DELETED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver, filter);

        // getArguments() must be non-null here. A null CITY value is allowed and makes resolveCity
        // fall back to the stored name or the first city.
        City targetCity = (City) getArguments().getParcelable("CITY");


        // Consumes the app-wide first-launch flag so later launches read false.
        boolean isFirstLaunch = AppContext.getInstance().isFirstLaunch();
        if (isFirstLaunch) {
            AppContext.getInstance().setFirstLaunch(false);
        }
        // Forgets the header holder of any earlier view; the adapter sets it again when the header
        // row is recreated for this ListView.
        weatherView = null;

        frameLayout = (ViewGroup)view.findViewById(R.id.frameLayout);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
        listView = (ListView)view.findViewById(android.R.id.list);
        // The adapter is created in the constructor, so after view recreation it still holds the
        // rows built for the earlier view until the next rebuild.
        listView.setAdapter(siteAdapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Each scroll event recomputes the floating header's visibility and width from the
                // first visible row.
                adjustHeaderForScroll(firstVisibleItem);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes forceRefresh true, so global meta and the city list are
                // also reloaded if not loaded yet.
                ListLoaderTask.startLoading(CitySiteListFragment.this, currentCity, true);
            }
        });

        cityHeaderView = new HeaderViewHolder(getActivity());
        cityHeaderView.showCenterTitle(false);
        cityHeaderView.setSearchListener(new HeaderViewHolder.SearchClickListener() {
            @Override
            public void onSearchClick() {
                // The floating header's search button opens city search with LOAD_PREVIOUS_SEARCH
                // set to true.
                openCitySearch(false);
            }
        });

        // Full width and wrap height inside the frame over the list; adjustHeaderForScroll later
        // overrides only the width.
        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View cityView = cityHeaderView.getView();
        cityView.setLayoutParams(titleLayoutParams);
        frameLayout.addView(cityView);


        // The city comes from the argument, the stored name or the first listed city. If
        // resolveCity returns null, switchCity returns at once and the list stays empty.
        City city = resolveCity(targetCity);
        switchCity(city, 0);

        // Confirmation for downloading every site package of the current city; the positive button
        // runs downloadCitySites and the negative one only cancels the dialog.
        offlineDownloadDialog = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        offlineDownloadDialog.setTitle("景点离线包下载");
        offlineDownloadDialog.setMessage("是否需要一键下载该城市的所有景点离线包（建议在WIFI下操作）");
        offlineDownloadDialog.setCancelable(true);
        offlineDownloadDialog.setPositiveButton("下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                downloadCitySites();
            }
        });
        offlineDownloadDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();


        // Asks for a new location fix, then uses the latest location the sync manager already
        // knows to find the nearby city.
        AppContext.getInstance().getSyncManager().requestSingleLowPowerUpdate();

        City nearCity = GeoUtils.locateCity(AppContext.getInstance().getSyncManager().getLatestLocation(), cities);
        maybeShowCitySwitchDialog(nearCity, this.currentCity);

        // Redraws all rows from the current site objects so ratings changed while paused are
        // shown.
        siteAdapter.notifyDataSetChanged();
    }

    /**
     * Offers to switch to the city around the user only when both cities are known, notifications
     * are on, the nearby city differs from the shown one and was not the last city offered. The id
     * is stored before the dialog shows, so a city is offered once until another is: after
     * offering city 5, a later resume near city 5 returns early.
     */
    private void maybeShowCitySwitchDialog(City nearCity, City currentCity) {
        if (nearCity == null) {
            return;
        }
        if (currentCity == null) {
            return;
        }
        if (!AppContext.getInstance().isNotifyEnabled()) {
            return;
        }
        if (AppContext.getInstance().getPrefs().getNotifiedCityId() == nearCity.getId()) {
            return;
        }
        if (nearCity.getId() == currentCity.getId()) {
            return;
        }

        // Final copy so the anonymous click listener can reach the offered city.
        final City previousCity = nearCity;
        AppContext.getInstance().getPrefs().setNotifiedCityId(previousCity.getId());

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        // #CITY# in the message resource is replaced with the nearby city's name.
        builder.setMessage(getResources().getString(R.string.dialog_current_city_switch_notification).replace("#CITY#", nearCity.getName()));
        builder.setTitle(R.string.dialog_current_city_switch_title);
        builder.setPositiveButton(R.string.dialog_current_city_switch_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming switches to the nearby city without scrolling to any site.
                switchCity(previousCity, 0);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_current_city_switch_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onDetach() {
        Logger.debug(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so broadcasts stop reaching this fragment
        // once its view is gone.
        if (this.statusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this.statusReceiver);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    /**
     * Sorts by distance only when the user is within 100 km of the city. In that case each site
     * gets its distance in metres; otherwise each gets -1, which the distance comparator puts
     * last. Null sites means still loading and gives the adapter a loading row. Commercials come
     * from the app tag set matched against the city, and an empty list is used when there is no
     * tag set or city.
     */
    void updateSiteList(ArrayList<Site> sites, City city, Location currentLocation) {
        boolean sortByDistance = false;
        if (city != null && currentLocation != null && isNearCity(city, currentLocation)) {
            sortByDistance = true;
        }

        if (sites != null) {
            if (sortByDistance && currentLocation != null) {
                for (Site site : sites) {
                    // distanceBetween writes the distance in metres into results[0].
                    float[] results = new float[1];
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), site.getLatitude(), site.getLongitude(), results);
                    site.setDistance(results[0]);
                }
            } else {
                for (Site site : sites) {
                    site.setDistance(-1);
                }
            }
        }
        // Null items become an empty list in setCommercials.
        ArrayList<TargetedItem> items = null;
        if (city != null) {
            ItemList itemList = AppContext.getInstance().getTagSet();
            if (itemList != null) {
                items = itemList.matchItems(city);
            }
        }
        // All four setters must run before rebuildItems, which reads city, sort mode, sites and
        // commercials together; notifyDataSetChanged then makes the ListView pick up the swapped
        // rows.
        siteAdapter.setCity(city);
        siteAdapter.setSortByDistance(sortByDistance);
        siteAdapter.setSites(sites);
        siteAdapter.setCommercials(items);
        siteAdapter.rebuildItems();
        siteAdapter.notifyDataSetChanged();
    }

    /**
     * Straight-line distance from the location to the city's coordinates; for example 85,000 m
     * counts as near and 100,000 m does not.
     */
    boolean isNearCity(City city, Location location) {
        if ((location == null) || (city == null)) {
            return false;
        }
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), city.getLatitude(), city.getLongitude(), results);

        // 100km within consider as near
        if (results[0] < 100000) {
            return true;
        }
        return false;
    }

    /**
     * Switches to the first listed city whose name is exactly equal; an unknown name does nothing.
     * Requires cities to be non-null.
     */
    public void switchCityByName(String city, int initialSiteId) {
        for (City model : cities) {
            if (model.getName().equals(city)) {
                switchCity(model, initialSiteId);
                return;
            }
        }
    }

    /**
     * Applies the report only when the header row exists and the report's city is still shown;
     * results for a city the user has left are dropped.
     */
    @Override
    public void onWeatherLoaded(int cityId, WeatherReport weather) {
        if (weatherView == null) {
            return;
        }
        if (currentCity == null) {
            return;
        }
        if (this.currentCity.getId() != cityId) {
            return;
        }

        weatherView.onWeatherChanged(weather);
    }

    @Override
    public void onNotModified(int cityId) {
    }


    @Override
    public void onLoadFailed(int cityId) {

    }


    /**
     * Central city change. When the city differs from currentCity it records a recent page, stores
     * the city through putSetting and logs a click_city event. It then reloads sites locally. With
     * no sites, or with an expired city while online, it shows the spinner and starts a background
     * load. Otherwise it loads weather and stores the site count. Finally it scrolls to
     * scrollToSiteId, or to the top when the city changed.
     */
    public void switchCity(City city, int scrollToSiteId) {
        if (city == null) {
            return;
        }
        boolean changed = false;
        // Under the equals contract a null currentCity never equals city, so the first switch
        // always counts as changed.
        if (!city.equals(this.currentCity)) {
            changed = true;
            AppContext.getInstance().recordRecentPage(city.getId());
            AppContext.getInstance().putSetting(city.getId(), city.getName());

            UserEvent userEvent = new UserEvent();
            userEvent.setEventName("click_city");
            userEvent.setTarget(city.getName());

            UserEventManager.getInstance().addEvent(userEvent);
        }
        // The floating title shows the new name even before its sites are loaded.
        this.cityHeaderView.setData(city.getName());
        this.currentCity = city;

        // reload true passes null sites to the adapter when the DAO returns none, so a loading row
        // is shown while ListLoaderTask runs.
        int sitesCount = reloadSites(city, AppContext.getInstance().getSyncManager().getLatestLocation(), true);
        // Example: 0 local sites starts a background load; 12 sites on an expired city while
        // online shows the 12 and still refreshes; 12 sites on a city that is not expired makes no
        // network call.
        if ((sitesCount <= 0) || (city.isExpired() && NetworkUtils.isNetworkAvailable())) {
            if (!this.swipeRefreshLayout.isRefreshing()) {
                this.swipeRefreshLayout.setRefreshing(true);
            }
            ListLoaderTask.startLoading(this, city, false);
        } else {
            loadCityWeather(city.getId());
            this.swipeRefreshLayout.setRefreshing(false);
            // The count is kept on the City through setSortOrder and shown in the header when the
            // header holder exists.
            city.setSortOrder(sitesCount);

            if (weatherView != null) {
                weatherView.setSiteCount(sitesCount);
            }
        }
        // Scrolling is posted so it runs after the list lays out the rebuilt rows; a site not in
        // the list (position -1) scrolls to the top instead.
        if (scrollToSiteId > 0) {
            final int position = siteAdapter.findSitePosition(scrollToSiteId);
            this.listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.smoothScrollToPosition(position < 0 ? 0 : position);
                }
            });
        } else if (changed) {
            this.listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setSelection(0);
                }
            });
        }
    }

    /**
     * Loads the city's sites from SiteDao, or an empty list for a null city, and passes them to
     * updateSiteList. With reload true an empty result is passed as null so the adapter shows
     * loading; with reload false an empty list shows the no-result row. Returns the number of
     * sites found, and switchCity fetches from the network when it is 0.
     */
    int reloadSites(City city, Location location, boolean reload) {
        ArrayList<Site> data = null;
        if (city != null) {
            data = SiteDao.getSitesByCity(city.getId());
        } else {
            data = new ArrayList();
        }
        if ((!reload) || (data.size() > 0)) {
            updateSiteList(data, city, location);
        } else {
            updateSiteList(null, city, location);
        }
        return data.size();
    }

    /**
     * Uses the cached report of currentCity; only when nothing is cached or the report is outdated
     * does it call WeatherLoader, passing the cached md5, or an empty string when there is no
     * cache. Results come back through onWeatherLoaded, onNotModified or onLoadFailed.
     */
    void loadCityWeather(int city) {
        WeatherReport weatherReport = WeatherReport.loadFromCache(this.currentCity.getId());
        if ((weatherReport == null) || (weatherReport.isOutdated())) {
            WeatherLoader.load(city, weatherReport == null ? "" : weatherReport.md5, this);
        }
    }

    @Override
    public void onSetPermission() {
        // Footer callback; forwards the permission request through PermissionUtils with this
        // fragment.
        PermissionUtils.requestPermission(this);
    }

    /**
     * Request code 1 sends the result to the search branch of onActivityResult. Both callers in
     * this class pass false, so LOAD_PREVIOUS_SEARCH is sent as true.
     */
    void openCitySearch(boolean fromFragment) {
        Intent intent = new Intent(getActivity(), CitySearchActivity.class);
        if (fromFragment) {
            intent.putExtra("LOAD_PREVIOUS_SEARCH", false);
        } else {
            intent.putExtra("LOAD_PREVIOUS_SEARCH", true);
        }
        startActivityForResult(intent, 1);
    }

    /**
     * Passes the city id inside a nested Bundle stored under the extra key bundle.
     */
    void openWeather(int cityId) {
        Intent intent = new Intent(getActivity(), WeatherActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(WeatherActivity.EXTRA_CITY_ID, cityId);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * Same nested-bundle layout, carrying the site id under SITE_ID.
     */
    void openSceneList(Site site) {
        Intent intent = new Intent(getActivity(), SceneListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SITE_ID", site.getSiteId());
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * Request 1 is city search: a selected site switches to the city named by the site's region
     * and scrolls to that site, and RESULT_ERROR_CODE with a city switches to it without
     * scrolling. Request 2 is purchase: on RESULT_OK, if the current city now counts as purchased,
     * rows are redrawn and a redpack share that has a URL is offered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");
        if (requestCode == 1) {
            if (resultCode == CitySearchActivity.RESULT_SELECTED) {
                Site site = (Site)data.getParcelableExtra(CitySearchActivity.SITE_EXTRA);
                // Assumes data and its SITE_EXTRA are non-null for RESULT_SELECTED.
                switchCityByName(site.getRegion(), site.getSiteId());
            } else if (resultCode == CitySearchActivity.RESULT_ERROR_CODE) {
                City city = (City)data.getParcelableExtra(CitySearchActivity.CITY_EXTRA);
                if (city != null) {
                    switchCityByName(city.getName(), 0);
                }
            }
        } else if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {
            if ((this.currentCity != null) && (LocalPurchaseCleaner.isPurchased(this.currentCity.getName()))) {
                Logger.debug(TAG, "city purchased:" + this.currentCity.getName());

                siteAdapter.notifyDataSetChanged();
                RedpackShare redpack = data.getParcelableExtra("REDPACK");
                if (redpack != null) {
                    if (!redpack.isBothUrlsEmpty()) {
                        SendRedpackDialog.create(getActivity(), redpack);
                    }
                }
            }
        }
    }

    /**
     * Unlock succeeded for the shown city: closes the progress dialog, redraws the rows and
     * confirms with a cancelable dialog; reports for other cities are ignored.
     */
    @Override
    public void onUnlocked(int cityId, int paymentMethod) {
        if (this.currentCity == null) {
            return;
        }
        if (this.currentCity.getId() != cityId) {
            return;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        siteAdapter.notifyDataSetChanged();

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.activity_scenelist_unlock_city_purchased_title)
                .setMessage(R.string.activity_scenelist_unlock_city_purchased_message)
                .setCancelable(true)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Unlock failed for the shown city: dismisses the progress dialog and shows a failure dialog
     * whose cancel listener does nothing.
     */
    @Override
    public void onError(int cityId, int status) {
        if (this.currentCity == null) {
            return;
        }
        if (this.currentCity.getId() != cityId) {
            return;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.activity_scenelist_unlock_city_failed_title)
                .setMessage(R.string.activity_scenelist_unlock_city_failed_message)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface currentDialog) {
                    }
                }).show();
    }

    /**
     * A price is available, so the purchase screen starts with request code 2, which
     * onActivityResult handles. PRICE is filled from currentCity.getFlag() and SITE_ID is sent as
     * 0.
     */
    @Override
    public void onPriceReady(int cityId, String priceDescription, int price, int status) {
        if (this.currentCity == null) {
            return;
        }
        if (this.currentCity.getId() != cityId) {
            return;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        Intent intent = AppContext.getInstance().getApp().createPurchaseIntent(getContext());
        Bundle bundle = new Bundle();
        bundle.putString("CITY", this.currentCity.getName());
        bundle.putInt("SITE_ID", 0);
        bundle.putInt("PRICE", this.currentCity.getFlag());
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, 2);
    }

    /**
     * No price for the shown city: dismisses progress, redraws rows and shows an OK dialog with
     * the free-unlock message.
     */
    @Override
    public void onNoPrice(int cityId, int status) {
        if (this.currentCity == null) {
            return;
        }
        if (this.currentCity.getId() != cityId) {
            return;
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        siteAdapter.notifyDataSetChanged();

        androidx.appcompat.app.AlertDialog okDialog = DialogFactory.createOkDialog(getActivity());
        okDialog.setMessage(getString(R.string.activity_scenelist_unlock_city_free));
        okDialog.show();
    }

    /**
     * Unlock started: replaces any open progress dialog with an indeterminate, non-cancelable one
     * that the result callbacks above dismiss.
     */
    @Override
    public void onStart2() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = ProgressDialog.show(getContext(), getActivity().getBaseContext().getString(R.string.activity_scenelist_unlock_city_title), getActivity().getBaseContext().getString(R.string.activity_scenelist_unlock_city_message), true, false);
    }

    /**
     * Starts CityUnlockTask for the shown city with this fragment as listener, so progress and
     * results come back through the UnlockListener methods.
     */
    void unlockCurrentCity() {
        if (this.currentCity != null) {
            CityUnlockTask.unlock(this.currentCity, null, this);
        }
    }


    /**
     * When app flag 7 is set only purchased cities are listed, otherwise all of them;
     * ListLoaderTask.loadCities makes the same choice after a refresh.
     */
    ArrayList<City> loadCityList() {
        ArrayList<City> cities = null;
        if (AppContext.getInstance().isFlagSet(7)) {
            cities = CityDao.listPurchasedCities();
        } else {
            cities = CityDao.listCities();
        }
        return cities;
    }

    /**
     * Matches by name: the argument's name if given, otherwise the string returned by
     * AppContext.getAuthToken(). The first exact match is returned, and no match falls back to the
     * first city; either way the choice is stored through putSetting. Returns null only when
     * cities is null or empty.
     */
    City resolveCity(City targetCity) {
        String targetCityName = null;
        if (cities != null && cities.size() > 0) {
            if (targetCity != null) {
                targetCityName = targetCity.getName();
            } else {
                targetCityName = AppContext.getInstance().getAuthToken();
            }
            for (City city : cities) {
                if (city.getName().equals(targetCityName)) {
                    AppContext.getInstance().putSetting(city.getId(), city.getName());
                    return city;
                }
            }
            City firstCity = cities.get(0);
            AppContext.getInstance().putSetting(firstCity.getId(), firstCity.getName());
            return firstCity;
        }
        return null;
    }

    /**
     * hide a commercial
     */
    void hideCommercial(TargetedItem commercialItem) {

        // Logs a commercial_hide event with the item key, the list name and city:rank. It then
        // dismisses the key in the tag set, matches commercials for the current city again and
        // rebuilds rows, reusing the current sites unchanged.
        UserEvent event = new UserEvent();
        event.setEventName("commercial_hide");
        event.setTarget(commercialItem.getKey());
        event.setTarget2("siteList");
        event.setTarget3(commercialItem.getCity().getName() + ":" + commercialItem.getRank());
        UserEventManager.getInstance().addEvent(event);

        AppContext.getInstance().getTagSet().dismiss(commercialItem.getKey());
        ArrayList<TargetedItem> commercials = null;
        if (this.currentCity != null) {
            ItemList itemList = AppContext.getInstance().getTagSet();
            if (itemList != null) {
                commercials = itemList.matchItems(this.currentCity);
            }
        }
        siteAdapter.setCommercials(commercials);
        siteAdapter.rebuildItems();
        siteAdapter.notifyDataSetChanged();
    }

    /**
     * While the in-list weather header is the first child, ratio is the part of it still on
     * screen: height 400 with top -100 gives 300/400 = 0.75, and width = base + (listWidth - base)
     * * 0.75, clamped between base and the list width. Once that row has scrolled off, the
     * floating header is shown at its title width only.
     */
    void adjustHeaderForScroll(int firstVisibleItem) {
        if ((weatherView == null) || (listView == null) || (listView.getChildCount() <= 0)) {
            return;
        }
        // Comparing the first child with the holder's own view makes sure the first visible row
        // really is the weather header.
        if ((firstVisibleItem == 0) && (listView.getChildAt(0) == weatherView.getView())) {
            int headerHeight = weatherView.getView().getHeight();
            float ratio = (headerHeight + weatherView.getView().getTop()) * 1.0f / headerHeight;
            float widthBase = cityHeaderView.measureTitleWidth();

            int width = Math.round(widthBase + (this.listView.getWidth() - widthBase) *Math.abs(ratio));
            if (width < widthBase) {
                width = Math.round(widthBase);
            } else if (width > this.listView.getWidth()) {
                width = this.listView.getWidth();
            }

            // 10 px tolerance: the in-list panel stays visible and the floating header hidden
            // until the header has scrolled up by more than 10 px.
            if (weatherView.getView().getTop() >= -10) {
                weatherView.setPanelVisible(true);
                cityHeaderView.getView().setVisibility(View.GONE);
            } else {
                weatherView.setPanelVisible(false);
                cityHeaderView.getView().setVisibility(View.VISIBLE);
            }


            ViewGroup.LayoutParams layoutParams = cityHeaderView.getView().getLayoutParams();
            layoutParams.width = width;
            cityHeaderView.getView().setLayoutParams(layoutParams);

        } else {
            weatherView.setPanelVisible(false);
            cityHeaderView.getView().setVisibility(View.VISIBLE);


            int width = Math.round(cityHeaderView.measureTitleWidth());


            ViewGroup.LayoutParams layoutParams = cityHeaderView.getView().getLayoutParams();
            layoutParams.width = width;
            cityHeaderView.getView().setLayoutParams(layoutParams);
        }
    }

    /**
     * Only UrlItem commercials with a non-empty URL are opened and logged as commercial_click. The
     * checks run in order: an external ACTION_VIEW browser when isOpenInBrowser, then a
     * share-enabled web page when hasShare, otherwise a plain web page.
     */
    void openCommercial(TargetedItem commercialItem) {
        if (commercialItem == null) {
            return;
        }
        if (commercialItem instanceof UrlItem) {
            UrlItem urlAd = (UrlItem) commercialItem;
            if (TextUtils.isEmpty(urlAd.getUrl())) {
                return;
            }
            UserEvent event = new UserEvent();
            event.setEventName("commercial_click");
            event.setTarget(urlAd.getKey());
            event.setTarget2("siteList");
            event.setTarget3(urlAd.getCity().getName() + ":" + urlAd.getRank());
            UserEventManager.getInstance().addEvent(event);

            if (urlAd.isOpenInBrowser()) {
                Uri uri = Uri.parse(urlAd.getUrl());
                startActivity(new Intent("android.intent.action.VIEW", uri));
            } else if (urlAd.hasShare()) {
                // The share image is the picture's local file from UrlImageSource if it exists as
                // a regular file; a malformed picture URL or missing file leaves the path empty,
                // and the remote picture URL is passed along in both cases.
                String picUrlStr = urlAd.getPicUrl();
                URL picUrl = null;
                String shareFile = "";
                try {
                    picUrl = new URL(picUrlStr);
                    UrlImageSource urlImageSource = new UrlImageSource(picUrl);
                    File file = urlImageSource.getFile();
                    if ((file != null) && file.exists() &&file.isFile()) {
                        shareFile = file.getAbsolutePath();
                    }
                } catch (MalformedURLException e) {
                    shareFile = "";
                }


                WebNavigator.openShareWebPage(getActivity(), urlAd.getTitle(), urlAd.getUrl(), urlAd.getShareTitle(), urlAd.getShareContent(), urlAd.getShareWeibo(), shareFile, picUrlStr);

            } else {
                WebNavigator.openWebPage(getActivity(), urlAd.getTitle(), urlAd.getUrl());
            }
        }
    }

    @Override
    public void onEnableLocation() {
        // Footer callback; opens location settings through the sync manager with this fragment.
        AppContext.getInstance().getSyncManager().openLocationSettings(this);
    }

    /**
     * Created with the fragment and reused across views; registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private StatusReceiver statusReceiver = new StatusReceiver();

    @Override
    public void onDownloadAll() {
        // Shows the same download-all confirmation that the offline package row uses.
        offlineDownloadDialog.create().show();
    }

    /**
     * Flattens city, sites and commercials into items, a list of typed rows. Callers set city,
     * sort mode, sites and commercials, then call rebuildItems and notifyDataSetChanged. getView
     * reads only items, so which rows exist changes only after a rebuild, while changes to the
     * Site objects show on the next redraw.
     */
    class SiteListAdapter extends BaseAdapter {


        /**
         * One row: type is a TYPE_ constant and data is its Site, City, TargetedItem or Post;
         * loading, divider, footer and no-result rows leave data null.
         */
        class ListItem {
            int type;
            Object data;
        }

        ArrayList<ListItem> items = new ArrayList<>();
        ArrayList<Site> sites = null;
        boolean sortByDistance = false;
        City city = null;

        public void setCity(City city) {
            this.city = city;
        }

        ArrayList<Site> getSites() {
            return sites;
        }

        /**
         * Returns the row index, not the index in sites, because headers, dividers and commercials
         * also take rows; -1 when the site is not listed.
         */
        int findSitePosition(int siteId) {
            for (int i = 0; i < items.size(); i++) {
                ListItem item = items.get(i);
                if (item.type == TYPE_SCENE) {
                    if (((Site)item.data).getSiteId() == siteId) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * With sites null the rows are header, loading and footer. Otherwise sites are sorted in
         * place, and the rows are the header, then the offline-package row and interleaved sites
         * and commercials when any sites exist, then a download row (or no-result when there are
         * no sites) and the footer. Rows are built into a local list and swapped in at the end.
         */
        void rebuildItems() {
            ArrayList<ListItem> items = new ArrayList<>();
            if (this.sites == null) {
                {
                    ListItem headerItem = new ListItem();
                    headerItem.type = TYPE_CITY_HEADER;
                    headerItem.data = city;
                    items.add(headerItem);
                }
                ListItem loadingItem = new ListItem();
                loadingItem.type = TYPE_LOADING;
                items.add(loadingItem);
                ListItem footerItem = new ListItem();
                footerItem.type = TYPE_FOOTER;
                items.add(footerItem);
            } else {
                if (sortByDistance) {
                    // Nearest first; a negative distance counts as unknown and sorts after every
                    // known one, for example 120 m, 900 m, then -1.
                    Collections.sort(sites, new Comparator<Site>() {
                        @Override
                        public int compare(Site site1, Site site2) {
                            if (site1.getDistance() == site2.getDistance()) {
                                return 0;
                            } else {
                                if (site1.getDistance() < 0) {
                                    return 1;
                                } else if (site2.getDistance() < 0) {
                                    return -1;
                                } else if (site1.getDistance() > site2.getDistance()) {
                                    return 1;
                                } else {
                                    return -1;
                                }
                            }
                        }
                    });
                } else {
                    // Most commented first; equal counts go by ascending site id, for example (40
                    // comments, id 9), (40, id 12), (3, id 2).
                    Collections.sort(sites, new Comparator<Site>() {
                        @Override
                        public int compare(Site site1, Site site2) {
                            if (site1.getCommentCount() == site2.getCommentCount()) {
                                if (site1.getSiteId() == site2.getSiteId()) {
                                    return 0;
                                } else if (site1.getSiteId() < site2.getSiteId()) {
                                    return -1;
                                }
                                return 1;
                            } else if (site1.getCommentCount() < site2.getCommentCount()) {
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    });
                }
                {
                    ListItem headerItem = new ListItem();
                    headerItem.type = TYPE_CITY_HEADER;
                    headerItem.data = city;
                    items.add(headerItem);
                }

                int actualIndex = 0;
                boolean hasScene = false;
                if (sites.size() > 0) {
                    {
                        // The offline-package row shares the City object with the header. Its
                        // enabled flag is cleared here and set again below when any site has
                        // rating 0, and the row's holder receives this City through setData.
                        ListItem offlinePkgItem = new ListItem();
                        offlinePkgItem.type = TYPE_OFFLINE_PKG;
                        offlinePkgItem.data = city;
                        items.add(offlinePkgItem);
                        city.setEnabled(false);
                    }
                    int commercialSeq = 0;
                    for (Site site : sites) {
                        // A commercial's rank is the slot it takes among the combined site and
                        // commercial rows, and it goes before the site at that slot. Commercials
                        // are used in list order. Example: ranks 0 and 2 with sites A, B give ad0,
                        // A, ad2, B, with a divider before each.
                        while ((commercials.size() > commercialSeq) && (commercials.get(commercialSeq).getRank() <= actualIndex)) {
                            {
                                ListItem dividerItem = new ListItem();
                                dividerItem.type = TYPE_DIVIDER;
                                items.add(dividerItem);
                            }
                            ListItem item = new ListItem();
                            item.type = TYPE_COMMERCIAL;
                            item.data = commercials.get(commercialSeq);
                            items.add(item);
                            commercialSeq++;
                            actualIndex++;
                        }
                        {
                            ListItem dividerItem = new ListItem();
                            dividerItem.type = TYPE_DIVIDER;
                            items.add(dividerItem);
                        }

                        ListItem item = new ListItem();
                        item.type = TYPE_SCENE;
                        item.data = site;
                        items.add(item);
                        actualIndex++;
                        hasScene = true;
                        // Any site with rating 0 turns the city's enabled flag back on.
                        if (site.getRating() == 0) {
                            city.setEnabled(true);
                        }
                    }
                    // add more commercials
                    while (commercials.size() > commercialSeq) {
                        // Commercials whose rank lies beyond the last site are added at the end,
                        // each after its own divider.
                        ListItem dividerItem = new ListItem();
                        dividerItem.type = TYPE_DIVIDER;
                        items.add(dividerItem);
                        ListItem item = new ListItem();
                        item.type = TYPE_COMMERCIAL;
                        item.data = commercials.get(commercialSeq);
                        items.add(item);
                        commercialSeq++;
                    }
                }
                // hasScene is true exactly when sites is non-empty, so an empty list gives a
                // no-result row instead of the download row.
                if (!hasScene) {
                    ListItem item = new ListItem();
                    item.type = TYPE_NO_RESULT;
                    items.add(item);
                } else {
                    {
                        ListItem downloadItem = new ListItem();
                        downloadItem.type = TYPE_DOWNLOAD_ACTION;
                        downloadItem.data = city;
                        items.add(downloadItem);
                    }
                }
                {
                    ListItem footerItem = new ListItem();
                    footerItem.type = TYPE_FOOTER;
                    items.add(footerItem);
                }

            }
            this.items = items;
        }

        /**
         * Row type ids returned by getItemViewType; getViewTypeCount returns 11, so every id must
         * stay below 11 for ListView recycling.
         */
        int TYPE_NO_RESULT = 4;
        int TYPE_LOADING = 5;
        int TYPE_POST = 3;
        int TYPE_SCENE = 0;
        int TYPE_FOOTER = 2;
        int TYPE_COMMERCIAL = 6;
        int TYPE_CITY_HEADER = 7;
        int TYPE_DOWNLOAD_ACTION = 8;
        int TYPE_OFFLINE_PKG = 9;
        int TYPE_DIVIDER = 10;

        void setSortByDistance(boolean sortByDistance) {
            this.sortByDistance = sortByDistance;
        }

        /**
         * Also rebuilds the fragment's sitesById index. A site with rating 10 whose scene is not
         * downloaded is reset to rating 0 before rows are built. A null list leaves the previous
         * index in place.
         */
        void setSites(ArrayList<Site> sites) {
            this.sites = sites;
            if (this.sites != null) {
                sitesById.clear();
                for (Site site : sites) {
                    sitesById.put(site.getSiteId(), site);
                    if (site.getRating() == 10 && !site.isSceneDownloaded()) {
                        site.setRating(0);
                    }
                }
            }
        }


        ArrayList<TargetedItem> commercials = new ArrayList();
        /**
         * Null becomes an empty list so rebuildItems can read the size and items of commercials
         * without null checks.
         */
        void setCommercials(ArrayList<TargetedItem> commercials) {
            if (commercials == null) {
                this.commercials = new ArrayList();
            } else {
                this.commercials = commercials;
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever rows are rebuilt.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must be one more than the largest TYPE_ value, which is 10.
            return 11;
        }

        /**
         * Each type builds its row once, keeps the holder under R.id.tag_viewholder and rebinds it
         * on reuse. The ListView only hands back a convertView of the same view type, so each tag
         * cast matches its branch.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            final ListItem item = (ListItem) getItem(position);
            if (item.type == TYPE_SCENE) {
                if (rowView == null) {
                    SiteListItemViewHolder viewHolder = new SiteListItemViewHolder(getContext());
                    viewHolder.setListener(new SiteListItemViewHolder.SiteActionListener() {
                        @Override
                        public void onSiteClick(Site site) {
                            openSceneList(site);
                        }

                        @Override
                        public void onDownloadClick(Site site){
                            downloadSite(site, true );
                        }
                    });
                    rowView = viewHolder.getView();
                    rowView.setTag(R.id.tag_viewholder, viewHolder);
                }
                SiteListItemViewHolder viewHolder = (SiteListItemViewHolder) rowView.getTag(R.id.tag_viewholder);
                viewHolder.setData(((Site) item.data));
            } else if (item.type == TYPE_CITY_HEADER) {
                if (rowView == null) {
                    CityHeaderViewHolder viewHolder = new CityHeaderViewHolder(getActivity());
                    viewHolder.setListener(new CityHeaderViewHolder.CityHeaderListener() {
                        @Override
                        public void onCenterClick() {
                            openCitySearch(false);
                        }

                        @Override
                        public void onWeatherClick(int city) {
                            openWeather(city);
                        }
                    });
                    // Captured only when the header row is first created; a reused header row
                    // keeps the same holder.
                    weatherView = viewHolder;
                    rowView = viewHolder.getView();
                    rowView.setTag(R.id.tag_viewholder, viewHolder);
                }
                CityHeaderViewHolder viewHolder = (CityHeaderViewHolder) rowView.getTag(R.id.tag_viewholder);
                viewHolder.setData(((City) item.data));
            } else if (item.type == TYPE_DOWNLOAD_ACTION) {
                if (rowView == null) {
                    SiteFooterViewHolder viewHolder = new SiteFooterViewHolder(getActivity());
                    // The fragment itself handles this row's actions as its SiteFooterListener.
                    viewHolder.setListener(CitySiteListFragment.this);
                    rowView = viewHolder.getView();
                    rowView.setTag(R.id.tag_viewholder, viewHolder);
                }
                SiteFooterViewHolder viewHolder = (SiteFooterViewHolder) rowView.getTag(R.id.tag_viewholder);
                viewHolder.setData(((City) item.data));
            } else if (item.type == TYPE_LOADING) {
                if (rowView == null) {
                    LoadingViewHolder viewHolder = new LoadingViewHolder(getActivity());
                    rowView = viewHolder.getView();
                    rowView.setTag(R.id.tag_viewholder, viewHolder);
                }
                LoadingViewHolder viewHolder = (LoadingViewHolder) rowView.getTag(R.id.tag_viewholder);
                viewHolder.setData(getContext().getString(R.string.activity_main_loading));
            } else if (item.type == TYPE_FOOTER) {
                if (rowView == null) {
                    // The footer is set up once, when it is created, by package name and locale.
                    // For one specific package its three text lines are hidden. For the cn locale,
                    // a tap copies the R.string.weixin text and opens the launcher screen of a
                    // specific app when that app is installed, and otherwise shows a toast.
                    rowView = getActivity().getLayoutInflater().inflate(R.layout.list_item_site_last, null);
                    if (AppContext.getInstance().getApp().getPackageName().equalsIgnoreCase("com.teltania.android.app_soltour")) {
                        rowView.findViewById(R.id.textViewLine1).setVisibility(View.GONE);
                        rowView.findViewById(R.id.textViewLine2).setVisibility(View.GONE);
                        rowView.findViewById(R.id.textViewLine3).setVisibility(View.GONE);
                    } else if ("cn".equals(AppContext.getInstance().getLocale())) {
                        rowView.setClickable(true);
                        rowView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Walks the installed packages looking for the package named
                                // below; a null list counts as not installed.
                                List<PackageInfo> packages = getContext().getPackageManager().getInstalledPackages(0);
                                boolean hasInstalledWeixin = false;
                                if (packages != null) {
                                    for (int i=0; i<packages.size(); i++) {
                                        if (packages.get(i).packageName.equals("com.tencent.mm"))  {
                                            hasInstalledWeixin = true;
                                            break;
                                        }
                                    }
                                }
                                if (!hasInstalledWeixin) {
                                    Toast.makeText(getContext(), "您的手机没有安装微信", Toast.LENGTH_SHORT).show();
                                } else {
                                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData mClipData = ClipData.newPlainText("plain text", getResources().getString(R.string.weixin));
                                    cm.setPrimaryClip(mClipData);

                                    Toast.makeText(getActivity(), "正在打开微信，请稍后", Toast.LENGTH_SHORT).show();

                                    Intent intent = new Intent();
                                    ComponentName cmp_in = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                                    intent.setAction(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    // NEW_TASK starts the other app in its own task, and the
                                    // explicit component picks its launcher activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setComponent(cmp_in);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                    rowView.setTag(item);
                }
            } else if (item.type == TYPE_NO_RESULT) {
                if (rowView == null) {
                    rowView = getActivity().getLayoutInflater().inflate(R.layout.list_item_site_no_result, null);
                    rowView.findViewById(R.id.buttonReload).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retries through switchCity with the same city, which reads local
                            // sites again and starts a new background load when none are found.
                            switchCity(currentCity, 0);
                        }
                    });
                    rowView.setTag(item);
                }
            } else if (item.type == TYPE_POST) {
                // The card view itself is the row; the ListItem is stored as its tag so the click
                // handler can read the Post from it.
                PostCardLayout postView = null;
                if (convertView == null) {
                    postView = new PostCardLayout(parent.getContext());
                    postView.setClickable(true);
                    postView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ListItem item = (ListItem)v.getTag();
                            Post post = (Post)item.data;
                            PostLauncher.openPost(getContext(), post, null, false);
                        }
                    });
                } else {
                    postView = (PostCardLayout)convertView;
                }
                postView.bindPost((Post)item.data, true);
                postView.setTag(item);
                rowView = postView;
            } else if (item.type == TYPE_COMMERCIAL) {
                if (rowView == null) {
                    CommercialAdViewHolder viewHolder = new CommercialAdViewHolder(getActivity());
                    viewHolder.setAdListener(new CommercialAdViewHolder.CommercialAdListener() {
                        @Override
                        public void onAdClose(TargetedItem item) {
                            hideCommercial(item);
                        }

                        @Override
                        public void onAdClick(TargetedItem item) {
                            openCommercial(item);
                        }
                    });
                    rowView = viewHolder.getView();
                    rowView.setTag(R.id.tag_viewholder, viewHolder);
                }
                CommercialAdViewHolder viewHolder = (CommercialAdViewHolder) rowView.getTag(R.id.tag_viewholder);
                viewHolder.setData(((TargetedItem) item.data));
            } else if (item.type == TYPE_OFFLINE_PKG) {
                if (rowView == null) {
                    CityMenuViewHolder viewHolder = new CityMenuViewHolder(getActivity());
                    viewHolder.setListener(new CityMenuViewHolder.CityMenuListener() {
                        @Override
                        public void onDownloadAll() {
                            offlineDownloadDialog.create().show();
                        }

                        @Override
                        public void onUnlockCity() {
                            CitySiteListFragment.this.unlockCurrentCity();
                        }

                    });
                    rowView = viewHolder.getView();
                    rowView.setTag(R.id.tag_viewholder, viewHolder);
                    // Remembered so downloadCitySites can update this row directly.
                    offlinePackageView = viewHolder;
                }
                CityMenuViewHolder viewHolder = (CityMenuViewHolder) rowView.getTag(R.id.tag_viewholder);
                viewHolder.setData(((City) item.data));
            } else if (item.type == TYPE_DIVIDER) {
                if (rowView == null) {
                    rowView = (ViewGroup) View.inflate(getActivity(), R.layout.layout_listitem_site_list_site_divider, null);
                }
            }
            return rowView;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the raw TYPE_ id, which has to be smaller than getViewTypeCount.
            ListItem item = (ListItem) getItem(position);
            return item.type;
        }
    }

    /**
     * Queues every site with rating 0 through downloadSite without a toast for each, then shows
     * one toast: queued, in progress when none were queued but some have rating 2, or all
     * downloaded. In the last case the city is disabled and the offline row refreshed. Example:
     * ratings 0, 2, 10 queue one site and show the queued message.
     */
    void downloadCitySites() {
        ArrayList<Site> sites = siteAdapter.getSites();
        boolean marked = false;
        boolean inqueue = false;
        if (sites != null && sites.size() > 0) {
            for (Site site : sites) {
                if (site.getRating() == 0) {
                    marked = true;
                    downloadSite(site, false);
                }
                if (site.getRating() == 2) {
                    inqueue = true;
                }
            }
        }
        if (marked) {
            Toast.makeText(getContext(), "该城市景点已经加入下载列表，下载过程中请勿关闭app", Toast.LENGTH_LONG).show();
        } else if (inqueue){
            Toast.makeText(getContext(), "正在下载中， 请稍后， 下载过程中请勿关闭app", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), "该城市所有景点都已经下载", Toast.LENGTH_LONG).show();
            if (offlinePackageView != null) {
                if (this.currentCity != null) {
                    this.currentCity.setEnabled(false);
                    offlinePackageView.setData(this.currentCity);
                }
            }
        }
    }

    /**
     * A positive task id means the download was accepted: the id is stored through setModifiedTime
     * and the rating set to 2, which downloadCitySites counts as in queue. On
     * SiteNotFoundException the id stays 0, so the site is left unchanged and only an optional
     * toast is shown.
     */
    void downloadSite(Site site, boolean needToast) {
        long taskId = 0;
        try {
            taskId = SiteDownloadManager.getInstance().startDownload(site.getSiteId());
        } catch (SiteNotFoundException e) {
            Logger.error(TAG, "site package download fail", e);
            if (needToast) {
                Toast.makeText(getContext(), "下载失败，请稍后重试", Toast.LENGTH_LONG).show();
            }
        }
        if (taskId > 0) {
            site.setModifiedTime(taskId);
            site.setRating(2);
            if (needToast) {
                Toast.makeText(getContext(), "该城市景点已经加入下载列表，下载过程中请勿关闭app", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies download broadcasts by SITE_ID to Site objects in sitesById, so ids outside the
     * shown sites are ignored. A start sets rating 2 and priority 0 and calls startDownload on the
     * site's own list holder when it has one.
     */
    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START".equals(action)) {
                int siteId = intent.getIntExtra("SITE_ID", 0);
                Logger.debug(TAG, "ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START, siteId:" + siteId);

                Site site = sitesById.get(siteId);
                if (site != null) {
                    site.setRating(2);
                    site.setPriority(0);
                    if (site.getViewHolder() != null) {
                        if (site.getViewHolder() instanceof SiteListItemViewHolder) {
                            ((SiteListItemViewHolder) site.getViewHolder()).startDownload();
                        }
                    }
                }

            } else if ("ACITON_REPORT_SITE_PACKAGE_DELETED".equals(action)) {
                int siteId = intent.getIntExtra("SITE_ID", 0);
                Site site = sitesById.get(siteId);
                if (site != null) {
                    site.setRating(0);
                    // A deletion redraws all rows, whereas the start branch updates only that
                    // site's holder.
                    CitySiteListFragment.this.siteAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, holding the fragment only through a WeakReference, so onPostExecute does nothing
     * once the fragment is gone. The background step picks a cloud service when none is cached,
     * returns status 2 without a network, on forced refresh reloads global meta and the city list,
     * loads city meta unless an update time is already stored, and pads the run to at least 200
     * ms.
     */
    static class ListLoaderTask extends AsyncTask<ListLoaderTask.LoadParams, Object, ListLoaderTask.LoadResult> {
        WeakReference<CitySiteListFragment> activityRef;

        private ListLoaderTask(CitySiteListFragment activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Each call starts a separate task, so loads can overlap; onPostExecute drops any result
         * whose city is no longer shown.
         */
        public static ListLoaderTask startLoading(CitySiteListFragment activity, City city, boolean forceRefresh) {
            LoadParams params = new LoadParams();
            params.city = city;
            params.forceRefresh = forceRefresh;
            ListLoaderTask task = new ListLoaderTask(activity);
            task.execute(params);
            return task;
        }

        @Override
        protected LoadResult doInBackground(LoadParams[] loadParamsArray) {
            LoadParams params = loadParamsArray[0];


            long beginTime = System.currentTimeMillis();
            // Requests a location update; the cloud choice below still reads the latest location
            // already known.
            AppContext.getInstance().getSyncManager().requestSingleLowPowerUpdate();
            // pick the cloud service from the located city when none is set yet
            if (AppContext.getInstance().getPrefs().getCachedCloudService() == null) {
                Location currentLocation = AppContext.getInstance().getSyncManager().getLatestLocation();
                if (currentLocation != null) {
                    City currentCity = GeoUtils.locateCity(currentLocation, CityDao.listCities());
                    if (currentCity != null) {
                        // Scope 1 selects the first service name and any other scope the second;
                        // with no location or no located city the choice stays unset for a later
                        // load.
                        if (currentCity.getScope() == 1) {
                            Logger.debug("MainCitySiteListFragment.ListLoaderTask", "set cloud service to aliyun based on located city");
                            SiteApi.useCloudService("ALIYUN", true);
                        } else {
                            Logger.debug("MainCitySiteListFragment.ListLoaderTask", "set cloud service to aws based on located city");
                            SiteApi.useCloudService("AWS", true);
                        }
                    }
                }
            }

            LoadResult result = new LoadResult();
            result.params = params;

            // Status 2 means no network; onPostExecute handles any non-zero status by showing
            // again the sites already in the adapter.
            if (!NetworkUtils.isNetworkAvailable()) {
                result.status = 2;
                return result;
            }
            // Global meta and the city list are fetched only on forced refreshes when meta is not
            // loaded yet; not-modified and API errors are logged, and the load continues with
            // cities left null.
            if (params.forceRefresh) {
                if (!SiteApi.isMetaV2Loaded()) {
                    try {
                        SiteApi.loadMetaV2();
                        ArrayList<City> citiesNew = loadCities();
                        result.cities = citiesNew;
                    } catch (ApiErrors.NotModifiedException e) {
                        Logger.debug("MainCitySiteListFragment.ListLoaderTask", "METAV2 is already update to date");
                    } catch (ApiErrors.ApiException e) {
                        Logger.error("MainCitySiteListFragment.ListLoaderTask", "exception in loading metaV2", e);
                    }
                }
            }

            if (params.city != null) {
                // A positive stored update time means the city's meta is already present and no
                // request is made; otherwise loadCityMeta runs, and an API failure ends the load
                // with status 3.
                long cityUpdateTime = SiteApi.getCityUpdateTime(params.city.getId());
                if (cityUpdateTime > 0) {
                    result.metaUpdated = false;
                } else {
                    try {
                        SiteApi.loadCityMeta(params.city);
                        result.metaUpdated = true;
                    } catch (ApiErrors.NotModifiedException e) {
                        Logger.debug("MainCitySiteListFragment.ListLoaderTask", "cityMETA is already update to date");
                        result.metaUpdated = false;
                    } catch (ApiErrors.ApiException e) {
                        result.status = 3;
                        Logger.error("MainCitySiteListFragment.ListLoaderTask", "exception in loading city meta", e);
                        return result;
                    }
                }
            } else {
                result.metaUpdated = false;
            }
            result.status = 0;
            // Pads quick runs to 200 ms: a 50 ms run sleeps 150 ms, and runs of 200 ms or more
            // return at once.
            long duration = System.currentTimeMillis() - beginTime;
            if (duration < 200) {
                try {
                    Thread.sleep(200 - duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        /**
         * Drops the result when the fragment is gone or the shown city differs from the one
         * loaded; the check is skipped if either city is null. A non-zero status shows the
         * existing sites again, so a loading row becomes no-result. On success a new city list
         * means the city is resolved again; a different city goes through switchCity, and the same
         * city reloads sites or shows them again, then loads weather.
         */
        @Override
        protected void onPostExecute(LoadResult result) {
            CitySiteListFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.currentCity != null) {
                if (result.params.city != null) {
                    if (activity.currentCity.getId() != result.params.city.getId()) {
                        return;
                    }
                }
            }
            // Stops the spinner before any branch, failures included.
            activity.swipeRefreshLayout.setRefreshing(false);

            if (result.status != 0) {
                ArrayList<Site> sites = activity.siteAdapter.getSites();
                if (sites == null) {
                    sites = new ArrayList<>();
                }
                activity.updateSiteList(sites, activity.currentCity, AppContext.getInstance().getSyncManager().getLatestLocation());
                return;
            }
            City city = null;
            if (result.cities != null) {
                activity.cities = result.cities;
                // resolveCity(null) uses the stored-name fallback and may pick a different city
                // than the one shown, which then goes through switchCity.
                city = activity.resolveCity(null);
            } else {
                city = activity.currentCity;
            }
            if (city == null) {
                Toast.makeText(activity.getActivity(), R.string.activity_main_loading_meta_failed, Toast.LENGTH_SHORT).show();
            } else if ((activity.currentCity == null) || (city.getId() != activity.currentCity.getId())) {
                activity.switchCity(city, 0);
            } else {
                if (result.metaUpdated) {
                    // reload false: an empty DAO result now shows the no-result row instead of the
                    // loading row.
                    activity.reloadSites(activity.currentCity, AppContext.getInstance().getSyncManager().getLatestLocation(), false);
                } else {
                    ArrayList<Site> sites = activity.siteAdapter.getSites();
                    if (sites == null) {
                        sites = new ArrayList<>();
                    }
                    activity.updateSiteList(sites, activity.currentCity, AppContext.getInstance().getSyncManager().getLatestLocation());
                }
                activity.loadCityWeather(city.getId());
            }
        }

        /**
         * status is 0 on success, 2 without network and 3 after a city meta error, as set in
         * doInBackground; cities is non-null only after a forced refresh reloaded global meta.
         */
        class LoadResult {
            LoadResult() {
                this.metaUpdated = false;
            }

            LoadParams params;
            int status;
            ArrayList<City> cities;
            boolean metaUpdated;
        }

        /**
         * Datatype wrapper for loading params
         */
        static class LoadParams {
            /**
             * startLoading always overwrites both fields, so this default applies only to
             * instances created elsewhere.
             */
            LoadParams() {
                this.forceRefresh = true;
            }

            City city;
            boolean forceRefresh;
        }

        /**
         * Loads the city list
         */
        ArrayList<City> loadCities() {
            // Same choice as the fragment's loadCityList, made here on the background thread.
            ArrayList<City> cities = null;
            if (AppContext.getInstance().isFlagSet(7)) {
                cities = CityDao.listPurchasedCities();
            } else {
                cities = CityDao.listCities();
            }
            return cities;
        }
    }
}
