/*
 * Shows the sites of one chosen city as a scrolling list, topped by a city info row and a
 * collapsing header, with download banners, commercial entries mixed in, weather and a nearby-city
 * prompt. onCreate prepares purchase checking and the location permission launcher; onCreateView
 * builds the views, registers for download broadcasts, resolves the starting city and calls
 * selectCity. selectCity either renders the sites already stored through loadCitySites and
 * updateSites, or starts ListLoaderTask, whose result returns through onLoaded into those same
 * methods. updateSites feeds SiteListAdapter, which rebuilds a flat list of typed rows;
 * currentCity, cityList, sitesById and the holder fields are shared by these paths.
 */
package com.teltania.android.app_core.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import databinding.MainCitySiteListBinding;

import analytics.Analytics;

import broadcast.LocalBroadcasts;

import com.teltania.android.app_core.AppCore;
import com.teltania.android.app_core.AppPrefs;
import com.teltania.android.app_core.Billing.PurchaseResult;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.SceneListContract;
import com.teltania.android.app_core.imageloader.UrlImageSource;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.CitySearchActivity;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.weather.WeatherInfo;
import com.teltania.android.app_core.weather.WeatherManager;

import commercial.CommercialItem;
import commercial.CommercialLink;
import commercial.CommercialRepository;

import contract.RequestPermissionContract;

import data.SiteListProvider;
import data.SiteRepository;

import download.SiteDownloadQueue;

import geo.LocationStore;

import meta.CityMetaStore;

import navigation.PostNavigator;

import payment.PaymentErrors;

import purchase.PurchaseHelper;

import scene.SceneResult;

import ui.ThrottledClickListener;

import util.LocationUtils;
import util.Logger;
import util.NetworkUtils;
import util.SceneAudioFiles;
import util.SiteLinkOpener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import viewholder.CityBannerHolder;
import viewholder.CityDownloadHolder;
import viewholder.CityHeaderHolder;
import viewholder.CityInfoHolder;
import viewholder.CommercialHolder;
import viewholder.LoadingHolder;
import viewholder.PostItemView;
import viewholder.SiteItemHolder;

/**
 * Implements WeatherManager.Listener so loadWeather can pass the fragment itself and receive the
 * answer in onWeatherUpdated.
 */
public class MainCitySiteListFragment extends Fragment implements WeatherManager.Listener {
    private static final String TAG = "MainCitySiteListFragment";

    /**
     * Row types returned by getItemViewType; each must stay below SITE_LIST_ITEM_TYPE_MAX, because
     * getViewTypeCount returns that value and ListView recycles views per type.
     */
    private static final int SITE_LIST_ITEM_TYPE_SITE = 0;
    private static final int SITE_LIST_ITEM_TYPE_LAST = 2;
    private static final int SITE_LIST_ITEM_TYPE_POST = 3;
    private static final int SITE_LIST_ITEM_TYPE_NO_RESULT = 4;
    private static final int SITE_LIST_ITEM_TYPE_LOADING = 5;
    private static final int SITE_LIST_ITEM_TYPE_COMMERCIAL = 6;
    private static final int SITE_LIST_ITEM_TYPE_CITY_INFO = 7;
    private static final int SITE_LIST_ITEM_TYPE_CITY_SUMMARY = 8;
    private static final int SITE_LIST_ITEM_TYPE_CITY_DOWNLOAD = 9;
    private static final int SITE_LIST_ITEM_TYPE_DIVIDER = 10;
    private static final int SITE_LIST_ITEM_TYPE_MAX = 11;

    /**
     * Set in onCreateView; the location banner handlers read it, so they only work once the view
     * exists.
     */
    MainCitySiteListBinding binding;

    /**
     * Cities matched by name in resolveCity and selectCityByName and searched for the nearest city
     * in onResume; filled in the constructor and replaced in onLoaded when a load returns a city
     * list.
     */
    private ArrayList cityList;

    /**
     * City now displayed; incoming weather and load results are compared against it so that
     * answers for an earlier city are dropped.
     */
    private City currentCity;

    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;

    private PurchaseHelper purchaseHelper;
    /**
     * Registered in onCreate; requestLocation launches it when coarse location is not yet granted.
     */
    private ActivityResultLauncher<String> locationLauncher;

    /**
     * Site id to Site, refilled by the adapter's setSites, so download broadcasts can find the
     * site object and its row holder by id alone.
     */
    private final Map sitesById;
    private final SiteListAdapter adapter;

    /**
     * Holders kept for direct updates outside getView: cityHeader is created in onCreateView,
     * while cityInfo and cityDownload are set when getView first creates those rows, so they stay
     * null until the list has been laid out.
     */
    private CityHeaderHolder cityHeader = null;
    private CityInfoHolder cityInfo = null;
    private CityDownloadHolder cityDownload = null;

    /**
     * Built on first use in showDownloadDialog and reused afterwards.
     */
    private AlertDialog downloadDialog = null;
    private final DownloadStatusReceiver downloadStatusReceiver = new DownloadStatusReceiver();
    /**
     * Registered during construction, since registerForActivityResult has to be called before the
     * fragment is created; openSite launches it and the result is only logged.
     */
    private final ActivityResultLauncher<SceneListContract.Input> sceneListLauncher =
            registerForActivityResult(new SceneListContract(), MainCitySiteListFragment::onSceneResult);

    /**
     * Prepares what does not depend on a view, so cityList, sitesById and the adapter exist before
     * onCreateView uses them.
     */
    public MainCitySiteListFragment() {
        Logger.info(TAG, "new instance");
        cityList = getCityListSource();
        sitesById = new HashMap();
        adapter = new SiteListAdapter();
    }

    /**
     * With coarse location already granted, asks LocationStore for a fresh fix right away;
     * otherwise launches the permission request, whose answer arrives in
     * onLocationPermissionResult. Does nothing once the fragment is detached.
     */
    private void requestLocation() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Logger.info(TAG, "Manifest.permission.ACCESS_COARSE_LOCATION granted");
            Logger.info(TAG, "request location update");
            LocationStore.getInstance().requestUpdate(activity, null);
        } else {
            Logger.info(TAG, "request location permission");
            locationLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Offers a switch to the nearest city, only for a logged-in user and only when the nearest
     * city differs both from the city id stored in the session and from the displayed city. The
     * stored id is changed before the dialog appears, so whether the user confirms or cancels, the
     * next onResume finds the stored id equal to the nearest city and does not ask again; only
     * confirming calls selectCity.
     */
    private void maybeSwitchCity(City nearestCity, City currentCity) {
        if (currentCity != null && nearestCity != null) {
            if (AppCore.getInstance().isLoggedIn() == false) {
                return;
            }
            int cityId = AppCore.getInstance().getUserSession().getCurrentCityId();
            if (cityId != nearestCity.getId() && currentCity.getId() != nearestCity.getId()) {
                /* update user's city selection to use nearest city */
                AppCore.getInstance().getUserSession().setCurrentCityId(nearestCity.getId());
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    String message =
                            this.getResources().getString(R.string.dialog_current_city_switch_notification);
                    // The #CITY# placeholder in the string resource is replaced by the nearest
                    // city's name.
                    message = message.replace("#CITY#", nearestCity.getName());
                    new AlertDialog.Builder(activity).
                            setMessage(message).
                            setTitle(R.string.dialog_current_city_switch_title).
                            setPositiveButton(R.string.dialog_current_city_switch_confirm,
                                    (DialogInterface di, int ii) -> {
                                        // user confirms city change
                                        this.selectCity(nearestCity, 0);
                                        di.dismiss();
                                    }).
                            setNegativeButton(R.string.dialog_current_city_switch_cancel,
                                    (dialog, which) -> dialog.dismiss()).
                            create().
                            show();
                }
            }
        }
    }

    /**
     * Static, so the launcher callback holds only the activity passed in. A grant asks for a
     * location fix; a denial stores the current time, which onCreateView uses to keep the location
     * banner hidden for 7 days.
     */
    private static void onLocationPermissionResult(AppCompatActivity activity, Boolean result) {
        if (result) {
            Logger.info(TAG, "ActivityResultLauncher: permission granted");
            LocationStore.getInstance().requestUpdate(activity, null);
        } else {
            Logger.info(TAG, "ActivityResultLauncher: permission denied");
            AppPrefs.getInstance().putLong(AppPrefs.Key.TS_LAST_COARSE_LOCATION_REQUEST_REJECTION,
                    System.currentTimeMillis());
        }
    }

    private static void onSceneResult(SceneResult result) {
        Logger.info(TAG, "mSceneListActivityLauncher, result:" + result);
    }

    /**
     * Hides the banner and starts requestLocation; the null return only satisfies the
     * SceneResult-returning function type handed to ThrottledClickListener.
     */
    private SceneResult onBannerAllowClicked(View v) {
        binding.layoutLocationRequest.setVisibility(View.GONE);
        requestLocation();
        return null;
    }

    /**
     * Dismissing stores the time in the same preference as a permission denial, so the banner
     * stays hidden for the next 7 days under the check in onCreateView.
     */
    private SceneResult onBannerDismissClicked(View v) {
        binding.layoutLocationRequest.setVisibility(View.GONE);
        AppPrefs.getInstance().
                putLong(AppPrefs.Key.TS_LAST_COARSE_LOCATION_REQUEST_REJECTION,
                        System.currentTimeMillis());
        return null;
    }

    /**
     * Callback of purchaseHelper.checkPurchase from onDownloadClicked. On a successful result
     * while a city is displayed, the list is redrawn so the rows are bound again, and an error
     * attached to the result that is not yet handled is shown through PaymentErrors.
     */
    private SceneResult onCityPurchased(PurchaseResult purchaseResult) {
        if (currentCity != null && purchaseResult != null && purchaseResult.isSuccess()) {
            Logger.info(TAG, "city purchased:" + currentCity.getName());
            adapter.notifyDataSetChanged();
            if (purchaseResult.getError() != null && purchaseResult.getError().isHandled() == false) {
                PaymentErrors.show(getActivity(), purchaseResult.getError());
            }
        }
        return null;
    }

    /**
     * Lazily builds the confirmation dialog whose positive button runs downloadAllSites, then
     * shows it; a dialog already showing is dismissed first so show starts from a closed dialog.
     */
    private void showDownloadDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (downloadDialog == null) {
            downloadDialog = new AlertDialog.Builder(activity).
                    setTitle("景点离线包下载").
                    setMessage("是否需要一键下载该城市的所有景点离线包（建议在WIFI下操作）").
                    setCancelable(true).
                    setPositiveButton("下载",
                            (dialog, which) -> downloadAllSites()).
                    setNegativeButton("取消",
                            (dialog, which) -> dialog.cancel()).
                    create();
        }

        if (downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        downloadDialog.show();
    }

    /**
     * Called on every scroll event. While the city info row is the first child, the compact
     * header's width follows how much of that row is still visible; once it has scrolled out, the
     * header is pinned at its minimum width. Example: row height 200 and top -50 give ratio
     * (200-50)/200 = 0.75; with minimum width 100 and list width 500, w = 100 + 400*0.75 = 400,
     * then clamped to 100..500.
     */
    void updateHeaderForScroll(int firstVisibleItem) {
        // cityInfo stays null until getView has created the info row.
        if (cityInfo == null) {
            return;
        }
        if (listView != null && listView.getChildCount() > 0) {
            // Child 0 is compared with the info row's own view, so a first row that is not the
            // info row falls to the collapsed branch.
            if (firstVisibleItem == 0 &&
                    listView.getChildAt(firstVisibleItem) == cityInfo.getView()) {
                // stretch the collapsed header while the city info scrolls away
                int headerHeight = cityInfo.getView().getHeight();
                int headerTop = cityInfo.getView().getTop();
                float ratio = Math.abs(1.0f * (headerHeight + headerTop) / headerHeight);
                int w =
                        Math.round(cityHeader.getMinWidth() + (listView.getWidth() - cityHeader.getMinWidth()) * ratio);
                if (w < cityHeader.getMinWidth()) w = Math.round(cityHeader.getMinWidth());
                else if (w > listView.getWidth()) w = listView.getWidth();

                // Only after the info row has moved more than 10 pixels up does the compact header
                // appear and the info row hide its title; within that margin the info row keeps
                // the title.
                if (headerTop < -10) {
                    cityInfo.setTitleVisible(false);
                    cityHeader.getView().setVisibility(View.VISIBLE);
                } else {
                    cityInfo.setTitleVisible(true);
                    cityHeader.getView().setVisibility(View.GONE);
                }
                {
                    ViewGroup.LayoutParams lp = cityHeader.getView().getLayoutParams();
                    lp.width = w;
                    cityHeader.getView().setLayoutParams(lp);
                }
            } else { /* scrolled past the city info */
                cityInfo.setTitleVisible(false);
                cityHeader.getView().setVisibility(View.VISIBLE);
                {
                    ViewGroup.LayoutParams lp = cityHeader.getView().getLayoutParams();
                    lp.width = Math.round(cityHeader.getMinWidth());
                    cityHeader.getView().setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Makes city the displayed one; on a change it is persisted through AppCore and a click_city
     * event is logged. cityHeader, swipeRefresh and listView must exist, so this only runs after
     * onCreateView has built them. A siteIdNeedsToSee above 0 scrolls to that site's row, or to
     * the top when the site is not in the list; otherwise a changed city scrolls back to the top.
     */
    public void selectCity(City city, int siteIdNeedsToSee) {
        if (city == null) {
            // city is not available now
            return;
        }

        boolean isCityChanged = false;
        if (!city.equals(currentCity)) {
            isCityChanged = true;
            AppCore.getInstance().saveCityId(city.getId());
            AppCore.getInstance().saveCity(city.getId(), city.getName());
            UserEvent userEvent = new UserEvent();
            userEvent.setAction("click_city");
            userEvent.setLabel(city.getName());
            Analytics.getInstance().track(userEvent);
        }

        cityHeader.setData(city.getName()); /* set city name */
        currentCity = city;
        // load sites inside the city from local storage, if not available
        // start async loading if needed
        {
            // Stored sites are used when there are some and the city is not outdated, or when
            // offline, since the task would return ERROR_UNAVAILABLE anyway. Example: 12 stored
            // sites, outdated and online, go to ListLoaderTask; the same while offline stay local.
            // With nothing stored, passing true makes the adapter show the loading row until the
            // task returns.
            int siteCount = loadCitySites(city, LocationStore.getInstance().getLastLocation(), true);
            if (siteCount > 0 && (!city.isOutdated() || !NetworkUtils.isOnline())) {
                loadWeather(city.getId());
                swipeRefresh.setRefreshing(false);
                currentCity.setSiteCount(siteCount);
                if (cityInfo != null) {
                    cityInfo.setSiteCount(siteCount);
                }
            } else {
                if (!swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(true);
                }
                ListLoaderTask.start(this, currentCity);
            }
        }

        // check if need to expose site
        if (siteIdNeedsToSee > 0) {
            // The position is looked up after loadCitySites has rebuilt the items; the scroll is
            // posted so it runs after the list has handled the data change.
            int position = adapter.findPosition(siteIdNeedsToSee);
            listView.post(new Runnable() {
                public void run() {
                    listView.smoothScrollToPosition(position < 0 ? 0 : position);
                }
            });
        } else if (isCityChanged) {
            // scroll to top again because of selecting a new city
            listView.post(new Runnable() {
                public void run() {
                    listView.setSelection(0);
                }
            });
        }
    }

    /**
     * Exact name match against cityList; an unknown name selects nothing.
     */
    public void selectCityByName(String cityName, int siteIdNeedsToSee) {
        for (Object o : cityList) {
            City c = (City) o;
            if (c.getName().equals(cityName)) {
                selectCity(c, siteIdNeedsToSee);
                break;
            }
        }
    }

    /**
     * Queues every site with download status 0 without a per-site toast, then shows one toast for
     * the outcome: something queued; nothing queued but some site at status 2, the value
     * queueSiteDownload and the start broadcast set; or nothing left, in which case the city's
     * needDownload flag is cleared and the download banner is bound again. A missing or empty site
     * list falls to the last case.
     */
    void downloadAllSites() {
        ArrayList sites = adapter.getSites();
        boolean startedDownload = false;
        boolean allRunning = false;

        if (sites == null || sites.size() <= 0) {
            allRunning = false;
        } else {
            for(Object site : sites) {
                if (((Site) site).getDownloadStatus() == 0) {
                    queueSiteDownload((Site) site, false);
                    startedDownload = true;
                } else if (((Site) site).getDownloadStatus() == 2) {
                    allRunning = true;
                }
            }
        }

        if (startedDownload) {
            Toast.makeText(getContext(), "该城市景点已经加入下载列表，下载过程中请勿关闭app",
                    Toast.LENGTH_LONG).show();
        } else if (allRunning) {
            Toast.makeText(getContext(), "正在下载中， 请稍后， 下载过程中请勿关闭app",
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(),"该城市所有景点都已经下载",
                    Toast.LENGTH_LONG).show();
            /* nothing is left to download: clear the city's flag and refresh the banner */
            if (cityDownload != null && currentCity != null) {
                currentCity.setNeedDownload(false);
                cityDownload.bind(currentCity);
            }
        }
    }

    /**
     * Marks the site with status 2 and progress 0 and tells its visible row before the id goes to
     * SiteDownloadQueue, so the row shows the queued state at once. The toast is only for a
     * single-site request; downloadAllSites passes false and shows its own.
     */
    void queueSiteDownload(Site site, boolean isShowToast) {
        site.setDownloadStatus(2);
        site.setDownloadProgress(0);
        if (site.getViewHolder() != null && site.getViewHolder() instanceof SiteItemHolder) {
            ((SiteItemHolder)site.getViewHolder()).onDownloadQueued();
        }
        SiteDownloadQueue.getInstance().add(site.getId());
        if (isShowToast) {
            Toast.makeText(getContext(), "该城市景点已经加入下载列表，下载过程中请勿关闭app",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the city by name from cityList: the chosen city's name, or the last saved name when
     * none is passed. No match falls back to the first city in the list; whichever is returned is
     * saved through AppCore. Returns null only when cityList is null or empty.
     */
    City resolveCity(City chosenCity) {
        if (cityList != null && cityList.size() > 0) {
            String cityToLoad =
                    chosenCity != null ? chosenCity.getName() : AppCore.getInstance().getLastCityName();
            for (Object city : cityList) {
                City c = (City) city;
                if (c.getName().equals(cityToLoad)) {
                    AppCore.getInstance().saveCity(c.getId(), c.getName());
                    return c;
                }
            }
            City firstCity = (City) cityList.get(0);
            AppCore.getInstance().saveCity(firstCity.getId(), firstCity.getName());
            return firstCity;
        }
        return null;
    }

    /**
     * Logs the hide with city name and position as detail, tells the repository to hide the item,
     * then fetches the current city's commercials again and rebuilds the rows; with no current
     * city or no repository the commercial rows are emptied.
     */
    void hideCommercial(CommercialItem commercial) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAction("commercial_hide");
        userEvent.setLabel(commercial.getId());
        userEvent.setSource("siteList");
        userEvent.setDetail(  commercial.getCity().getName() + ':' +  commercial.getPosition() );
        Analytics.getInstance().track(userEvent);

        AppCore.getInstance().getCommercialRepository().hide(commercial.getId());

        ArrayList commercials = null;
        if (currentCity != null) {
            CommercialRepository repository =
                    AppCore.getInstance().getCommercialRepository();
            if (repository != null) {
                commercials = repository.getCommercials(currentCity);
            }
        }
        this.adapter.setCommercials(commercials);
        this.adapter.rebuildItems();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * True when the location lies under 100 km from the city's coordinates, as distanceBetween
     * writes meters into result[0]; a null location or city gives false. Example: 99,999 m is
     * near, 100,000 m is not.
     */
    boolean isNearCity(City c, Location location) {
        if (location != null && c != null) {
            float[] result = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), c.getLatitude(), c.getLongitude(), result);
            if (result[0] < 100000.0f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the info row to exist; answers for any city other than the displayed one are
     * ignored, so a slow answer for a previous city cannot replace the weather shown.
     */
    @Override
    public void onWeatherUpdated(int cityId, WeatherInfo weatherInfo) {
        if (cityInfo != null && currentCity != null) {
            if (currentCity.getId() == cityId) {
                cityInfo.setWeather(weatherInfo);
            }
        }
    }

    /**
     * Swipe-to-refresh always starts a remote load for the current city; onLoaded stops the
     * spinner.
     */
    private void onRefresh() {
        ListLoaderTask.start(this, currentCity);
    }
    @Override
    public void onWeatherRequestStarted(int cityId) {}

    @Override
    public void onWeatherRequestFailed(int cityId) {}

    private void onSearchClicked() {
        openCitySearch(false);
    }

    void openSite(Site site) {
        sceneListLauncher.launch(new SceneListContract.Input(site.getCityId(), site.getId()));
    }

    /**
     * Handles request code 1, the one openCitySearch uses. A picked site selects its city by name
     * and scrolls to the site; a picked city is selected by name with no site to scroll to.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(TAG, "onActivityResult");
        switch (requestCode) {
            case 1: {
                if (resultCode == CitySearchActivity.RESULT_SITE) {
                    final Site site = data.getParcelableExtra(CitySearchActivity.EXTRA_SITE);
                    selectCityByName(site.getCityName(), site.getId());
                } else if (resultCode == CitySearchActivity.RESULT_CITY) {
                    final City city = data.getParcelableExtra(CitySearchActivity.EXTRA_CITY);
                    if (city != null) {
                        selectCityByName(city.getName(), 0);
                    }
                }
            }
            break;
        }
    }

    /**
     * LOAD_PREVIOUS_SEARCH is the inverse of openScene; the result returns to onActivityResult
     * under request code 1.
     */
    void openCitySearch(boolean openScene) {
        Intent i = new Intent(getActivity(), CitySearchActivity.class);
        if (openScene) {
            i.putExtra("LOAD_PREVIOUS_SEARCH", false);
        } else {
            i.putExtra("LOAD_PREVIOUS_SEARCH", true);
        }
        startActivityForResult(i, 1);
    }

    /**
     * Sets each site's distance from the current location only when that location is within 100 km
     * of the city, otherwise gives every site -1; the same check chooses sorting by distance or by
     * rank. It then fetches the city's commercials and hands city, sort mode, sites and
     * commercials to the adapter; rebuildItems has to follow all four setters and precede
     * notifyDataSetChanged. A null sites list makes the adapter show its loading rows.
     */
    void updateSites(ArrayList sites, City city, Location currentLocation) {
        boolean byDistance = isNearCity(city, currentLocation);
        if (sites != null) {
            if (byDistance && currentLocation != null) {
                for (Object s : sites) {
                    Site site = (Site) s;
                    float[] result = new float[1];
                    Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                            site.getLatitude(), site.getLongitude(),
                            result);
                    site.setDistance(result[0]);
                }
            } else {
                for (Object s : sites) {
                    Site site = (Site) s;
                    site.setDistance(-1.0f);
                }
            }
        }
        ArrayList commercials = null;
        if (city != null) {
            CommercialRepository repository = AppCore.getInstance().getCommercialRepository();
            if (repository != null) {
                commercials = repository.getCommercials(city);
            }
        }
        this.adapter.setCity(city);
        this.adapter.setSortByDistance(byDistance);
        this.adapter.setSites(sites);
        this.adapter.setCommercials(commercials);
        this.adapter.rebuildItems();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Starts the purchase check for the current city's product; the answer returns through
     * onCityPurchased.
     */
    void onDownloadClicked() {
        if (currentCity != null) {
            purchaseHelper.checkPurchase(currentCity.getName(),currentCity.getProductId(), this::onCityPurchased);
        }
    }

    /**
     * Requests weather only when nothing is cached or the cached info is stale, passing the cached
     * description along; the answer comes back through this fragment's listener methods.
     */
    void loadWeather(int cityId) {
        WeatherInfo weatherInfo = WeatherInfo.get(currentCity.getId());
        if (weatherInfo == null || weatherInfo.isStale()) {
            WeatherManager.fetchWeather(cityId, weatherInfo == null ? "" : weatherInfo.description, this);
        }
    }

    /**
     * Called from the constructor; when AppCore.isEnabled(7) is true the premium list is used
     * instead of the default one.
     */
    ArrayList getCityListSource() {
        if (AppCore.getInstance().isEnabled(7)) {
            return SiteListProvider.getPremium();
        }
        return SiteListProvider.getDefault();
    }

    /**
     * Reads the city's sites from SiteRepository, none for a null city, and renders them. With
     * emptySiteOnFailure true and nothing stored, null goes to updateSites so the adapter shows
     * the loading rows; with false the empty list is rendered, which shows the no-result row.
     * Returns the stored count, which selectCity uses to decide whether a remote load is needed.
     */
    int loadCitySites(City city, Location location, boolean emptySiteOnFailure) {
        ArrayList csites;
        if (city != null) {
            csites = SiteRepository.getSites(city.getId());
        } else {
            csites = new ArrayList();
        }
        if (emptySiteOnFailure && csites.size() <= 0) {
            updateSites(null, city, location);
        } else {
            updateSites(csites, city, location);
        }
        return csites.size();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info(TAG, "onCreateView");
        // Order matters: the adapter, the scroll listener and cityHeader are all set up before
        // resolveCity and selectCity run, because selectCity uses cityHeader, swipeRefresh and
        // listView.
        binding = MainCitySiteListBinding.inflate(inflater);
        View root = binding.getRoot();

        // The same two action strings are checked in DownloadStatusReceiver.onReceive, so both
        // places must stay identical.
        IntentFilter filter=new IntentFilter();
        filter.addAction("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START");
        filter.addAction("ACITON_REPORT_SITE_PACKAGE_DELETED");
        LocalBroadcasts.getInstance(AppCore.getInstance().getContext()).register(downloadStatusReceiver, filter);
        Bundle bundle = getArguments();
        City intentCurrentCity = null;
        if (bundle != null) {
            intentCurrentCity = bundle.getParcelable("CITY");
        }

        if (AppCore.getInstance().needsRefresh()) {
            AppCore.getInstance().setNeedsRefresh(false);
        }
        // Cleared so a holder from a previous view is not used; getView assigns the new one when
        // it creates the info row.
        cityInfo = null;

        binding.buttonLocationDismiss.setOnClickListener(new ThrottledClickListener(500, this::onBannerDismissClicked));
        binding.buttonLocationAllow.setOnClickListener(new ThrottledClickListener(500, this::onBannerAllowClicked));

        // The banner appears only while coarse location is not granted and at least 7 days
        // (604,800,000 ms) have passed since the last denial or dismissal; with no stored time the
        // default 0 makes the gap large enough, so it shows.
        if (ContextCompat.checkSelfPermission(container.getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && System.currentTimeMillis() - AppPrefs.getInstance().getLong(
                AppPrefs.Key.TS_LAST_COARSE_LOCATION_REQUEST_REJECTION, 0) >= 604800_000L /* 7 days*/) {
            binding.layoutLocationRequest.setVisibility(View.VISIBLE);
        } else {
            binding.layoutLocationRequest.setVisibility(View.GONE);
        }

        swipeRefresh = root.findViewById(R.id.swiperefresh);
        listView = root.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        // Every scroll event, whatever the scroll state, resizes the compact header through
        // updateHeaderForScroll.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateHeaderForScroll(firstVisibleItem);
            }
        });

        swipeRefresh.setOnRefreshListener(this::onRefresh);

        // The compact header lives in layoutHeader outside the list and starts collapsed;
        // updateHeaderForScroll later toggles its visibility and width.
        cityHeader = new CityHeaderHolder(getActivity());
        cityHeader.setExpanded(false);
        cityHeader.setOnSearchClickListener(this::onSearchClicked);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View v;
        v = cityHeader.getView();
        v.setLayoutParams(lp);
        binding.layoutHeader.addView(v);

        City city = resolveCity(intentCurrentCity);
        selectCity(city, 0);
        return root;
    }

    /**
     * Releases the helper created in onCreate.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        purchaseHelper.release();
        super.onDestroy();
    }

    /**
     * Unregisters the receiver registered in onCreateView, so broadcasts stop reaching a fragment
     * whose views are gone.
     */
    @Override
    public void onDestroyView() {
        Logger.info(TAG, "onDestroyView");
        super.onDestroyView();
        final FragmentActivity activity = getActivity();
        if (downloadStatusReceiver != null && activity != null) {
            LocalBroadcasts.getInstance(activity).unregister(downloadStatusReceiver);
        }
    }

    @Override
    public void onDetach() {
        Logger.info(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Logger.info(TAG, "onPause");
        super.onPause();
    }

    /**
     * The permission launcher is registered here, before the fragment starts, as
     * registerForActivityResult requires; both it and purchaseHelper are created only when an
     * activity is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Logger.info(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            purchaseHelper = new PurchaseHelper(activity, this);
            purchaseHelper.start();
            locationLauncher = registerForActivityResult(new RequestPermissionContract(),
                    (Boolean b) -> onLocationPermissionResult(activity, b));
        }
    }

    /**
     * Each return to the foreground looks for the city nearest the last known location and may
     * offer a switch, then redraws the list so every row is bound again.
     */
    @Override
    public void onResume() {
        Logger.info(TAG, "onResume");
        super.onResume();
        City nearestCity = LocationUtils.findNearestCity(LocationStore.getInstance().getLastLocation(), this.cityList);
        maybeSwitchCity(nearestCity, this.currentCity);
        adapter.notifyDataSetChanged();
    }

    /**
     * Only CommercialLink items with a non-empty link react to a click, and each click is logged
     * first. External links go to whatever app handles ACTION_VIEW for the URI, links with an
     * attachment open in-app with an optional cached file, and the rest open in-app by title and
     * link.
     */
    void onCommercialClicked(CommercialItem commercial) {
        if (commercial == null) {
            return;
        }

        if (commercial instanceof CommercialLink) {
            CommercialLink commercialLink = (CommercialLink) commercial;
            if (TextUtils.isEmpty(commercialLink.getLink())) {
                return;
            }
            UserEvent userEvent = new UserEvent();
            userEvent.setAction("commercial_click");
            userEvent.setLabel(commercialLink.getId());
            userEvent.setSource("siteList");
            userEvent.setDetail(  commercialLink.getCity().getName() + ':' +  commercialLink.getPosition() );
            Analytics.getInstance().track(userEvent);

            if (commercialLink.isExternal()) {
                Uri uri = Uri.parse(commercialLink.getLink());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else if (commercialLink.hasAttachment()) {
                // Only an attachment already in the local image cache is passed as a file; nothing
                // is fetched here. If the URL is malformed, or no regular file is cached, the link
                // opens without a local file path and with the attachment URL.
                String url = commercialLink.getAttachmentUrl();
                String file = "";

                URL remote = null;
                try {
                    remote = new URL(url);

                    File f = new UrlImageSource(remote).getFile();
                    if (f != null && f.exists() && f.isFile()) {
                        file = f.getAbsolutePath();
                    }
                } catch (MalformedURLException exception) {
                    /* malformed URL: open without a local file */
                }
                SiteLinkOpener.openWithFile(getActivity(), commercialLink.getTitle(), commercialLink.getLink(),
                        commercialLink.getSubtitle(), commercialLink.getSummary(), commercialLink.getImageUrl(),
                        file, url);
            } else {
                SiteLinkOpener.open(
                        getActivity(), commercialLink.getTitle(), commercialLink.getLink());
            }
        }
    }

    /**
     * Registered in onCreateView. A start report sets the site to status 2 with progress 0 and
     * updates only its own row; a deletion report sets the status back to 0 and redraws the whole
     * list. Ids missing from sitesById, such as sites of another city, are ignored.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START".equals(action)) {
                int siteId = intent.getIntExtra("SITE_ID", 0);
                Logger.info(TAG, "ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START, siteId:" + siteId);
                Site site = (Site) sitesById.get(siteId);
                if (site != null) {
                    site.setDownloadStatus(2);
                    site.setDownloadProgress(0);
                    if (site.getViewHolder() != null && site.getViewHolder() instanceof SiteItemHolder) {
                        ((SiteItemHolder)site.getViewHolder()).onDownloadStarted();
                    }
                }

            } else if ("ACITON_REPORT_SITE_PACKAGE_DELETED".equals(action)) {
                int siteId = intent.getIntExtra("SITE_ID", 0);
                Site site = (Site) sitesById.get(siteId);
                if (site != null) {
                    site.setDownloadStatus(0);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns city, sites and commercials into a flat list of ListItem rows in rebuildItems; getView
     * then creates or reuses a holder per row type. Callers set data through the setters, then
     * call rebuildItems and notifyDataSetChanged; items is swapped as a whole, so the list never
     * sees a half-built row list.
     */
    class SiteListAdapter extends BaseAdapter {
        ArrayList items = new ArrayList();
        ArrayList sites = null;

        ArrayList spareList = new ArrayList();
        boolean sortByDistance = false;
        City city = null;
        ArrayList commercials = new ArrayList();

        /**
         * data depends on type: a City for info, summary and download rows, a Site for site rows,
         * a CommercialItem for commercial rows, a Post for post rows, and null for loading, last,
         * no-result and divider rows.
         */
        class ListItem {
            int type;
            Object data;
        }

        /**
         * Ascending distance, with negative distances such as the -1 that updateSites sets placed
         * after all real ones. Example: 300, -1, 50 sorts to 50, 300, -1.
         */
        private static int compareByDistance(Site s1, Site s2) {
            if (s1.getDistance() == s2.getDistance()) {
                return 0;
            }

            if (s1.getDistance() < 0) {
                return 1;
            }

            if (s2.getDistance() < 0) {
                return -1;
            }

            if (s1.getDistance() > s2.getDistance()) {
                return 1;
            } else {
                return -1;
            }
        }

        /**
         * Higher rank first, with equal ranks ordered by ascending id so rebuilds keep the same
         * order. Example: (rank 5, id 9), (rank 5, id 3), (rank 7, id 1) sorts to id 1, id 3, id
         * 9.
         */
        private static int compareByRank(Site s1, Site s2) {
            if (s1.getRank() == s2.getRank()) {
                if (s1.getId() == s2.getId()) {
                    return 0;
                } else if (s1.getId() < s2.getId()) {
                    return -1;
                } else {
                    return 1;
                }
            } else {
                if (s1.getRank() < s2.getRank()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        }

        /**
         * Index in items of the site row with that id, or -1; only site rows are checked, but the
         * index counts the header, divider and commercial rows before it.
         */
        int findPosition(int siteId) {
            for (int i=0; i<items.size();i++) {
                ListItem li = (ListItem)items.get(i);
                if (li.type == SITE_LIST_ITEM_TYPE_SITE) {
                    Site s = (Site)li.data;
                    if (s.getId()==siteId) {
                        return i;
                    }
                }
            }
            return -1;
        }

        /**
         * With sites null, the rows are info, loading, last. Otherwise the sites are sorted in
         * place and laid out as info, a download banner, each site after a divider, commercials
         * inserted at their positions, a summary and last; an empty list gives info, no-result,
         * last. The city's needDownload flag is recomputed along the way.
         */
        void rebuildItems() {
            ArrayList final_items = new ArrayList();

            if (sites == null) {
                // header (city info to be loaded)
                ListItem li=new ListItem();
                li.type = SITE_LIST_ITEM_TYPE_CITY_INFO;
                li.data = city;
                final_items.add(li);

                // footer (loading)
                li=new ListItem();
                li.type = SITE_LIST_ITEM_TYPE_LOADING;
                final_items.add(li);

                // footer (last item)
                li=new ListItem();
                li.type = SITE_LIST_ITEM_TYPE_LAST;
                final_items.add(li);
            } else {
                if (sortByDistance) {
                    Collections.sort(sites, (s1, s2) -> compareByDistance((Site) s1, (Site) s2));
                } else {
                    Collections.sort(sites, (s1, s2) -> compareByRank((Site)s1, (Site)s2));
                }

                {
                    //header
                    ListItem li=new ListItem();
                    li.type = SITE_LIST_ITEM_TYPE_CITY_INFO;
                    li.data = city;
                    final_items.add(li);
                }

                {
                    // pos counts sites and commercials placed so far and wpos is the next
                    // commercial; commercials are taken in list order, so one listed after a
                    // higher position waits for it. Example: commercials at 0 and 2 with sites A,
                    // B, C give C0, A, C2, B, C, each after a divider.
                    int wpos = 0; // keep position;
                    boolean ready = false;
                    int pos = 0;
                    for (Object s : sites) {
                        Site site = (Site) s;
                        /* Add "city download" banner if necessary */
                        if (!ready) {
                            ListItem li = new ListItem();
                            li.type = SITE_LIST_ITEM_TYPE_CITY_DOWNLOAD;
                            li.data = city;
                            final_items.add(li);
                            ready = true;

                            /* always reset city's flag as needDownload */
                            city.setNeedDownload(false);
                        }

                        while (commercials.size() > wpos && ((CommercialItem)commercials.get(wpos)).getPosition() <= pos) {
                            {
                                ListItem li = new ListItem();
                                li.type = SITE_LIST_ITEM_TYPE_DIVIDER;
                                final_items.add(li);
                            }
                            {
                                ListItem li = new ListItem();
                                li.type = SITE_LIST_ITEM_TYPE_COMMERCIAL;
                                li.data = commercials.get(wpos);
                                final_items.add(li);
                            }
                            wpos++;
                            pos++;
                        }

                        {
                            ListItem li = new ListItem();
                            li.type = SITE_LIST_ITEM_TYPE_DIVIDER;
                            final_items.add(li);
                        }

                        {
                            ListItem si = new ListItem();
                            si.type = SITE_LIST_ITEM_TYPE_SITE;
                            si.data = site;
                            final_items.add(si);
                        }
                        pos++;

                        // After the loop the flag is true exactly when some site still has status
                        // 0.
                        if (site.getDownloadStatus() == 0) {
                            city.setNeedDownload(true);
                        }
                    }

                    // Commercials whose position lies past the last site are appended at the end,
                    // but only when there was at least one site.
                    while (ready && commercials.size() > wpos) {
                        {
                            ListItem li = new ListItem();
                            li.type = SITE_LIST_ITEM_TYPE_DIVIDER;
                            final_items.add(li);
                        }
                        {
                            ListItem li = new ListItem();
                            li.type = SITE_LIST_ITEM_TYPE_COMMERCIAL;
                            li.data = commercials.get(wpos);
                            final_items.add(li);
                        }
                        wpos++;
                    }

                    if (!ready) {
                        ListItem li = new ListItem();
                        li.type = SITE_LIST_ITEM_TYPE_NO_RESULT;
                        final_items.add(li);
                    } else {
                        {
                            ListItem li = new ListItem();
                            li.type = SITE_LIST_ITEM_TYPE_CITY_SUMMARY;
                            li.data = city;
                            final_items.add(li);
                        }
                    }
                }
                {
                    // footer (last item)
                    ListItem li=new ListItem();
                    li.type = SITE_LIST_ITEM_TYPE_LAST;
                    final_items.add(li);
                }
            }

            items = final_items;
        }

        /**
         * null becomes an empty list, so rebuildItems can read its size without a check.
         */
        void setCommercials(ArrayList commercials) {
            if (commercials == null) {
                this.commercials = new ArrayList<CommercialItem>();
            } else {
                this.commercials = commercials;
            }
        }

        /**
         * Also refills the fragment's sitesById, which the download receiver reads; a null list
         * leaves the previous map in place.
         */
        void setSites(ArrayList sites) {
            this.sites = sites;
            if (sites != null) {
                MainCitySiteListFragment.this.sitesById.clear();
                for (Object site : sites) {
                    Site s = (Site)site;
                    MainCitySiteListFragment.this.sitesById.put(s.getId(), site);

                    /* a downloaded site whose files are gone is reset to not downloaded */
                    if (s.getDownloadStatus() == 10 &&
                            !SceneAudioFiles.exists(AppCore.getInstance().getContext(), s)) {
                        s.setDownloadStatus(0);
                    }
                }
            }
        }

        /**
         * Bound to the no-result row's button; reloads the displayed city through selectCity.
         */
        private void onReloadClicked(View v) {
            selectCity(currentCity, 0);
        }

        /**
         * The clicked view's tag is the ListItem set in getView, whose data is the Post.
         */
        private void openPost(View v) {
            SiteListAdapter.ListItem li = (SiteListAdapter.ListItem) v.getTag();
            Post post = (Post)li.data;
            PostNavigator.open(getContext(), post, null,  false);
        }

        /**
         * Must cover every type getItemViewType can return, hence one past the largest type.
         */
        @Override
        public int getViewTypeCount()
        {
            return SITE_LIST_ITEM_TYPE_MAX;
        }

        /**
         * Takes the type from the row's ListItem, so it always matches the branch getView takes.
         */
        @Override
        public int getItemViewType(int position) {
            ListItem li = (ListItem)getItem(position);
            return li.type;
        }

        ArrayList getSites() {
            return sites;
        }

        /**
         * Creates a holder only when convertView is null, otherwise reuses the one stored under
         * R.id.tag_viewholder; reuse relies on getItemViewType, since ListView only passes back a
         * view made for the same type. Rows holding data are bound on every call, static rows are
         * inflated once, and an unknown type returns null.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            SiteListAdapter.ListItem li = (SiteListAdapter.ListItem) getItem(position);
            if (li.type == SITE_LIST_ITEM_TYPE_SITE) {
                if (convertView == null) {
                    SiteItemHolder siteItemHolder =
                            new SiteItemHolder(getContext());
                    siteItemHolder.setListener(new SiteItemHolder.Listener() {
                        @Override
                        public void onSiteClicked(Site site) {
                            openSite(site);
                        }
                        @Override
                        public void onDownloadClicked(Site site) {
                            queueSiteDownload(site, true);
                        }
                    });
                    View view = siteItemHolder.getView();
                    view.setTag(R.id.tag_viewholder, siteItemHolder);
                    convertView = view;
                }
                SiteItemHolder siteItemHolder =
                        ((SiteItemHolder) convertView.getTag(R.id.tag_viewholder));
                siteItemHolder.bind((Site) li.data);
            } else if (li.type == SITE_LIST_ITEM_TYPE_CITY_INFO) {
                if (convertView == null) {
                    CityInfoHolder holder = new CityInfoHolder(getActivity());
                    holder.setListener(new CityInfoHolder.Listener() {
                        @Override
                        public void onSearchClicked() {
                            openCitySearch(false /* openScene */);
                        }
                        @Override
                        public void onSiteSelected(int siteId) {
                        }
                    });
                    // The newest info holder becomes the fragment's cityInfo, used for scroll and
                    // weather updates.
                    cityInfo = holder;
                    View view = holder.getView();
                    view.setTag(R.id.tag_viewholder, holder);
                    convertView = view;
                }
                CityInfoHolder holder = ((CityInfoHolder) convertView.getTag(R.id.tag_viewholder));
                holder.bind((City) li.data);
            } else if (li.type == SITE_LIST_ITEM_TYPE_CITY_SUMMARY) {
                if (convertView == null) {
                    CityBannerHolder holder = new CityBannerHolder(getActivity());
                    View view = holder.getView();
                    view.setTag(R.id.tag_viewholder, holder);
                    convertView = view;
                }
                CityBannerHolder holder = ((CityBannerHolder) convertView.getTag(R.id.tag_viewholder));
                holder.bind((City) li.data);
            } else if (li.type == SITE_LIST_ITEM_TYPE_LOADING) {
                if (convertView == null) {
                    LoadingHolder loadingHolder = new LoadingHolder(getActivity());
                    View view = loadingHolder.getView();
                    view.setTag(R.id.tag_viewholder, loadingHolder);
                    convertView = view;
                }
                LoadingHolder loadingHolder = (LoadingHolder) (convertView.getTag(R.id.tag_viewholder));
                loadingHolder.setData(
                        getContext().getString(R.string.activity_main_loading));
            } else if (li.type == SITE_LIST_ITEM_TYPE_LAST) {
                if (convertView == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    convertView = inflater.inflate(R.layout.list_item_site_last, null);
                    convertView.setTag(li);
                }
            } else if (li.type == SITE_LIST_ITEM_TYPE_NO_RESULT) {
                if (convertView == null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    convertView = inflater.inflate(R.layout.list_item_site_no_result, null);
                    Button button = (Button) convertView.findViewById(R.id.buttonReload);
                    button.setOnClickListener(this::onReloadClicked);
                    convertView.setTag(li);
                }
            } else if (li.type == SITE_LIST_ITEM_TYPE_POST) {
                PostItemView postItemView;
                if (convertView == null) {
                    postItemView = new PostItemView(parent.getContext());
                    postItemView.setClickable(true);
                    postItemView.setOnClickListener(this::openPost);
                } else {
                    postItemView = (PostItemView) convertView;
                }
                postItemView.bind((Post) li.data, true);
                postItemView.setTag(li);
                convertView = postItemView;
            } else if (li.type == SITE_LIST_ITEM_TYPE_COMMERCIAL) {
                if (convertView == null) {
                    CommercialHolder holder = new CommercialHolder(getActivity());
                    holder.setListener(new CommercialHolder.Listener() {
                        @Override
                        public void onCommercialClicked(CommercialItem commercial) {
                            MainCitySiteListFragment.this.onCommercialClicked(commercial);
                        }

                        @Override
                        public void onCommercialHidden(CommercialItem commercial) {
                            hideCommercial(commercial);
                        }
                    });
                    View view = holder.getView();
                    view.setTag(R.id.tag_viewholder, holder);
                    convertView = view;
                }
                CommercialHolder holder = ((CommercialHolder) convertView.getTag(R.id.tag_viewholder));
                holder.bind((CommercialItem) li.data);
            } else if (li.type == SITE_LIST_ITEM_TYPE_CITY_DOWNLOAD) {
                if (convertView == null) {
                    CityDownloadHolder downloadHolder = new CityDownloadHolder(getActivity());
                    downloadHolder.setListener(new CityDownloadHolder.Listener() {
                        @Override
                        public void onDownloadAllClicked() {
                            showDownloadDialog();
                        }
                        @Override
                        public void onPurchaseClicked() {
                            onDownloadClicked();
                        }
                    });
                    View view = downloadHolder.getView();
                    view.setTag(R.id.tag_viewholder, downloadHolder);
                    convertView = view;
                    // Kept so downloadAllSites can bind the banner again after clearing the flag.
                    cityDownload = downloadHolder;
                }
                CityDownloadHolder holder = (CityDownloadHolder) convertView.getTag(R.id.tag_viewholder);
                holder.bind((City) li.data);
            } else if (li.type == SITE_LIST_ITEM_TYPE_DIVIDER) {
                if (convertView == null) {
                    convertView = (ViewGroup)View.inflate(getActivity(), R.layout.layout_listitem_site_list_site_divider, null);
                }
            } else {
                return null;
            }
            return convertView;
        }

        /**
         * Counts every row in items, headers and dividers included, not just sites.
         */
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
            return position;
        }

        public void setCity(City city) {
            this.city = city;
        }
        void setSortByDistance(boolean sortByDistance) {
            this.sortByDistance = sortByDistance;
        }
    }

    /**
     * Runs the city meta load off the main thread and applies it on the main thread through
     * onLoaded. Only a weak reference to the fragment is held, so a finished task does nothing
     * once the fragment is gone.
     */
    static class ListLoaderTask extends AsyncTask<ListLoaderTask.LoadParams, Integer, ListLoaderTask.LoadResult> {
        static class LoadParams {
            City city;
        }
        static class LoadResult {
            static final int SUCCESS = 0;
            /**
             * ERROR_UNAVAILABLE when offline, ERROR_LOAD when the meta load throws; onLoaded
             * handles both the same way.
             */
            static final int ERROR_UNAVAILABLE = 2;
            static final int ERROR_LOAD = 3;

            LoadParams params;
            int status;
            ArrayList sites;
            boolean cityMetaUpdated = false;
        }
        WeakReference<MainCitySiteListFragment> fragmentRef;
        private ListLoaderTask(MainCitySiteListFragment fragment) {
            fragmentRef = new WeakReference<MainCitySiteListFragment>(fragment);
        }
        /**
         * Wraps the city in LoadParams and executes at once; selectCity and onRefresh both call
         * it, so several tasks can overlap, and onLoaded drops results for a city no longer
         * displayed.
         */
        public static ListLoaderTask start(MainCitySiteListFragment fragment, City city) {
            LoadParams params = new LoadParams();
            params.city = city;
            ListLoaderTask task = new ListLoaderTask(fragment);
            task.execute(params);
            return task;
        }

        /**
         * Returns ERROR_UNAVAILABLE at once when offline. Otherwise loads the city's meta for its
         * meta version and records whether it changed; an exception gives ERROR_LOAD. A null city
         * succeeds with nothing updated.
         */
        protected ListLoaderTask.LoadResult doInBackgroundLoad(LoadParams... params) {
            LoadParams firstParam = params[0];
            long ts = System.currentTimeMillis();
            LoadResult result = new LoadResult();
            result.params = firstParam;
            if (!NetworkUtils.isOnline()) {
                result.status = LoadResult.ERROR_UNAVAILABLE;
                return result;
            }
            if (firstParam.city != null) {
                try {
                    result.cityMetaUpdated = CityMetaStore.INSTANCE.loadMeta(firstParam.city.getId(),
                            firstParam.city.getMetaVersion());
                } catch (Exception e1) {
                    /* Exception in loading city meta */
                    result.status = LoadResult.ERROR_LOAD;
                    Logger.error(TAG + ".ListLoaderTask", "exception in loading city meta", e1);
                    return result;
                }
            } else {
                result.cityMetaUpdated = false;
            }

            result.status = LoadResult.SUCCESS;

            // keep the task running for at least 200 ms
            long te = System.currentTimeMillis() - ts;
            long timeToSleep = 200;
            if (te < timeToSleep) {
                try {
                    Thread.sleep(timeToSleep - te);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        /**
         * Asks for a fresh location whenever the activity exists, even for a result that is then
         * dropped. A result for a city other than the displayed one is discarded, leaving the
         * spinner to the newer task.
         */
        protected void onLoaded(LoadResult result) {
            MainCitySiteListFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (fragment.getActivity() != null) {
                    LocationStore.getInstance().requestUpdate(fragment.getActivity(), null);
                }
                if (fragment.currentCity != null
                        && result.params.city != null
                        && fragment.currentCity.getId() != result.params.city.getId()) {
                    return;
                }
                fragment.swipeRefresh.setRefreshing(false);

                Location currentLocation = LocationStore.getInstance().getLastLocation();
                // On success, the displayed city is reloaded from SiteRepository when its meta
                // changed, otherwise redrawn with its current sites so distances follow the latest
                // location, and weather is then requested; a different resolved city is selected
                // instead. On failure the current sites are redrawn, so the loading rows give way
                // to what is stored or to the no-result row.
                if (result.status == LoadResult.SUCCESS) {
                    City city;
                    if (result.sites != null) {
                        fragment.cityList = result.sites;
                        city = fragment.resolveCity(null);
                    } else {
                        city = fragment.currentCity;
                    }
                    if (city != null) {
                        if (fragment.currentCity != null
                                && city.getId() == fragment.currentCity.getId()) {
                            // load if city is not changed
                            if (result.cityMetaUpdated) {
                                // false shows an empty result as the no-result row rather than the
                                // loading rows.
                                fragment.loadCitySites(fragment.currentCity, currentLocation, false /* emptySiteOnFailure */);
                            } else {
                                ArrayList sites = fragment.adapter.getSites();
                                if (sites == null) {
                                    sites = new ArrayList();
                                }
                                fragment.updateSites(sites, fragment.currentCity, currentLocation);
                            }
                            fragment.loadWeather(city.getId());
                        } else {
                            fragment.selectCity(city, 0 /* siteIdNeedsToSee */);
                        }
                    } else {
                        if (fragment.getActivity() != null) {
                            Toast.makeText(fragment.getActivity(), R.string.activity_main_loading_meta_failed,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    ArrayList sites = fragment.adapter.getSites();
                    if (sites == null) {
                        sites = new ArrayList();
                    }
                    fragment.updateSites(sites, fragment.currentCity, currentLocation);
                }
            }
        }
        /**
         * The AsyncTask entry points delegate to doInBackgroundLoad on the worker thread and to
         * onLoaded on the main thread.
         */
        @Override
        protected ListLoaderTask.LoadResult doInBackground(ListLoaderTask.LoadParams[] loadParamss) {
            return doInBackgroundLoad(loadParamss);
        }

        @Override
        protected void onPostExecute(ListLoaderTask.LoadResult loadResult) {
            onLoaded(loadResult);
        }
    }
}
