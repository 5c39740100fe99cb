/*
 * Shows the scene list for one site and drives the actions a user can start from it: unlocking the
 * city, scanning or code-entering a scene, photo posts, sharing, site download and opening single
 * scenes. onCreate reads the site id from the "bundle" extra and loads the site from SiteDao. It
 * then either applies scenes straight from the dispatcher cache or the database, or calls
 * loadSiteMeta, whose SiteMetaLoadTask reports back through the SiteMetaLoadListener callbacks
 * that end in applySceneList. The site's image count doubles as the load state these paths set: 2
 * while loading, 1 once scenes are shown, 0 on failure, empty results or a status update.
 * CityUnlockTask results, the download-status thread and a local broadcast receiver all update the
 * same site object and adapter held by this activity.
 */
package com.teltania.android.app_core.site.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.KDDownloadActivity;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.dao.DaoSiteMapPic;
import com.teltania.android.app_core.dialog.DialogFactory;
import com.teltania.android.app_core.dialog.SendRedpackDialog;
import com.teltania.android.app_core.download.SiteDownloadManager;
import com.teltania.android.app_core.download.SiteDownloadStatusCheckThread;
import com.teltania.android.app_core.download.SiteNotFoundException;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.map.AbstractSiteMapActivity;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.sitemedia.CityUnlockTask;
import com.teltania.android.app_core.sitemedia.SiteImageSource;
import com.teltania.android.app_core.sitemedia.SiteMapImageSource;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.site.model.SiteMapPic;
import com.teltania.android.app_core.share.SharePopup;
import com.teltania.android.app_core.task.SiteMetaLoadTask;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.AnalyticsEvents;
import com.teltania.android.app_core.util.AppMarketHelper;
import com.teltania.android.app_core.util.BitmapLoader;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.LocalPurchaseCleaner;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.NetworkUtils;
import com.teltania.android.app_core.util.PermissionUtils;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.view.swipe.ListItemSwipeController;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements three listener interfaces, so the unlock task, the meta load task and the adapter all
 * call back into this one instance; most site-scoped callbacks first compare their siteId with the
 * shown site and ignore other sites.
 */
public class SceneListActivity extends BaseAppCompatActivity implements CityUnlockTask.UnlockListener, SiteMetaLoadTask.SiteMetaLoadListener, SiteSceneAdapter.SiteListener {

    public SceneListActivity() {
        super("SceneListActivity");
    }

    SiteSceneAdapter adapter;
    ListView listView;

    /**
     * Loaded in onCreate and changed in place by the callbacks below; openSceneActivity, the scan
     * screen and the code-input screen are handed this instance as it stands at call time.
     */
    Site site;
    /**
     * Resolved in onCreate, by region title when the site type is 0 and by using the site type as
     * a city id otherwise; used by the unlock task, the purchase check and the site map.
     */
    City city;
    /**
     * Shown by onStart2 while an unlock runs; each unlock result callback dismisses it and sets it
     * to null.
     */
    ProgressDialog progressDialog;


    EmptyLocationListener locationListener;

    /**
     * True only when HOMEPAGE is 1; hides the close button, and with it the close swipe
     * controller.
     */
    boolean homepageMode = false;
    /**
     * Read once by openAutoOpenScene, which clears it before matching, so the auto-open is
     * attempted at most once per activity.
     */
    String openSceneKey = null;   //如果不为空，说明要打开展览后，自动打开此景点


    //景点下载状态检测线程
    SiteDownloadStatusCheckThread downloadThread = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; restarts download polling when a start
     * broadcast for this site arrives.
     */
    DownloadStatusReceiver downloadReceiver = new DownloadStatusReceiver();


    /**
     * An ActivityHandler assigned in onCreate; it is handed to every
     * SiteDownloadStatusCheckThread, so startDownloadCheck must not run before onCreate sets it.
     */
    Handler handler;

    TextView orderNoText;
    ImageView closeImageView;
    /**
     * Created only for buttons that are visible; a null controller is skipped by the list's touch
     * listener.
     */
    ListItemSwipeController closeSwipeController, shareSwipeController;

    ImageButton prevButton;
    ImageButton nextButton;
    View listHeader;
    View mainLayout;

    /**
     * Built once in onCreate; its three buttons save, extend or discard pendingPost.
     */
    androidx.appcompat.app.AlertDialog postImageDialog = null;
    androidx.appcompat.app.AlertDialog locationServiceDialog = null;
    androidx.appcompat.app.AlertDialog locationPermissionDialog = null;
    androidx.appcompat.app.AlertDialog unlockAutoPlayDialog = null;
    androidx.appcompat.app.AlertDialog scanPurchaseDialog = null;
    androidx.appcompat.app.AlertDialog agCodePurchaseDialog = null;
    androidx.appcompat.app.AlertDialog okDialog = null;

    EditText descriptionEdit = null;

    /**
     * The photo post assembled across beginPhotoPost, the camera result and postImageDialog; null
     * means no post is in progress, and each step returns early on null.
     */
    Post pendingPost = null;
    /**
     * File the camera writes into, created by startCamera and read back in onActivityResult;
     * replaced on every camera launch.
     */
    File photoFile = null;

    androidx.appcompat.app.AlertDialog loginDialog = null;


    /**
     * Handles an unreachable server by falling back to scenes already on the device: dispatcher
     * cache first, then the database through loadScenes, then an empty list, so applySceneList
     * never receives null here. Image count becomes 1 when any scene was found and 0 otherwise,
     * which marks the list as shown or failed.
     */
    @Override
    public void onNetworkError(int siteId) {
        Logger.info("SceneListActivity", "onSiteMetaTaskFailedNetwork");
        if (siteId == site.getSiteId()) {
            ArrayList<Scene> scenes = AppContext.getInstance().getDispatcher().getScenes(site.getSiteId());
            if (scenes == null)
                scenes = loadScenes();
            if (scenes == null)
                scenes = new ArrayList<>();
            //无网络时，去数据库中尝试加载
            if (scenes.size() <= 0) {
                site.setImageCount(0);
            } else {
                //加载成功，存在缓存的site信息，用该信息展示
                Logger.info("SceneListActivity", "use local site meta");
                site.setImageCount(1);
            }
            applySceneList(scenes);
        }
    }

    /**
     * The server does not know this site, so the list is emptied and marked failed with image
     * count 0.
     */
    @Override
    public void onSiteNotFound(int siteId) {
        Logger.info("SceneListActivity", "onSiteMetaTaskFailedInvalidSiteId");
        if (siteId == site.getSiteId()) {
            site.setImageCount(0);
            applySceneList(new ArrayList<>());
        }
    }

    /**
     * Takes the new selected and sort indices, sets the list state to 0 and detaches the
     * sticky-header scroll listener, then redraws the existing rows without rebuilding them.
     */
    @Override
    public void onStatusUpdate(int siteId, int selectedIndex, int sortIndex) {
        Logger.info("SceneListActivity", "onSiteMetaTaskFailedSiteLock");
        if (siteId == site.getSiteId()) {
            site.setSelectedIndex(selectedIndex);
            site.setSortIndex(sortIndex);
            site.setImageCount(0);
            // Without the listener the floating header stops following the list until
            // applySceneList attaches it again.
            listView.setOnScrollListener(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Uses the same cache-then-database-then-empty fallback as onNetworkError, and additionally
     * tries the pending auto-open scene once the list is applied.
     */
    @Override
    public void onSiteLoadError(int siteId) {
        Logger.info("SceneListActivity", "onSiteMetaTaskSuccessAlreadyUpdated");
        ArrayList<Scene> scenes = AppContext.getInstance().getDispatcher().getScenes(site.getSiteId());
        if (scenes == null)
            scenes = loadScenes();
        if (scenes == null)
            scenes = new ArrayList<>();
        //没有更新的版本，尝试去数据库加载信息
        if (scenes.size() <= 0) {
            site.setImageCount(0);
        } else {
            site.setImageCount(1);
        }
        applySceneList(scenes);
        openAutoOpenScene();
    }

    /**
     * Copies the server's view of the site into the shown site, then reloads scenes from the
     * database and applies them. Server tags are kept only for synced sites and emptied for the
     * rest.
     */
    @Override
    public void onSiteLoaded(int siteId, Site siteInfo) {
        Logger.info("SceneListActivity", "onSiteMetaTaskSuccessLoaded");
        if (siteId == site.getSiteId()) {
            site.setPublic(siteInfo.isPublic());
            site.setFavorite(siteInfo.isFavorite());
            site.setDownloaded(siteInfo.isDownloaded());
            site.setSynced(siteInfo.isSynced());
            site.setLocal(siteInfo.isLocal());
            site.setEnabled(siteInfo.isEnabled());
            site.setSortIndex(siteInfo.getSortIndex());
            site.setSelectedIndex(siteInfo.getSelectedIndex());
            if (site.isSynced())
                site.setTags(siteInfo.getTags());
            else
                site.setTags(new ArrayList<String>());
            site.setSyncTag(siteInfo.getSyncTag());
            site.setUpdateTime(siteInfo.getUpdateTime());
            site.setCacheDuration(siteInfo.getCacheDuration());

            // Set to 1 before applySceneList, so its map-picture branch can run and replace the
            // tags of a synced site with local map picture paths.
            site.setImageCount(1);
            applySceneList(loadScenes());
            openAutoOpenScene();
        }
    }

    /**
     * Success path of the city unlock. The confirm button only cancels the dialog; the cancel
     * listener is what unlocks the list (logged-in flag, re-sort, rebuild), so the list changes
     * once the dialog is dismissed, by button or back key alike.
     */
    @Override
    public void onUnlocked(int result, int siteId) {
        if (siteId == site.getSiteId()) {
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog=null;
            }
            adapter.refreshSiteInfo();
            new AlertDialog.Builder(SceneListActivity.this)
                    .setTitle(R.string.activity_scenelist_unlock_city_purchased_title)
                    .setMessage(R.string.activity_scenelist_unlock_city_purchased_message)
                    .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            adapter.setLoggedIn(true);
                            adapter.sortScenes();
                            adapter.rebuildItems();
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .show();
        }
    }

    /**
     * Failure path: clears the progress dialog and refreshes site info, but leaves the list's
     * locked state as it was.
     */
    @Override
    public void onError(int result, int siteId) {
        if (siteId == site.getSiteId()) {
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog=null;
            }
            adapter.refreshSiteInfo();
            new AlertDialog.Builder(SceneListActivity.this)
                    .setTitle(R.string.activity_scenelist_unlock_city_failed_title)
                    .setMessage(R.string.activity_scenelist_unlock_city_failed_message)
                    .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                        }
                    })
                    .show();
        }
    }
    /**
     * The city needs no payment, so the list is unlocked at once and a notice is shown, without a
     * trip to the purchase screen.
     */
    @Override
    public void onNoPrice(int result, int siteId) {
        if (siteId == site.getSiteId()) {
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog=null;
            }
            adapter.refreshSiteInfo();
            adapter.setLoggedIn(true);
            adapter.sortScenes();
            adapter.rebuildItems();
            adapter.notifyDataSetChanged();
            androidx.appcompat.app.AlertDialog dialog = DialogFactory.createOkDialog(SceneListActivity.this);
            dialog.setMessage(getString(R.string.activity_scenelist_unlock_city_free));
            dialog.show();
        }
    }
    /**
     * Called when an unlock begins; dismisses any earlier progress dialog so only one is on
     * screen.
     */
    @Override
    public void onStart2() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Indeterminate (true) and not cancelable by the user (false), so it stays until a result
        // callback dismisses it.
        progressDialog = ProgressDialog.show(SceneListActivity.this, getBaseContext().getString(R.string.activity_scenelist_unlock_city_title), getBaseContext().getString(R.string.activity_scenelist_unlock_city_message), true, false);
    }

    /**
     * A price is known, so the purchase screen opens with it; its result returns to
     * onActivityResult under request code 2.
     */
    @Override
    public void onPriceReady(int result, String description, int siteId, int price) {
        if (siteId == site.getSiteId()) {
            if (progressDialog!=null) {
                progressDialog.dismiss();
                progressDialog=null;
            }
            adapter.refreshSiteInfo();
            startPurchaseActivity(price);
        }
    }

    /**
     * Keeps the floating list header in step with the list: it shows the section title of the
     * first visible row and pushes the header up as the next title row slides under it.
     * applySceneList attaches it only for public sites when the user is not a guest.
     */
    class ListScrollListener implements AbsListView.OnScrollListener {
        /**
         * Last top margin applied to the header, so layout params are rebuilt only when the margin
         * really changes; reset whenever a new list is applied.
         */
        int headerMargin = 0;

        public void reset() {
            headerMargin = 0;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The push-up effect measures the second row, so with fewer than two rows or child
            // views nothing is updated.
            if (visibleItemCount < 2 || view.getChildCount() < 2)
                return;

            // Adapter positions match firstVisibleItem, while child views are indexed from 0 at
            // the top of the screen, so child 0 pairs with item firstVisibleItem.
            SiteSceneAdapter.ListItem firstItem = (SiteSceneAdapter.ListItem) adapter.getItem(firstVisibleItem);
            if (view.getChildAt(0) == null || firstItem == null)
                return;

            View secondView = view.getChildAt(1);
            SiteSceneAdapter.ListItem secondItem = (SiteSceneAdapter.ListItem) adapter.getItem(firstVisibleItem + 1);
            if (secondItem == null || secondView == null)
                return;

            // 4: 标题项，0: 景点项
            if (firstItem.type == 4 || firstItem.type == 0) {
                if (firstItem.type == 4) {

                    // A title row carries its title string as data; an empty title hides the
                    // header.
                    String planTitle = (String) firstItem.data;

                    if (TextUtils.isEmpty(planTitle)) {
                        setListHeaderVisible(false);
                    } else {
                        // Text is only replaced when it differs, avoiding a relayout on every
                        // scroll event.
                        if (!orderNoText.getText().equals(planTitle)) {
                            orderNoText.setText(planTitle);
                        }
                        // The row position is stored on both nav buttons, and their click handlers
                        // search for the previous or next title row starting from it.
                        prevButton.setTag(firstVisibleItem);
                        nextButton.setTag(firstVisibleItem);
                        setListHeaderVisible(true);
                    }
                } else {
                    // A scene row carries a list of scenes; the header shows the category of the
                    // first one, and an empty list leaves the header unchanged.
                    @SuppressWarnings("unchecked")
                    ArrayList<Scene> scenes = (ArrayList<Scene>) firstItem.data;
                    if (scenes != null && scenes.size() > 0) {
                        Scene firstScene = scenes.get(0);
                        String orderNo = firstScene.getCategory();

                        if (TextUtils.isEmpty(orderNo)) {
                            setListHeaderVisible(false);
                        } else {
                            if (!orderNoText.getText().equals(orderNo)) {
                                orderNoText.setText(orderNo);
                            }
                            prevButton.setTag(firstVisibleItem);
                            nextButton.setTag(firstVisibleItem);

                            setListHeaderVisible(true);
                        }
                    }

                }
                // Push-up effect: when the second row is a title row partly under the header, the
                // header moves up by the overlap. Example: header height 40 and second row top 25
                // give margin 25 - 40 = -15, so the header sits 15 px higher. A top of 0 or of at
                // least the header height keeps margin 0.
                int margin = 0;
                if (secondItem.type == 4 && secondView.getTop() > 0 && secondView.getTop() < listHeader.getHeight()) {
                    margin = secondView.getTop() - listHeader.getHeight();
                }
                if (headerMargin != margin) {
                    // New params are copied from the current ones with only the top margin
                    // changed, then wrapped as RelativeLayout.LayoutParams before being set.
                    ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(listHeader.getLayoutParams());
                    layoutParams.setMargins(0, margin, 0, 0);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams);
                    listHeader.setLayoutParams(params);
                    headerMargin=margin;
                }

            } else {
                // Rows of any other type hide the header.
                setListHeaderVisible(false);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once scrolling stops, the prev and next buttons are shown again, but only while the
            // header itself is visible.
            if (listHeader.getVisibility() != View.VISIBLE)
                return;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);
            }
        }
    }



    /**
     * Switches between VISIBLE and INVISIBLE, never GONE, so the header keeps its measured height
     * for the margin calculation in onScroll; the checks skip redundant visibility changes on each
     * scroll event.
     */
    private void setListHeaderVisible(boolean visible) {
        if (visible) {
            if (listHeader.getVisibility() != View.VISIBLE) {
                listHeader.setVisibility(View.VISIBLE);
            }
        } else {
            if (listHeader.getVisibility() != View.INVISIBLE) {
                listHeader.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Latest fix held by the sync manager; the rest of this class checks such locations for null
     * before use.
     */
    private Location getCurrentLocation() {
        return AppContext.getInstance().getSyncManager().getLatestLocation();
    }

    ListScrollListener scrollListener = new ListScrollListener();

    /**
     * Request codes are routed back through onRequestPermissionsResult and onActivityResult;
     * REQUEST_CODE_CAMERA serves both the camera permission request and the photo capture.
     */
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 10328;


    public static final int REQUEST_CODE_CAMERA = 42;
    /**
     * Used both for the camera permission asked before scanning and for the scan screen's result.
     */
    public static final int REQUEST_CODE_SCENE_CAMERA = 1237;


    /**
     * Expects a "bundle" extra that carries SITE_ID. Views and dialogs are built first, then the
     * code decides between showing local scenes and requesting site meta, logs the open and starts
     * download tracking.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info("SceneListActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_list);
        mainLayout = findViewById(R.id.layoutMain);
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle");

        homepageMode = false;   //首页模式下不显示关闭按钮
        // A missing HOMEPAGE reads as 0, which keeps the close button.
        int homepage = bundle.getInt("HOMEPAGE");
        if (homepage == 1)
            homepageMode = true;

        // Defaults to an empty key, which openAutoOpenScene treats as nothing to open.
        openSceneKey = bundle.getString("OPEN_SCENE_KEY", "");
        Logger.info("SceneListActivity", "auto open scene key:" + openSceneKey);

        int siteId = bundle.getInt("SITE_ID");
        // Every later step dereferences site, so SiteDao must return one for this id.
        site = SiteDao.getSite(siteId);
        // The dispatcher cache is read before anything else; a non-empty result skips the database
        // and server entirely below.
        ArrayList<Scene> scenes = AppContext.getInstance().getDispatcher().getScenes(site.getSiteId());

        if (site.getSiteType() == 0) {
            city = CityDao.findCityByTitle(site.getRegion());
        } else {
            city = CityDao.findCityById(site.getSiteType());
        }

        View view = View.inflate(this, R.layout.layout_alertdialog_scene_list_activity_report_new_confirm, null);

        descriptionEdit = (EditText) view.findViewById(R.id.editText);
        // The inflated view becomes the dialog body, and descriptionEdit inside it supplies the
        // post text on save.
        postImageDialog = DialogFactory.createThreeButtonDialog(SceneListActivity.this,
                R.drawable.icon_contribute_scene_activity_green,
                "",
                view,
                "",
                "",
                "",

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive saves the post with its description and location; negative
                        // takes another photo, whose result is added to the same pendingPost;
                        // neutral discards the post and its photo reference.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            if (pendingPost == null)
                                return;
                            pendingPost.setContent(descriptionEdit.getText().toString());
                            // When no location is available, the post is saved without
                            // coordinates.
                            Location loc = AppContext.getInstance().getSyncManager().getLatestLocation();
                            if (loc!=null) {
                                pendingPost.setLatitude(loc.getLatitude());
                                pendingPost.setLongitude(loc.getLongitude());
                                pendingPost.setLocationAccuracy(loc.getAccuracy());
                                pendingPost.setLocationTs(loc.getTime());
                            } else {
                                Location locPost = AppContext.getInstance().getSyncManager().getLatestLocation();
                                if (locPost!=null) {
                                    pendingPost.setLatitude(locPost.getLatitude());
                                    pendingPost.setLongitude(locPost.getLongitude());
                                    pendingPost.setLocationAccuracy(locPost.getAccuracy());
                                    pendingPost.setLocationTs(locPost.getTime());
                                }
                            }
                            PostHelper.savePost(pendingPost);

                            Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT).show();
                            // Clearing pendingPost ends the flow, so a later camera result finds
                            // no post and returns early.
                            pendingPost = null;
                        }else if (DialogInterface.BUTTON_NEGATIVE == which) {
                            startCamera(REQUEST_CODE_CAMERA);
                        } else if (DialogInterface.BUTTON_NEUTRAL == which) {
                            pendingPost = null;
                            photoFile = null;
                        }
                    }
                });
        // Dialogs are created up front so callbacks can show them later without rebuilding.
        loginDialog = DialogFactory.createLoginDialog(this);

        locationServiceDialog = DialogFactory.createLocationServiceDialog(this);
        locationPermissionDialog = DialogFactory.createLocationPermissionDialog(this);

        okDialog = DialogFactory.createOkDialog(this);

        closeImageView = (ImageView) findViewById(R.id.imageViewClose);
        if (homepageMode) {
            closeImageView.setVisibility(View.GONE);
        } else {
            closeImageView.setVisibility(View.VISIBLE);
            closeImageView = (ImageView) findViewById(R.id.imageViewClose);
            closeImageView.setClickable(true);
            closeImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        final View shareButton = findViewById(R.id.imageViewShare);
        // When isFlagSet(10) is false, the share button stays hidden and therefore gets no swipe
        // controller.
        if (AppContext.getInstance().isFlagSet(10)) {
            shareButton.setClickable(true);
            shareButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showShareDialog();
                }
            });
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        this.listView = (ListView) this.findViewById(R.id.listViewScene);


        setTitle(site.getName());

        // setListener(this) is how the adapter reaches the SiteListener methods below.
        adapter = new SiteSceneAdapter(this, site);
        adapter.setListener(this);
        this.listView.setAdapter(adapter);
        // Divider height 0 removes the gaps between rows.
        listView.setDividerHeight(0);

        // Swipe controllers are created only for visible buttons, so hidden ones never react to
        // list swipes.
        if (closeImageView.getVisibility() == View.VISIBLE) {
            closeSwipeController = new ListItemSwipeController(this.listView, closeImageView, 0);
        }
        if (shareButton.getVisibility() == View.VISIBLE) {
            shareSwipeController = new ListItemSwipeController(this.listView, shareButton, 1);
        }

        // Every touch goes to both controllers; returning false leaves the event to the ListView
        // so it still scrolls normally.
        this.listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (closeSwipeController != null)
                    closeSwipeController.handleTouchEvent(event);
                if (shareSwipeController != null)
                    shareSwipeController.handleTouchEvent(event);
                return false;
            }
        });


        this.listHeader = findViewById(R.id.listHeader);
        this.orderNoText = (TextView) findViewById(R.id.textViewOrderNo);

        // Walks back from the stored row to the nearest earlier title row (type 4) and scrolls it
        // to the top, or to row 0 when none exists. The tag is set by the scroll listener, so the
        // button does nothing until a titled header has been shown.
        this.prevButton = (ImageButton) findViewById(R.id.buttonPrev);
        this.prevButton.setVisibility(View.VISIBLE);
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!(v.getTag() instanceof Integer) || !(v.getTag() instanceof Integer))
                    return;
                int firstVisibleItem = (Integer) v.getTag();

                for (int index = firstVisibleItem - 1; index >= 0; index--) {
                    SiteSceneAdapter.ListItem item = (SiteSceneAdapter.ListItem) adapter.getItem(index);
                    if (item.type == 4) {
                        listView.smoothScrollToPositionFromTop(index, -1);
                        return;
                    }
                }
                listView.smoothScrollToPositionFromTop(0, -1);
            }
        });
        this.nextButton = (ImageButton) findViewById(R.id.buttonNext);
        this.nextButton.setVisibility(View.VISIBLE);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the last row is already visible, a centred toast is shown, but the forward
                // search below still runs.
                if (listView.getLastVisiblePosition() >= adapter.getCount() - 1) {
                    Toast toast = Toast.makeText(AppContext.getInstance().getApp(), getBaseContext().getString(R.string.activity_scenelist_hit_button), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                if (!(v.getTag() instanceof Integer))
                    return;
                int firstVisibleItem = (Integer) v.getTag();
                // Scrolls to the first title row after the stored position; with none left,
                // nothing scrolls.
                for (int index = firstVisibleItem + 1; index < adapter.getCount(); index++) {
                    SiteSceneAdapter.ListItem item = (SiteSceneAdapter.ListItem) adapter.getItem(index);
                    if (item.type == 4) {
                        listView.smoothScrollToPositionFromTop(index, -1);
                        break;
                    }
                }
            }
        });
        // Starts hidden; the scroll listener reveals it once a titled row reaches the top.
        this.listHeader.setVisibility(View.INVISIBLE);


        View linkToKDLayout = findViewById(R.id.layoutLinkToKD);
        if (AppContext.getInstance().getApp().getPackageName().equals("")) {
            linkToKDLayout.setVisibility(View.VISIBLE);
            linkToKDLayout.setClickable(true);
            linkToKDLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(SceneListActivity.this, KDDownloadActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            linkToKDLayout.setVisibility(View.GONE);
        }

        // Assigned before startDownloadCheck below, which passes it to the status thread.
        this.handler = new ActivityHandler(this);
        // A site with rating 10 whose scene package is not downloaded has its resources removed
        // and its rating reset to 0, and a local broadcast carrying SITE_ID reports the deletion.
        if (site.getRating() == 10 && !site.isSceneDownloaded()) {
            ResourcePaths.removeSite(site);
            site.setRating(0);
            Intent deletedIntent = new Intent("ACITON_REPORT_SITE_PACKAGE_DELETED");
            deletedIntent.putExtra("SITE_ID", site.getSiteId());
            LocalBroadcastManager.getInstance(SceneListActivity.this).sendBroadcast(deletedIntent);
        }

        //加载本地景点信息
        boolean requestSiteMeta = false;

        // Only an empty dispatcher cache leads to the database read and the refresh decision;
        // cached scenes leave requestSiteMeta false and are shown directly. Example: empty cache,
        // database scenes, rating 0 and needsRefresh() true give a server request, while rating 10
        // skips it.
        if (scenes == null || scenes.size() <= 0) {
            scenes = loadScenes();
            if (scenes != null && scenes.size() > 0) {
                //加载成功，存在缓存的site信息，用该信息展示
                site.setImageCount(1);

                //如果景点标识为已下载，则不向服务器发送请求
                if (site.getRating() == 10) {
                    requestSiteMeta = false;
                } else {
                    requestSiteMeta = site.needsRefresh();
                }
            } else {
                // 本地没有此景点的场景信息，需要向服务器请求
                requestSiteMeta = true;
            }
        }
        // With a request, the list shows basic rows until a SiteMetaLoadListener callback applies
        // scenes; otherwise scenes are applied now and the auto-open key is tried at once.
        if(requestSiteMeta){
            loadSiteMeta();
        }
        else{
            site.setImageCount(1);
            applySceneList(scenes);
            openAutoOpenScene();
        }

        UserEvent actionEvent = new UserEvent();
        actionEvent.setEventName("open_site");
        actionEvent.setTarget(Integer.toString(site.getSiteId()));
        // The locked value records whether the adapter treats the user as a guest at open time.
        actionEvent.setLocked(adapter.isGuest() ? 1 : 0);
        UserEventManager.getInstance().addEvent(actionEvent);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START");
        // Registered here and unregistered in onDestroy, so the receiver's lifetime matches the
        // activity's.
        LocalBroadcastManager.getInstance(SceneListActivity.this).registerReceiver(downloadReceiver, intentFilter);

        //如果景点处于下载状态，启动线程，定期检查景点下载状态
        if (site.getRating() == 2) {
            // Rating 2 is also the value downloadSite and the receiver set when a download starts,
            // so polling resumes for a download begun before this screen opened.
            startDownloadCheck();
        }
        // Location updates are enabled here and again after a location permission grant in
        // onRequestPermissionsResult.
        AppContext.getInstance().getSyncManager().enableUpdates();
    }

    /**
     * Undoes what onCreate and later calls set up (broadcast receiver, location listener, polling
     * thread), so none of them keeps calling into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        }
        if (locationListener != null)
            AppContext.getInstance().getSyncManager().removeLocationListener(locationListener);
        if (downloadThread != null)
            downloadThread.cancel();
    }

    /**
     * Each request code resumes the action that asked for permission, and only the first grant
     * result is checked. A refused camera request shows a toast, while a refused location request
     * does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_CAMERA) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera(REQUEST_CODE_CAMERA);
            } else {
                Toast.makeText(this, "对不起，没有权限访问您的相机", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                AppContext.getInstance().getSyncManager().enableUpdates();
            }
        } else if (requestCode == REQUEST_CODE_SCENE_CAMERA) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanScene();
            } else {
                Toast.makeText(this, "对不起，没有权限访问您的相机", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Dispatches on request code: 2 for the unlock screen, REQUEST_CODE_CAMERA for photo capture,
     * REQUEST_CODE_SCENE_CAMERA for scanning, 1300 for the scene screen, 1400 for the site map and
     * 1240 for code input.
     */
    @Override
    protected void onActivityResult(int requestCode, int returnCode, Intent data) {
        Logger.info("SceneListActivity", String.format(Locale.getDefault(), "onActivityResult, requestCode: %d", requestCode));
        if (requestCode == 2) {
            //return from unlock module
            if (returnCode == RESULT_OK) {
                // The purchase is re-read by city name rather than taken from the return code. If
                // scenes are already shown (image count 1) the list is only relabelled; otherwise
                // site meta is requested again.
                boolean purchased = LocalPurchaseCleaner.isPurchased(city.getName());
                if (purchased) {
                    RedpackShare redpackShare = data.getParcelableExtra("REDPACK");
                    if (site.getImageCount() == 1) {
                        adapter.setLoggedIn(purchased);
                        adapter.rebuildItems();
                        adapter.notifyDataSetChanged();
                    } else
                        loadSiteMeta();
                    // The red pack dialog appears only when the result carries a share with at
                    // least one URL.
                    if (redpackShare != null && !redpackShare.isBothUrlsEmpty())
                        SendRedpackDialog.create(this, redpackShare);
                }
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            // Without a pending post tied to a scene, there is nowhere to attach the photo.
            if (pendingPost == null)
                return;
            if (pendingPost.getScene() == null)
                return;
            // On RESULT_OK with an existing file, the photo is added; on cancel the post survives
            // only if it already has photos, so the dialog returns with the earlier ones.
            if (returnCode == RESULT_OK) {
                if (photoFile.exists()) {
                    // 将原图复制到自定义路径，并缩放
                    File srcfile = photoFile;
                    // The resized copy goes to a new unique file named after the camera file; if
                    // resizing fails, a toast is shown and the method returns before the dialog.
                    File destFile = ResourcePaths.createUniqueNewPostFile(FileUtils.getFileName(srcfile));


                    if (BitmapLoader.resizeAndSaveImage(srcfile, destFile, 960) == false) {
                        Logger.error("SceneListActivity", "Error copy and resize image");
                        Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 获取destFile图片宽高
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds makes decodeFile read only the image header, filling
                    // outWidth and outHeight without allocating pixels.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(destFile.getPath(), options);
                    int height = options.outHeight;
                    int width = options.outWidth;
                    // destFile的文件名
                    String fileName = destFile.getName();

                    // 构造PostImage，包含图片文件信息
                    PostImage postImage = new PostImage();
                    // Only the file name is stored, and it serves as both the image and the
                    // thumbnail reference.
                    postImage.setImageUri(fileName);
                    postImage.setThumbnailUri(fileName);
                    postImage.setRotation(0);
                    postImage.setWidth(width);
                    postImage.setHeight(height);
                    Location loc = AppContext.getInstance().getSyncManager().getLatestLocation();
                    if (loc != null) {
                        postImage.setLatitude(loc.getLatitude());
                        postImage.setLongitude(loc.getLongitude());
                    }
                    // 保存图片信息，添加到Post后弹窗,即showPhotoDialog()
                    pendingPost.addImage(postImage);
                }
            } else {
                //如果照片为空，则即使弹出对话框后点击确定，也没有意义
                if (pendingPost.getImages() == null || pendingPost.getImages().size() <= 0) {
                    pendingPost = null;
                }
            }
            // Each capture in the add-another loop returns here and reopens the dialog with the
            // updated count.
            if (pendingPost != null)
                showPhotoDialog();
        } else if (requestCode == REQUEST_CODE_SCENE_CAMERA) {
            // The scan result names a site and a scene; the scene is looked up among the adapter's
            // display scenes by matching type with the site id and id with the scene id, then
            // opened with autoRun true.
            if (returnCode == RESULT_OK) {
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    int sceneSiteId = bundle.getInt("SITE_ID");
                    int sceneId = bundle.getInt("SCENE_ID");
                    if (sceneSiteId == site.getSiteId()) {
                        List<Scene> scenes = adapter.getDisplayScenes();
                        if (scenes != null) {
                            for (Scene scene : scenes) {
                                if (scene.getType() == sceneSiteId && scene.getId() == sceneId) {
                                    openSceneActivity(site, scene, false, true);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        } else if (requestCode == 1300) {

            // A return code of 100 from the scene screen starts the city unlock.
            if (returnCode == 100) {
                onPlanClick();
            }


        } else if (requestCode == 1400) {
            // Same rule for the site map: return code 100 starts the unlock.
            if (returnCode == 100) {
                onPlanClick();
            }
        } else if (requestCode == 1240) {
            Logger.info("SceneListActivity", "activity result for ag code");
            if (returnCode == RESULT_OK) {
                int sceneSiteId = data.getIntExtra("SITE_ID", 0);
                int sceneId = data.getIntExtra("SCENE_ID", 0);

                Logger.info("SceneListActivity", String.format("agcode found, siteid:%d, sceneid: %d", sceneSiteId, sceneId));

                // getIntExtra falls back to 0, which fails the positive checks, so a result
                // without ids opens nothing.
                if (sceneSiteId == site.getSiteId() && sceneSiteId > 0 && sceneId > 0) {
                    List<Scene> scenes = adapter.getDisplayScenes();
                    if (scenes != null) {
                        for (Scene scene : scenes) {
                            if (scene.getType() == sceneSiteId && scene.getId() == sceneId) {
                                openSceneActivity(site, scene, false, true);
                                break;
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Shows the dialog with the number of photos attached; a post without an image list counts as
     * 0.
     */
    void showPhotoDialog() {
        if (pendingPost == null)
            return;
        int photoNum = 0;
        if (pendingPost.getImages() != null)
            photoNum = pendingPost.getImages().size();
        postImageDialog.setMessage("" + photoNum + "");
        postImageDialog.show();
    }

    /**
     * Starts a photo post for the adapter's header scene. It needs a logged-in user and a header
     * scene, and prepares a type 10 post with the poster's details, site and scene. It then clears
     * the description field and launches the camera.
     */
    void beginPhotoPost() {
        if (!checkLoggedIn())
            return;
        User user = AppContext.getInstance().getUser();
        Scene scene = adapter.getHeaderScene();
        if (scene == null)
            return;
        pendingPost = new Post();
        pendingPost.setType(10);
        pendingPost.setPosterId(user.getUserId());
        pendingPost.setPosterNickname(user.getDisplayName());
        pendingPost.setPosterAvatar(user.getAvatar());
        pendingPost.setPosterAvatar(user.getAvatarUrl());
        pendingPost.setTimestamp((long) System.currentTimeMillis());
        pendingPost.setLocalId(0);
        pendingPost.setContent("");
        pendingPost.setAddress("");
        pendingPost.setSiteId(site.getSiteId());
        pendingPost.setScene(scene);
        pendingPost.setSceneId(scene.getId());
        descriptionEdit.setText("");
        startCamera(REQUEST_CODE_CAMERA);
    }

    /**
     * A null user counts as logged out: the login dialog is shown and false tells the caller to
     * stop.
     */
    boolean checkLoggedIn() {
        User user = AppContext.getInstance().getUser();
        if (user == null) {
            loginDialog.show();
            return false;
        }
        return true;
    }

    @Override
    public void onPhotoClick() {
        beginPhotoPost();
    }

    @Override
    public void onMoreClick() {
        openSiteMap();
    }

    @Override
    public void onShare() {
        // Opens the site's tag URLs in the image viewer.
        showSiteImages();
    }

    @Override
    public void onSiteSettings(Site site) {
        // Starts a package download for the given site.
        downloadSite(site);
    }

    @Override
    public void onPlanClick() {
        // Every purchase prompt's positive button ends here; the unlock task then reports through
        // onStart2 and the result callbacks above.
        CityUnlockTask.unlock(city, site, this);
    }

    @Override
    public void onEmptyAction() {
        // Lets the empty-list row retry the server request.
        loadSiteMeta();
    }

    /**
     * Guests get the purchase prompt; everyone else opens the code-input screen with the currently
     * displayed scenes.
     */
    @Override
    public void onSceneListClick(Site site, ArrayList<Scene> scenes) {
        if (adapter.isGuest()) {
            showAgCodePurchaseDialog();
        } else {
            startAgCodeInput(adapter.getDisplayScenes());
        }
    }

    @Override
    public void onSceneSelect(Site site, Scene scene) {
        openScene(site, scene);
    }

    /**
     * Guests are asked to buy. Others can scan only when the site is nearby and the network is
     * available, and otherwise get a message about the condition that failed.
     */
    @Override
    public void onSceneMarked(Site site, Scene scene) {
        if (adapter.isGuest()) {
            showScanPurchaseDialog();
        } else {
            if (GeoUtils.isNearby(this.site.getDistance())) {
                if (NetworkUtils.isNetworkAvailable()) {
                    startScanScene();
                } else {
                    okDialog.setMessage("\u62cd\u7167\u8bc6\u522b\u529f\u80fd\u9700\u8981\u4f7f\u7528\u7f51\u7edc\uff0c\u8bf7\u5728\u60a8\u7684\u624b\u673a\u8054\u7f51\u540e\u518d\u8bd5");
                    okDialog.show();
                }
            } else {
                okDialog.setMessage(getString(R.string.activity_scene_toast_scenescan_not_in_city));
                okDialog.show();
            }
        }
    }

    @Override
    public void onCountChange(int newCount) {
        // newCount is passed to the purchase screen as its PRICE.
        startPurchaseActivity(newCount);
    }

    /**
     * Opens a scene in auto-play. Near the site, guests see the auto-play purchase dialog, whose
     * negative button still opens the header scene in auto-play, while others open this scene
     * directly. Away from the site, the message depends on the cause: location off, permission
     * granted but not near, or permission missing.
     */
    @Override
    public void onSceneEdit(Site site, Scene scene) {
        if (GeoUtils.isNearby(this.site.getDistance())) {
            if (adapter.isGuest()) {
                showAutoPlayPurchaseDialog();
            } else {
                openSceneActivity(site, scene, true, false);
            }
        } else {
            if (!AppContext.getInstance().getSyncManager().isLocationEnabled())
            {
                locationServiceDialog.show();
            } else if (AppContext.getInstance().getSyncManager().hasLocationPermission()) {
                okDialog.setMessage(getString(R.string.activity_scene_toast_autoplay_not_in_city));
                okDialog.show();
            } else {
                locationPermissionDialog.show();
            }
        }
    }

    @Override
    public void onSceneDelete(Site site, Scene scene) {
        // Opens the comment screen for the scene, or for the site when scene is null.
        openSiteComment(site, scene);
    }

    /**
     * Builds the unlock intent with region, site id and the count as PRICE; request code 2 routes
     * the result to the purchase branch of onActivityResult.
     */
    void startPurchaseActivity(int count) {
        Intent intent = AppContext.getInstance().getApp().createUnlockIntent(this);
        Bundle bundle = new Bundle();
        bundle.putString("CITY", site.getRegion());
        bundle.putInt("SITE_ID", site.getSiteId());
        bundle.putInt("PRICE", count);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, 2);
    }

    /**
     * Reads scenes from the database and caches them in the dispatcher only when non-empty, so an
     * empty result is not cached and the next call reads the database again. Callers guard the
     * result against null.
     */
    public ArrayList<Scene> loadScenes() {
        ArrayList<Scene> scenes = DaoScene.getSceneList(site);
        if (scenes != null && scenes.size() > 0) {
            AppContext.getInstance().getDispatcher().putScenes(site.getSiteId(), scenes);
        }
        return scenes;
    }

    /**
     * Every load path ends here. The purchase flag is refreshed only when there are scenes, so an
     * empty list keeps the previous state. Scenes, location and distances are set before sorting,
     * and sorting comes before rebuildItems because the rows are built from the sorted list.
     */
    void applySceneList(ArrayList<Scene> scenes) {
        Location location = getCurrentLocation();
        if (scenes != null && scenes.size() > 0) {
            adapter.setLoggedIn(LocalPurchaseCleaner.isPurchased(site.getRegion()));
        }
        adapter.setScenes(scenes);
        adapter.setLastLocation(location);
        adapter.updateDistances();
        adapter.sortScenes();
        // Resetting the margin cache stops a stale push-up offset from carrying over to the new
        // list.
        scrollListener.reset();
        // The sticky header only makes sense for public sites shown to a non-guest; otherwise the
        // listener is removed.
        if (site.isPublic() && !adapter.isGuest()) {
            listView.setOnScrollListener(scrollListener);
        } else {
            listView.setOnScrollListener(null);
        }
        adapter.rebuildItems();
        adapter.notifyDataSetChanged();
        // 使用本地保存的景点地图图片
        if (site.getImageCount() == 1 && site.isSynced()) {
            // For synced sites with a shown list, tags are replaced by the paths of locally stored
            // map pictures, which showSiteImages later opens.
            ArrayList<SiteMapPic> mapPics = DaoSiteMapPic.getSiteMapPics(site.getSiteId());
            ArrayList<String> urls = new ArrayList<>();
            for (SiteMapPic mapPic : mapPics) {
                urls.add(mapPic.getPath());
            }
            site.setTags(urls);
        }
    }

    /**
     * Fills a share popup with formatted texts built from the app name and the site name. It adds
     * the site's note and a local photo path when the cached site image exists as a file. A remote
     * picture URL is added when the site has an introduction.
     */
    void showShareDialog() {

        SharePopup sharePopup = new SharePopup(this);

        String shareGeneralText ="";
        if (!TextUtils.isEmpty(site.getNote())) {
            shareGeneralText+=site.getNote();
        }
        SiteImageSource bitmapSource = new SiteImageSource(site);
        File photoFile = bitmapSource.getFile();
        String photoPath = "";
        if (photoFile.exists() && photoFile.isFile())
            photoPath = photoFile.getAbsolutePath();

        String sharePhotoUrl = "";
        if (!TextUtils.isEmpty(site.getIntroduction())) {
            sharePhotoUrl = ResourcePaths.getSitePicUrl(site.getIntroduction(), 2592000);
        }
        String teltaNia = getResources().getString(R.string.app_name);
        sharePopup.setShareContent(
                String.format("", teltaNia, site.getName()),
                "\u79bb\u7ebf\u64ad\u653e,\u81ea\u52a8\u5b9a\u4f4d,\u771f\u4eba\u914d\u97f3,\u5e26\u60a8\u8046\u542c\u666f\u70b9\u80cc\u540e\u7684\u6545\u4e8b",
                String.format("%s\u8bed\u97f3\u8bb2\u89e3,\u79bb\u7ebf\u64ad\u653e,\u81ea\u52a8\u5b9a\u4f4d,\u771f\u4eba\u914d\u97f3", site.getName()),
                String.format("", teltaNia, site.getName()),
                "\u79bb\u7ebf\u64ad\u653e,\u81ea\u52a8\u5b9a\u4f4d,\u771f\u4eba\u914d\u97f3,\u5e26\u60a8\u8046\u542c\u666f\u70b9\u80cc\u540e\u7684\u6545\u4e8b",
                String.format("", teltaNia, site.getName()),
                "\u79bb\u7ebf\u64ad\u653e,\u81ea\u52a8\u5b9a\u4f4d,\u771f\u4eba\u914d\u97f3",
                String.format("\u6211\u5728%s\u4e0a\u6536\u542c\u4e86%s\u7684\u8bed\u97f3\u8bb2\u89e3,\u975e\u5e38\u4e0d\u9519,\u5f3a\u70c8\u63a8\u8350\uff01@ExampleCo ", teltaNia+"APP", site.getName()),
                String.format("\u6211\u5728%s\u4e0a\u6536\u542c\u4e86%s\u7684\u8bed\u97f3\u8bb2\u89e3,\u975e\u5e38\u4e0d\u9519,\u5f3a\u70c8\u63a8\u8350\uff01\u70b9\u51fb\u94fe\u63a5\u4e0b\u8f7d %s ", teltaNia+"APP", site.getName(), shareGeneralText),
                shareGeneralText,
                shareGeneralText,
                photoPath, sharePhotoUrl);


        // The popup is anchored to the bottom of the main layout.
        sharePopup.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);

    }

    /**
     * Unlock prompts are created lazily once and reused; the message is set again on every show,
     * and the positive button starts the city unlock.
     */
    void showScanPurchaseDialog() {
        if (scanPurchaseDialog == null) {
            scanPurchaseDialog = DialogFactory.createUnlockDialog(this, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        onPlanClick();
                    }
                }
            });
        }
        scanPurchaseDialog.setMessage(getString(R.string.activity_scene_alert_scene_scan_need_purchase));
        scanPurchaseDialog.show();
    }

    /**
     * Same lazy prompt; here the negative button still opens the header scene in auto-play without
     * buying.
     */
    void showAutoPlayPurchaseDialog() {
        if (unlockAutoPlayDialog == null) {
            unlockAutoPlayDialog = DialogFactory.createUnlockDialog(this, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        onPlanClick();
                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                        openSceneActivity(site, adapter.getHeaderScene(), true, false);
                    }
                }
            });
        }
        unlockAutoPlayDialog.setMessage(getString(R.string.activity_scene_alert_autoplay_need_purchase));
        unlockAutoPlayDialog.show();
    }

    /**
     * Same lazy prompt, shown before code input for guests.
     */
    void showAgCodePurchaseDialog() {
        if (agCodePurchaseDialog == null) {
            agCodePurchaseDialog = DialogFactory.createUnlockDialog(this, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DialogInterface.BUTTON_POSITIVE == which) {
                        onPlanClick();
                    }
                }
            });
        }
        agCodePurchaseDialog.setMessage(getString(R.string.activity_scene_alert_agcode_need_purchase));
        agCodePurchaseDialog.show();
    }

    /**
     * The scenes are copied into an ArrayList so they can be put into the bundle as a parcelable
     * list; the result returns under 1240.
     */
    void startAgCodeInput(List<Scene> scenes) {
        Logger.info("SceneListActivity", "start agcode input");
        Intent intent = new Intent(this, AGCodeInputActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("SCENE_LIST", new ArrayList<>(scenes));
        bundle.putParcelable("SITE", site);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, 1240);
    }

    /**
     * Opens the scene whose subtitle equals openSceneKey. The header scene is checked first, then
     * the visible scenes in order, and the first match wins.
     */
    void openAutoOpenScene() {
        Logger.info("SceneListActivity", "onSceneListReady");
        if (site == null)
            return;
        if (!TextUtils.isEmpty(openSceneKey)) {
            String key = openSceneKey;
            // Cleared before matching, so the key is tried once even when no scene matches.
            openSceneKey = null;

            Scene matchedScene = null;
            Scene scene = adapter.getHeaderScene();
            if (scene != null && key.equals(scene.getSubtitle())) {
                matchedScene = scene;
            } else {
                for (Scene otherScene : adapter.getVisibleScenes()) {
                    if (key.equals(otherScene.getSubtitle())) {
                        matchedScene = otherScene;
                        break;
                    }
                }
            }
            if (matchedScene != null) {
                openScene(site, matchedScene);
            }
        }
    }

    /**
     * Starts the scan only when the camera permission check passes; a grant that arrives later
     * under REQUEST_CODE_SCENE_CAMERA calls this again from onRequestPermissionsResult. The scan
     * screen gets the site and a copy of the display scenes.
     */
    void startScanScene() {
        if (PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, "\u6211\u4eec\u9700\u8981\u8bbf\u95ee\u60a8\u624b\u673a\u7684\u6444\u50cf\u5934\u6743\u9650\u4ee5\u4fbf\u8fdb\u884c\u62cd\u7167\uff0c \u8bf7\u5728\u8bbe\u7f6e\u4e2d\u6253\u5f00\u76f8\u5e94\u6743\u9650", REQUEST_CODE_SCENE_CAMERA)) {
            Intent intent = new Intent(SceneListActivity.this, ScanSceneActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("SITE", site);
            bundle.putParcelableArrayList("SCENE_LIST", new ArrayList<>(adapter.getDisplayScenes()));
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, REQUEST_CODE_SCENE_CAMERA);
        }
    }

    /**
     * Asks the download manager to start; for an unknown site, a toast is shown and request id 0
     * is used. In both cases the id goes into the site's modified time, rating becomes 2 and
     * priority 0, and the rows are refreshed.
     */
    void downloadSite(Site site) {
        Logger.info("SceneListActivity", "downloadSite: siteId:" + site.getSiteId());

        long requestId;
        try {
            requestId = SiteDownloadManager.getInstance().startDownload(site.getSiteId());
        } catch (SiteNotFoundException e) {
            Logger.error("SceneListActivity", "site package download fail", e);
            Toast.makeText(SceneListActivity.this, "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5", Toast.LENGTH_LONG).show();
            requestId = 0L;
        }
        site.setModifiedTime(requestId);
        site.setRating(2);
        //景点默认优先级为0
        site.setPriority(0);

        Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        adapter.refreshHolders();
    }

    /**
     * Replaces any existing status thread, cancelling it first if it is still running, so only one
     * thread polls this site and posts to handler.
     */
    void startDownloadCheck() {
        if (downloadThread != null) {
            if (downloadThread.isRunning() && !downloadThread.isCancelled()) {
                downloadThread.cancel();
            }
            downloadThread = null;
        }

        downloadThread = new SiteDownloadStatusCheckThread(handler, site.getSiteId());
        downloadThread.start();
    }

    /**
     * Static with a weak reference so queued messages do not keep a finished activity alive;
     * messages that arrive after it is collected are dropped.
     */
    static class ActivityHandler extends Handler {
        WeakReference<SceneListActivity> activityRef;

        ActivityHandler(SceneListActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SceneListActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
                case 1:
                    // 下载进度更新
                    if (msg.obj != null && msg.obj.equals(activity.site.getSiteId())) {
                        // The count is read from the dispatcher; a negative value is stored on the
                        // site but not passed to the adapter.
                        int progress = AppContext.getInstance().getDispatcher().getCount(activity.site.getSiteId(), 0);
                        activity.site.setDownloadState(progress);
                        if (progress >= 0)
                            activity.adapter.updateProgress(progress);
                    }
                    break;
                // Codes 80001 to 80003 are handled the same way: when the Site in obj is this
                // site, its rating, priority, modified time and extra info are copied over and the
                // rows refreshed.
                case 80001:
                    Site site = (Site) msg.obj;
                    if (site.getSiteId() == activity.site.getSiteId()) {
                        activity.site.setRating(site.getRating());
                        activity.site.setPriority(site.getPriority());
                        activity.site.setModifiedTime(site.getModifiedTime());
                        activity.site.setExtraInfo(site.getExtraInfo());

                        activity.adapter.refreshHolders();
                    }
                    break;
                case 80002:
                    Site site2 = (Site) msg.obj;
                    if (site2.getSiteId() == activity.site.getSiteId()) {
                        activity.site.setRating(site2.getRating());
                        activity.site.setPriority(site2.getPriority());
                        activity.site.setModifiedTime(site2.getModifiedTime());
                        activity.site.setExtraInfo(site2.getExtraInfo());

                        activity.adapter.refreshHolders();
                    }
                    break;
                case 80003:
                    Site site3 = (Site) msg.obj;
                    if (site3.getSiteId() == activity.site.getSiteId()) {
                        activity.site.setRating(site3.getRating());
                        activity.site.setPriority(site3.getPriority());
                        activity.site.setModifiedTime(site3.getModifiedTime());
                        activity.site.setExtraInfo(site3.getExtraInfo());

                        activity.adapter.refreshHolders();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Builds one viewer entry per tag URL, each with a local cache path and a remote URL from
     * SiteMapImageSource, and opens the viewer at the first image.
     */
    void showSiteImages() {
        ArrayList<String> urls = site.getTags();

        ArrayList<Image> images = new ArrayList<Image>();
        for (String url : urls) {
            Image image = new Image();
            SiteMapImageSource bitmapSource = new SiteMapImageSource(site, url);
            image.localPath = bitmapSource.getFile().getAbsolutePath();
            image.url = bitmapSource.getUrl().toString();
            images.add(image);
        }

        Intent intent = new Intent(SceneListActivity.this, ImageViewActivity.class);
        intent.putParcelableArrayListExtra("IMAGE_LIST", images);
        intent.putExtra("IMAGE_INDEX", 0);

        intent.putExtra("TEXT", "");
        startActivity(intent);
    }

    /**
     * Puts the list into the loading state before the request: scroll listener detached, image
     * count 2 and basic rows only. The task reports back to the SiteMetaLoadListener methods
     * above.
     */
    void loadSiteMeta() {
        listView.setOnScrollListener(null);
        site.setImageCount(2);
        adapter.buildBasicItems();
        adapter.notifyDataSetChanged();
        //向服务器请求景点信息，结果通过SiteMetaLoadListener回调
        SiteMetaLoadTask task = new SiteMetaLoadTask(site.getSiteId(), this);
        task.start();
    }

    /**
     * Passes the site id, city and guest lock to the map screen; a return code of 100 under
     * request 1400 starts the unlock.
     */
    void openSiteMap() {
        Intent intent = AppContext.getInstance().getApp().createSiteMapIntent(this, city, site);
        Bundle bundle = new Bundle();
        bundle.putInt(AbstractSiteMapActivity.SITE_ID_KEY, site.getSiteId());
        bundle.putParcelable(AbstractSiteMapActivity.CITY_KEY, city);
        bundle.putBoolean(AbstractSiteMapActivity.LOCK_KEY, adapter.isGuest());
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, 1400);
    }

    void openScene(Site site, Scene scene) {
        openSceneActivity(site, scene, false, false);
    }

    /**
     * Logs an open_scene event, then opens the scene screen with the activity's own site rather
     * than the parameter, a copy of the display scenes and the scene id. Example: a scan calls
     * this with autoPlay false and autoRun true, which gives PLAY_AFTER_OPEN true.
     */
    void openSceneActivity(Site site, Scene scene, boolean autoPlay, boolean autoRun) {
        UserEvent actionEvent = new UserEvent();
        actionEvent.setEventName("open_scene");
        actionEvent.setTarget(Integer.toString(site.getSiteId()));
        actionEvent.setTarget2(Integer.toString(scene.getId()));
        UserEventManager.getInstance().addEvent(actionEvent);

        Intent intent = new Intent(SceneListActivity.this, SceneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SITE", this.site);
        bundle.putParcelableArrayList("SCENE_LIST", new ArrayList<>(adapter.getDisplayScenes()));
        bundle.putInt("SCENE_ID", scene.getId());
        bundle.putBoolean("AUTOPLAY", autoPlay);
        // With autoPlay set, PLAY_AFTER_OPEN is always false, whatever autoRun is.
        if (!autoPlay) {

            bundle.putBoolean("PLAY_AFTER_OPEN", autoRun);


        } else
            bundle.putBoolean("PLAY_AFTER_OPEN", false);
        bundle.putBoolean("LOCKED", adapter.isGuest());
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, 1300);
    }

    /**
     * A null scene is replaced by a placeholder built from the site, with id 0 and type set to the
     * site id.
     */
    void openSiteComment(Site site, Scene scene) {
        if (scene == null) {
            scene = new Scene();
            scene.setType(site.getSiteId());
            scene.setId(0);

            scene.setNameCn(site.getName());
            scene.setNameEn(site.getAddress());
            scene.setTicket(site.getName());
            scene.setVideoUrl(site.getAddress());
        }
        // On both paths the site's introduction is copied into the scene's opening-hours field
        // before the comment screen opens.
        scene.setOpeningHours(site.getIntroduction());

        Intent intent = new Intent(SceneListActivity.this, SiteCommentActivity.class);
        intent.putExtra("SITE_ID", site.getSiteId());
        intent.putExtra("SITE", site);
        intent.putExtra("SCENE", scene);
        startActivity(intent);
    }

    /**
     * Launches the system camera to write into a new photoFile. The same requestCode is used for
     * the permission request, so a grant retries through onRequestPermissionsResult.
     */
    void startCamera(int requestCode) {
        if (PermissionUtils.checkPermission(SceneListActivity.this, Manifest.permission.CAMERA, "\u6211\u4eec\u9700\u8981\u8bbf\u95ee\u60a8\u624b\u673a\u7684\u6444\u50cf\u5934\u6743\u9650\u4ee5\u4fbf\u8fdb\u884c\u62cd\u7167\uff0c \u8bf7\u5728\u8bbe\u7f6e\u4e2d\u6253\u5f00\u76f8\u5e94\u6743\u9650", requestCode)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Without any app able to handle the capture intent, a toast is shown instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                photoFile = ResourcePaths.newCameraFile();

                // From API 24 on, a FileProvider content URI is required, because file URIs passed
                // to other apps are rejected there; older versions use a plain file URI.
                if (Build.VERSION.SDK_INT > 23) {
                    Uri apkUri = FileProvider.getUriForFile(SceneListActivity.this, getPackageName() + ".fileprovider", photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, apkUri);
                } else {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                }
                startActivityForResult(intent, requestCode);
            } else {
                Toast.makeText(this, "\u542f\u52a8\u76f8\u673a\u5931\u8d25", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows so changes made on other screens show up on return.
        adapter.notifyDataSetChanged();

        // When the app context asks for it, a non-cancelable review prompt offers go, never and
        // later; each choice logs an analytics and a user event.
        if (AppContext.getInstance().shouldShowRating()) {
            MobclickAgent.onEvent(AppContext.getInstance().getApp(), AnalyticsEvents.reviewPopup);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.logo);
            builder.setMessage(R.string.appreview_notification_message);
            builder.setTitle(R.string.appreview_notification_title);
            builder.setPositiveButton(R.string.appreview_notification_go, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MobclickAgent.onEvent(AppContext.getInstance().getApp(), AnalyticsEvents.reviewGo);
                    UserEvent actionEvent = new UserEvent();
                    actionEvent.setEventName("app_review_go");
                    UserEventManager.getInstance().addEvent(actionEvent);
                    AppContext.getInstance().markUnlocked();
                    AppMarketHelper.openMarket(SceneListActivity.this);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(R.string.appreview_notification_never, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MobclickAgent.onEvent(AppContext.getInstance().getApp(), AnalyticsEvents.reviewDeny);
                    UserEvent actionEvent = new UserEvent();
                    actionEvent.setEventName("app_review_deny");
                    UserEventManager.getInstance().addEvent(actionEvent);
                    AppContext.getInstance().markUnlocked();
                    dialogInterface.dismiss();
                }
            });
            builder.setNeutralButton(R.string.appreview_notification_nexttime, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MobclickAgent.onEvent(AppContext.getInstance().getApp(), AnalyticsEvents.reviewPostpone);
                    UserEvent actionEvent = new UserEvent();
                    actionEvent.setEventName("app_review_postpone");
                    UserEventManager.getInstance().addEvent(actionEvent);
                    // Later pushes the start time two days ahead: 1000 * 3600 * 24 * 2 =
                    // 172,800,000 ms, which still fits in an int.
                    AppContext.getInstance().setStartTime(System.currentTimeMillis() + 1000 * 3600 * 24 * 2);
                    dialogInterface.dismiss();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

    }

    /**
     * Reacts only to the start action for this site with a positive id; it sets rating 2, the same
     * value downloadSite sets, and restarts the polling thread.
     */
    class DownloadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_REPORT_SITE_PACKAGE_DOWNLOAD_STATUS_START".equals(action)) {
                int siteId = intent.getIntExtra("SITE_ID", 0);
                if (siteId <= 0)
                    return;
                if (siteId == site.getSiteId()) {

                    site.setRating(2);
                    startDownloadCheck();
                }
            }
        }
    }

    abstract class EmptyLocationListener implements LocationListener {
    }
}
