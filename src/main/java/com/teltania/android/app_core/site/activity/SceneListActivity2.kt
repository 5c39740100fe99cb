/*
 * Shows one site's scenes as a three-column grid, choosing its rows from the city, site and global
 * metadata already cached, and loads any missing metadata in the background. onCreate wires the
 * list. updateAdapter then picks one of five adapters: loading, failure, preview, category or full
 * list. Each adapter fills a flat list of ItemHolder rows, which BaseAdapter turns into view
 * holders by ItemType. loadSceneData loads missing metadata on the IO dispatcher and always ends
 * in stopRefreshing, which rebuilds the adapter. Several holders observe the shared DownloadStatus
 * and SceneViewModel on the activity's lifecycle, so updateAdapter removes those observers before
 * each rebuild.
 */
package com.teltania.android.app_core.site.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.teltania.android.app_core.AppContext
import com.teltania.android.app_core.BaseActivity
import com.teltania.android.app_core.R
import com.teltania.android.app_core.site.model.Scene
import com.teltania.android.app_core.site.model.Site
import com.teltania.android.app_core.view.KDRecommendView
import com.teltania.android.app_core.view.KDRightBottomStripeView
import account.AccountManager
import contract.DownloadContract
import contract.PurchaseContract
import contract.SceneListContract
import contract.SceneSearchContract
import contract.ShareContract
import databinding.ActivitySceneListBinding
import databinding.ItemReportBinding
import databinding.ItemSiteBinding
import databinding.ItemToolbarBinding
import download.DownloadStatus
import download.FavoriteHelper
import helper.DialogHelper
import helper.DownloadHelper
import helper.PlaybackHelper
import helper.SceneHelper
import image.AvatarFileProvider
import loader.MetaLoader
import meta.CityMeta
import meta.MetaSite
import meta.MetaV2
import record.SceneRecordHelper
import share.ShareDialog
import ui.OnSingleClickListener
import util.AppLogger
import util.PurchaseUtils
import util.UrlHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SceneListActivity2 : BaseActivity() {
    /**
     * Row kinds of the list. The code is what getItemViewType returns, and it is what
     * onCreateViewHolder, onBindViewHolder and getSpanSize switch on.
     */
    enum class ItemType(val code: Int) {
        SITE(1),
        TOOLBAR(2),
        CATEGORY(3),
        SCENE(4),
        DOWNLOAD(5),
        PURCHASE(6),
        REPORT(7),
        META_FAIL(8),
        FOOTER(9),
        LOADING(10);

        companion object {
            /**
             * Linear search over the ten values. A code with no match makes first throw
             * NoSuchElementException, so every view type handed to RecyclerView must come from an
             * ItemHolder built with one of these values.
             */
            fun fromCode(code: Int) = ItemType.values().first {
                it.code == code
            }
        }
    }

    /**
     * One row of the list. The payload must match what onBindViewHolder casts it to: SITE and
     * PURCHASE carry a Site, TOOLBAR a MetaSite, SCENE a Scene, and CATEGORY, META_FAIL and
     * LOADING a String. DOWNLOAD and REPORT rows carry a Site that binding never reads.
     */
    data class ItemHolder(private var viewType: ItemType, val data: Any) {
        val viewTypeCode: Int
            get() = viewType.code

    }
    /**
     * Kept across configuration changes by ViewModelProvider. checkPurchaseStatus fills
     * loadingState, openComments clears it, and it drives the toolbar's commentBadge.
     */
    class SceneViewModel : ViewModel() {
        val loadingState: MutableLiveData<Boolean> = MutableLiveData()
        init {
            // Starting at false keeps the value non-null, which bindMetaSite relies on when it
            // unwraps it with !!.
            loadingState.value = false
        }
    }

    /**
     * Parsed from the launching Intent in onCreate. Its cityId and siteId select every metadata
     * lookup in this class, so nothing may read it before onCreate runs.
     */
    private lateinit var input: SceneListContract.SceneInput
    private lateinit var viewBinding: ActivitySceneListBinding
    private var sceneViewModel: SceneViewModel? = null
    /**
     * Created per site in onCreate. Its status and progress LiveData feed the site, toolbar and
     * download holders.
     */
    private var downloadTracker: DownloadStatus? = null
    /**
     * Built with the activity during construction; their onCreate and onDestroy are forwarded from
     * this activity's own lifecycle.
     */
    private val playbackHelper = PlaybackHelper(this)
    private val downloadHelper = DownloadHelper(this)
    private val sceneHelper = SceneHelper(this)
    private val dialogHelper = DialogHelper(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.debug(TAG, "onCreate, $this")
        // Obtained before any adapter is built, because ToolbarViewHolder observes its
        // loadingState as soon as it is created.
        sceneViewModel = ViewModelProvider(this).get(SceneViewModel::class.java)
        playbackHelper.onCreate()
        downloadHelper.onCreate()
        sceneHelper.onCreate()
        dialogHelper.onCreate()

        viewBinding = ActivitySceneListBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)


        viewBinding.backButton.setOnClickListener(OnSingleClickListener {
            finish()
        })
        viewBinding.shareButton.setOnClickListener(OnSingleClickListener {
            showShareDialog()
        })
        // Hidden until updateAdapter finds the site metadata and reveals it.
        viewBinding.shareButton.visibility = View.GONE
        // Pull-to-refresh reruns the full metadata load.
        viewBinding.refreshLayout.setOnRefreshListener(::onRefresh)

        viewBinding.sceneList.setHasFixedSize(true)

        // Three spans per row. Scene tiles take one span each, so three scenes share a row, while
        // every other row kind takes all three and fills the width.
        val layoutManager = GridLayoutManager(this, 3)
        layoutManager.orientation = RecyclerView.VERTICAL
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter at layout time, so the lookup always follows whichever adapter
                // updateAdapter last installed.
                val coreAdapter = viewBinding.sceneList.adapter as BaseAdapter
                return coreAdapter.getSpanSize(position)
            }
        }
        viewBinding.sceneList.layoutManager = layoutManager

        // Must come before the tracker and updateAdapter, both of which read input.siteId or
        // input.cityId.
        input = SceneListContract.SceneInput.fromIntent(intent)
        downloadTracker = DownloadStatus(this, input.siteId)
        downloadTracker!!.updateStatus()
        // Passing true shows a loading row, instead of the failure row, while only the site
        // metadata is missing.
        updateAdapter(true)
        // Only load when some of the meta data is still missing
        if (MetaV2.getInstance() == null
            || CityMeta.get(input.cityId) == null
            || MetaSite.get(input.siteId) == null) {
            // Posted so the refresh indicator is switched on after the layout has been attached.
            viewBinding.refreshLayout.post(::startInitialLoad)
        }
        // Purchase status is checked only when AppContext reports feature 12 enabled; bindMetaSite
        // uses the same check to show the comment entry.
        if (AppContext.getInstance().isFeatureEnabled(12)) {
            checkPurchaseStatus()
        }
    }

    override fun onDestroy() {
        // Helpers are torn down before super.onDestroy runs.
        playbackHelper.onDestroy()
        downloadHelper.onDestroy()
        sceneHelper.onDestroy()
        dialogHelper.onDestroy()
        super.onDestroy()
    }

    /**
     * Triggered by the swipe gesture, which shows the spinner by itself.
     */
    private fun onRefresh() {
        loadSceneData()
    }
    private fun startInitialLoad() {
        // A load started from code does not show the spinner on its own, so it is switched on here
        // before loading.
        viewBinding.refreshLayout.isRefreshing = true
        loadSceneData()
    }

    /**
     * Shared end point of every loadSceneData path, successful or not.
     */
    private fun stopRefreshing() {
        // Rebuilds with isLoading false first. A load that still lacks site metadata therefore
        // ends on the failure row rather than the loading row.
        updateAdapter()
        viewBinding.refreshLayout.isRefreshing = false
    }

    private fun showShareDialog() {
        // Without site metadata there is nothing to share, so the button does nothing.
        val metaSite = MetaSite.get(input.siteId) ?: return
        val shareDialog = ShareDialog(this)

        // An empty shareUrl falls back to a fixed landing page; otherwise the site's share path is
        // appended to the scene list page address.
        val shareUrl = if (TextUtils.isEmpty(metaSite.site.shareUrl)) {
            "http://m.guide-app.example"
        }
        else {
            "http://h5.guide-app.example/Page/sceneList/" + metaSite.site.shareUrl
        }
        // The thumbnail path stays empty unless the avatar cache holds a regular file for this
        // site.
        var thumbPath = ""
        val thumbFile = AvatarFileProvider(metaSite.site).get()
        if (thumbFile.exists() && thumbFile.isFile) {
            thumbPath = thumbFile.absolutePath
        }
        // The cover path is signed with 3600 * 24 * 30 = 2,592,000 as its validity argument. A
        // site with no cover gets an empty image URL.
        val shareImageUrl = if (!TextUtils.isEmpty(metaSite.site.coverPath)) {
            UrlHelper.sign(metaSite.site.coverPath, 3600 * 24 * 30)
        }
        else {
            ""
        }
        // Each share channel gets its own title or text, all built from the app name and the site
        // name; shareText also embeds the chosen share URL.
        val titleText = resources.getString(R.string.app_name)
        val weixinTitle = String.format("%s:%s语音讲解", titleText, metaSite.site.name)
        val weiboText = String.format("%s语音讲解,离线播放,自动定位,真人配音", metaSite.site.name)
        val pengyouquanTitle = String.format("%s:%s语音讲解", titleText, metaSite.site.name)
        val miniTitle = String.format("%s:%s语音讲解", titleText, metaSite.site.name)
        val miniDesc = String.format("我在%s上收听了%s的语音讲解,非常不错,强烈推荐！@示例导览App ", titleText + "APP", metaSite.site.name)
        val shareText = String.format("我在%s上收听了%s的语音讲解,非常不错,强烈推荐！点击链接下载 %s ", titleText + "APP", metaSite.site.name, shareUrl)
        // Arguments are positional, so their order must match ShareDialog.show.
        shareDialog.show(
            weixinTitle,
            "离线播放,自动定位,真人配音,带您聆听景点背后的故事",
            weiboText,
            pengyouquanTitle,
            "离线播放,自动定位,真人配音,带您聆听景点背后的故事",
            miniTitle,
            "离线播放,自动定位,真人配音",
            miniDesc,
            shareUrl,
            shareUrl,
            shareText,
            thumbPath,
            shareImageUrl
        )
        // The dialog opens from the bottom, anchored on shareAnchor.
        shareDialog.showAtLocation(viewBinding.shareAnchor,
            Gravity.BOTTOM, 0, 0)
    }

    /**
     * Publishes the site's status from AppContext's site status cache into loadingState.
     */
    private fun checkPurchaseStatus() {
        // A cached status is applied at once on the main thread; only a cache miss goes to the IO
        // dispatcher.
        val metaSite = MetaSite.get(input.siteId) ?: return

        val loginResult = AppContext.getInstance().getSiteStatusCache().get(metaSite.site.id)
        if (loginResult != null) {
            sceneViewModel!!.loadingState.value = loginResult
            return
        }
        // load runs off the main thread and its result is posted back on Main, because
        // LiveData.value may only be set on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val status = AppContext.getInstance().getSiteStatusCache().load(metaSite.site.id)
            withContext(Dispatchers.Main) {
                sceneViewModel?.loadingState?.value = status
            }
        }
    }


    private fun loadSceneData() {
        // Runs on the main thread before the background work starts.
        AccountManager.getInstance().checkLogin(this, null)

        // Three stages run in order: global, city, then site metadata, each only when its data is
        // missing. A stage whose load still leaves nothing cached ends the load early.
        lifecycleScope.launch(Dispatchers.IO) {
            AppLogger.debug(TAG, "executeService, thread: " + Thread.currentThread().name + ", " + Thread.currentThread().id + ", " + Thread.currentThread().threadGroup)
            if (MetaV2.getInstance() == null) {
                try {
                    // Load failures are swallowed; success is judged only by rechecking the cache
                    // afterwards.
                    MetaLoader.loadMetaV2()
                }
                catch (e: Exception) {
                }

                if (MetaV2.getInstance() == null) {
                    AppLogger.debug(TAG, "site city not available, because METAV2 is not available")
                    // UI work is launched back on Main as a child coroutine. return@launch then
                    // leaves the IO block, so the later stages are skipped.
                    launch(Dispatchers.Main) {
                        stopRefreshing()
                    }
                    return@launch
                }
            }
            // The city is also reloaded when it is cached but does not list this site, and the
            // cached version is passed along when there is one.
            if (CityMeta.get(input.cityId) == null
                || CityMeta.get(input.cityId)!!.sites[input.siteId] == null) {
                try {
                    MetaLoader.loadCityMeta(input.cityId, CityMeta.get(input.cityId)?.version ?: "")
                } catch (e: Exception) {
                }
                // Only a missing city ends the load here. A city that still lacks this site entry
                // continues to the site stage.
                if (CityMeta.get(input.cityId) == null) {
                    AppLogger.debug(TAG, "site not available, because CityMeta is not available")
                    launch(Dispatchers.Main) {
                        stopRefreshing()
                    }
                    return@launch
                }
            }

            // A cached site whose metaVersion is 0 is fetched again as well, with its cached
            // version.
            if (MetaSite.get(input.siteId) == null || MetaSite.get(input.siteId)!!.site.metaVersion == 0) {
                try {
                    MetaLoader.loadSiteMeta(input.siteId, MetaSite.get(input.siteId)?.version ?: "")
                }
                catch (e: Exception) {
                }
                if (MetaSite.get(input.siteId) == null) {
                    AppLogger.debug(TAG, "scene list not available, because SiteMeta is not available")
                    launch(Dispatchers.Main) {
                        stopRefreshing()
                    }
                    return@launch
                }
            }

            // All stages passed, so the rebuild finds full metadata and picks one of the scene
            // adapters.
            launch(Dispatchers.Main) {
                stopRefreshing()
            }
        }
    }

    /**
     * Observers registered by the previous adapter's holders are bound to the activity, not to the
     * holders, so they are removed before a new adapter can add its own.
     */
    private fun updateAdapter(isLoading: Boolean = false) {
        downloadTracker?.getStatus()?.removeObservers(this)
        downloadTracker?.getProgress()?.removeObservers(this)
        sceneViewModel?.loadingState?.removeObservers(this)
        // Decision trace. With global and city metadata present but the site missing, the result
        // is SiteLoadingAdapter while loading and MetaFailAdapter otherwise. With the site
        // present, an unpurchased site with more than four scenes gets SiteAdapter; every other
        // site gets CategoryAdapter or ReportAdapter.
        if (MetaV2.getInstance() != null && CityMeta.get(input.cityId) != null) {
            if (MetaSite.get(input.siteId) == null) {
                if (!isLoading) {
                    viewBinding.sceneList.adapter = MetaFailAdapter()
                    return
                }
                viewBinding.sceneList.adapter = SiteLoadingAdapter()
                return
            }
            val metaSite = MetaSite.get(input.siteId)!!
            viewBinding.shareButton.visibility = View.VISIBLE
            val cityMeta = CityMeta.get(input.cityId)!!
            // Not purchased: only part of the scenes is shown
            if (!PurchaseUtils.isPurchased(cityMeta.city.productId) && metaSite.site.sceneCount > 4) {
                viewBinding.sceneList.adapter = SiteAdapter()
                return
            }
            // Categories are shown only when the site enables them and the app is not in simple
            // mode.
            if (metaSite.site.isCategoryEnabled && !AppContext.getInstance().isSimpleMode()) {
                viewBinding.sceneList.adapter = CategoryAdapter()
                return
            }
            viewBinding.sceneList.adapter = ReportAdapter()
            return
        }
        // If global or city metadata is missing during the first load, the adapter is left
        // untouched and the load's outcome decides later.
        if (!isLoading) {
            viewBinding.sceneList.adapter = MetaFailAdapter()
        }
    }

    /**
     * Toggles the site in FavoriteHelper, then asks the tracker to recompute its status, which the
     * observing holders redraw. Both download entries call this.
     */
    fun toggleFavorite() {
        val metaSite = MetaSite.get(input.siteId)
        if (metaSite != null) {
            FavoriteHelper.getInstance().toggle(metaSite.site.id)
            downloadTracker?.updateStatus()
        }
    }

    fun openComments() {
        val metaSite = MetaSite.get(input.siteId)?:return
        // Clearing loadingState hides the toolbar's comment badge through its observer, even when
        // no main scene exists and nothing opens.
        sceneViewModel?.loadingState?.value = false
        val scene = metaSite.mainScene?:return
        val intent = Intent(this, SiteCommentActivity::class.java)
        intent.putExtra("SITE_ID", metaSite.site.id)
        intent.putExtra("SITE", metaSite.site)
        intent.putExtra("SCENE", scene)
        startActivity(intent)
    }

    /**
     * Shows the report for the site's main scene, and does nothing when either the site or the
     * scene is missing.
     */
    fun openCheckIn() {
        val metaSite = MetaSite.get(input.siteId)?:return
        val scene = metaSite.mainScene?:return
        playbackHelper.showReport(scene)
    }

    fun launchPurchase() {
        val cityMeta = CityMeta.get(input.cityId)?:return
        val metaSite = MetaSite.get(input.siteId)?:return
        // The last flag is true while the city's product is not yet purchased.
        purchaseLauncher.launch(PurchaseContract.PurchaseRequest(
            metaSite.site.id, cityMeta.city,
            !PurchaseUtils.isPurchased(cityMeta.city.productId)))

    }


    /**
     * Opens the download contract for the given scene; the site badge passes scene 0 without
     * autoplay.
     */
    fun launchScenePlayer(sceneId: Int, autoPlay: Boolean, scrollToScene: Boolean) {
        val metaSite = MetaSite.get(input.siteId)?:return
        val args = DownloadContract.DownloadRequestArgs(metaSite.site, sceneId, autoPlay, scrollToScene, false)
        downloadLauncher.launch(args)
    }

    fun launchShare() {
        val metaSite = MetaSite.get(input.siteId)?:return
        shareLauncher.launch(ShareContract.ShareRequest.fromMetaSite(metaSite))
    }

    /**
     * A non-null purchase result rebuilds the adapter on Main. updateAdapter then checks
     * PurchaseUtils.isPurchased again and may swap the preview for the full list.
     */
    fun showPurchaseDialog() {
        val cityMeta = CityMeta.get(input.cityId)?:return
        downloadHelper.showPurchase(cityMeta.city.productList) { result ->
            if (result != null) {
                lifecycleScope.launch(Dispatchers.Main) {
                    updateAdapter(false)
                }
            }
        }
    }

    /**
     * Purchased sites start the download contract at scene 0 with autoplay on. Other sites get a
     * non-cancelable lock dialog whose confirm button opens the purchase dialog.
     */
    fun startAutoPlay(site: Site) {
        if (PurchaseUtils.isPurchased(site.productId)) {
            val metaSite = MetaSite.get(input.siteId) ?: return
            downloadLauncher.launch(DownloadContract.DownloadRequestArgs(metaSite.site, 0, true, false, false))
            return
        }
        AppLogger.debug(TAG, "site is locked, prompt for purchase")
        AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog).setCancelable(false)
            .setIcon(R.drawable.icon_lock_black).setTitle("解锁提示")
            .setMessage(R.string.autoplay_purchase_required_description)
            .setPositiveButton("立即解锁") { _, _ -> showPurchaseDialog() }
            .setNegativeButton("取消", null).create().show()
    }

    /**
     * Null or unsuccessful results are ignored; a success opens the purchase dialog.
     */
    private fun onDownloadResult(result: DownloadContract.DownloadResult?) {
        if (result == null || !result.isSuccess) {
            return
        }

        showPurchaseDialog()
    }

    /**
     * Same handling as onDownloadResult, for the purchase contract.
     */
    private fun onPurchaseResult(result: PurchaseContract.PurchaseResult?) {
        if (result == null || !result.isSuccess) {
            return
        }

        showPurchaseDialog()
    }
    /**
     * Registered as property initializers, which run during construction and so meet the AndroidX
     * rule that result launchers be registered before the activity is started.
     */
    private val downloadLauncher = registerForActivityResult(DownloadContract()) { result ->
        onDownloadResult(result)
    }
    /**
     * Its result is only logged.
     */
    private val sceneSearchLauncher = registerForActivityResult(SceneSearchContract()) { result ->
        AppLogger.debug(TAG, "sceneSearchActivityLauncher result: $result")
    }
    private val purchaseLauncher = registerForActivityResult(PurchaseContract()) { result ->
        onPurchaseResult(result)
    }
    /**
     * The share result is ignored.
     */
    private val shareLauncher = registerForActivityResult(ShareContract()) {
    }


    /**
     * Common supertype so that one adapter can hold every row kind.
     */
    abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * The observer is tied to the activity, not to this holder, so it stays registered until
     * updateAdapter builds the next adapter or the activity is destroyed.
     */
    private inner class SiteViewHolder(
        private val viewBindingViewHolderSite: ItemSiteBinding = ItemSiteBinding.inflate(layoutInflater)
    ) : BaseViewHolder(viewBindingViewHolderSite.root) {

        /**
         * The binding is inflated with the activity's layoutInflater as a default argument, so the
         * adapter builds this holder without a parent view.
         */
        init {
            // The badge launches scene 0 without autoplay or scrolling.
            viewBindingViewHolderSite.siteBadge.isClickable = true
            viewBindingViewHolderSite.siteBadge.setOnClickListener(OnSingleClickListener {
                launchScenePlayer(0, false, false)
            })

            // The icon stays hidden; only the status observer below ever shows the title.
            viewBindingViewHolderSite.siteIcon.visibility = View.GONE
            viewBindingViewHolderSite.siteTitle.visibility = View.GONE
            // LiveData delivers its current value to a new observer once the activity is started,
            // so the title reflects the status from the start.
            downloadTracker!!.getStatus().observe(this@SceneListActivity2) {
                updateStatusVisibility(it)
            }
        }

        private fun updateStatusVisibility(status: Int?) {
            // 10: site package downloaded
            when(status) {
                // Any other status, including null, hides the title.
                10 -> {
                    viewBindingViewHolderSite.siteTitle.visibility = View.VISIBLE
                }
                else -> {
                    viewBindingViewHolderSite.siteTitle.visibility = View.GONE
                }
            }
        }

        fun bindSite(site: Site) {
            viewBindingViewHolderSite.siteName.text = site.name
            viewBindingViewHolderSite.siteSubtitle.text = site.subtitle
            // Center-cropped image on a solid placeholder, cross-fading in over 200 ms.
            Glide.with(viewBinding.sceneList)
                .load(site.imageUrl)
                .placeholder(ColorDrawable(-0xfaebd8))
                .apply(RequestOptions.centerCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade(200))
                .into(viewBindingViewHolderSite.siteImage)

            // The badge needs site metadata. On the loading and failure lists, where only the
            // city's Site entry is known, it stays hidden.
            if (MetaSite.get(input.siteId) == null) {
                viewBindingViewHolderSite.siteBadge.visibility = View.GONE
            }
            else {
                viewBindingViewHolderSite.siteBadge.visibility = View.VISIBLE
            }
        }
    }

    private inner class ToolbarViewHolder(
        private val viewBinding: ItemToolbarBinding = ItemToolbarBinding.inflate(layoutInflater)
    ) : BaseViewHolder(viewBinding.root) {

        /**
         * Inside this holder, viewBinding is the row's ItemToolbarBinding, which shadows the
         * activity's field of the same name.
         */
        init {
            viewBinding.layoutGuide.isClickable = true
            // Needs both city and site metadata. The first callback rebuilds the list on Main only
            // when it reports the site currently shown; the second opens the purchase dialog.
            viewBinding.layoutGuide.setOnClickListener(OnSingleClickListener click@{
                val cityMeta = CityMeta.get(input.cityId) ?: return@click
                val metaSite = MetaSite.get(input.siteId) ?: return@click
                sceneHelper.start(cityMeta.city, metaSite.site, { siteId, sceneId ->
                    val current = MetaSite.get(input.siteId)
                    if (current != null && siteId == current.site.id) {
                        lifecycleScope.launch(Dispatchers.Main) {
                            updateAdapter(false)
                        }
                    }
                }, {
                    showPurchaseDialog()
                })
            })
            // layoutShare and layoutComment are made visible here, but bindMetaSite sets their
            // final visibility on each bind.
            viewBinding.layoutShare.visibility = View.VISIBLE
            viewBinding.layoutComment.setOnClickListener(OnSingleClickListener {
                openComments()
            })
            viewBinding.layoutComment.isClickable = true
            viewBinding.layoutComment.visibility = View.VISIBLE
            viewBinding.layoutDownload.setOnClickListener(OnSingleClickListener {
                // Disabled at once to block repeat taps; only the status observer re-enables it,
                // when it sees status 0.
                viewBinding.layoutDownload.isClickable = false
                toggleFavorite()
            })
            viewBinding.layoutDownload.isClickable = true
            viewBinding.layoutShare.setOnClickListener(OnSingleClickListener {
                launchShare()
            })
            viewBinding.layoutShare.isClickable = true
            viewBinding.layoutPurchase.setOnClickListener(OnSingleClickListener {
                launchPurchase()
            })
            viewBinding.layoutPurchase.isClickable = true
            viewBinding.layoutAutoPlay.setOnClickListener(OnSingleClickListener click@{
                val metaSite = MetaSite.get(input.siteId) ?: return@click
                startAutoPlay(metaSite.site)
            })
            viewBinding.layoutAutoPlay.isClickable = true
            viewBinding.layoutActivity.isClickable = true
            viewBinding.layoutActivity.setOnClickListener(OnSingleClickListener click@{
                val metaSite = MetaSite.get(input.siteId) ?: return@click
                val cityMeta = CityMeta.get(input.cityId) ?: return@click
                // Same callback pattern as the guide entry, except the site check runs inside the
                // Main coroutine, against the site captured at click time.
                dialogHelper.start(cityMeta.city, metaSite.site, { siteId, sceneId ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        if (siteId == metaSite.site.id) {
                            updateAdapter(false)
                        }
                    }
                }, {
                    showPurchaseDialog()
                })
            })
            // Hidden until the observers below fill them.
            viewBinding.layoutExtra.isClickable = false
            viewBinding.layoutExtra.visibility = View.GONE
            viewBinding.commentBadge.visibility = View.GONE
            viewBinding.progressDownload.visibility = View.GONE
            viewBinding.textDownloadState.visibility = View.GONE

            // These three observers are added each time a toolbar holder is created, and they stay
            // until updateAdapter removes them.
            sceneViewModel!!.loadingState.observe(this@SceneListActivity2) {
                updatePurchaseVisibility(it)
            }
            downloadTracker!!.getStatus().observe(this@SceneListActivity2) {
                updateDownloadState(it)
            }
            // The !! relies on every adapter that adds a TOOLBAR row having already required the
            // same MetaSite.
            val metaSite = MetaSite.get(input.siteId)!!
            // Shows one less than metaSite.sceneCount; for example, 12 scenes display as 11.
            val count = metaSite.sceneCount - 1
            viewBinding.textSceneCount.text = getString(R.string.activity_scenelist_item_num_scene2, count)

            downloadTracker!!.getProgress().observe(this@SceneListActivity2) {
                onDownloadProgressUpdate(it)
            }

        }

        /**
         * A true loadingState shows the comment badge; false hides it.
         */
        private fun updatePurchaseVisibility(loading: Boolean) {
            if (loading) {
                viewBinding.commentBadge.visibility = View.VISIBLE
            }
            else {
                viewBinding.commentBadge.visibility = View.GONE
            }
        }

        // Download status: 0 not downloaded, 2 downloading, 10 downloaded
        private fun updateDownloadState(integer: Int?) {
            // Statuses other than 0, 2 and 10 leave the views as they are.
            when (integer) {
                0 -> {
                    viewBinding.layoutDownload.visibility = View.VISIBLE
                    viewBinding.progressDownload.visibility = View.GONE
                    viewBinding.textDownloadSize.visibility = View.VISIBLE
                    viewBinding.textDownloadState.visibility = View.VISIBLE
                    viewBinding.layoutDownload.isClickable = true
                    // The size text comes from the cached site metadata, which the !! assumes is
                    // still present.
                    viewBinding.textDownloadSize.text = MetaSite.get(input.siteId)!!.site.downloadSize
                }
                2 -> {
                    viewBinding.layoutDownload.visibility = View.VISIBLE
                    viewBinding.progressDownload.visibility = View.VISIBLE
                    viewBinding.textDownloadState.visibility = View.VISIBLE
                    viewBinding.textDownloadSize.visibility = View.VISIBLE
                    // Taps are blocked while downloading; the progress observer fills the size and
                    // state texts.
                    viewBinding.layoutDownload.isClickable = false
                }
                10 -> {
                    viewBinding.layoutDownload.visibility = View.GONE
                    viewBinding.progressDownload.visibility = View.GONE
                    viewBinding.textDownloadState.visibility = View.GONE
                    viewBinding.textDownloadSize.visibility = View.GONE
                    viewBinding.layoutDownload.isClickable = false
                }
            }
        }

        /**
         * Progress changes the text only while status is 2. For example, 45 shows "45%" with the
         * downloading label, while 90 and above switch the label to the installing text.
         */
        private fun onDownloadProgressUpdate(it: Int) {
            if (downloadTracker!!.getStatus().value == 2) {
                viewBinding.textDownloadSize.text = "$it%"
                if (it < 90) {
                    viewBinding.textDownloadState.setText(R.string.activity_scenelist_button_site_downloading)
                }
                else {
                    viewBinding.textDownloadState.text = "安装中"
                }
            }
        }

        /**
         * Rebinding only toggles section visibility from the site's flags; the listeners stay as
         * set in init.
         */
        fun bindMetaSite(metaSite: MetaSite) {
            val site = metaSite.site
            // One flag controls both the purchase entry and the autoplay entry.
            if (site.isAutoPlayEnabled) {
                viewBinding.layoutPurchase.visibility = View.VISIBLE
                viewBinding.layoutAutoPlay.visibility = View.VISIBLE
            }
            else {
                viewBinding.layoutPurchase.visibility = View.GONE
                viewBinding.layoutAutoPlay.visibility = View.GONE
            }
            if (site.isGuideEnabled) {
                viewBinding.layoutGuide.visibility = View.VISIBLE
            }
            else {
                viewBinding.layoutGuide.visibility = View.GONE
            }
            if (site.isActivityEnabled) {
                viewBinding.layoutActivity.visibility = View.VISIBLE
            }
            else {
                viewBinding.layoutActivity.visibility = View.GONE
            }
            if (AppContext.getInstance().isFeatureEnabled(12)) {
                viewBinding.layoutComment.visibility = View.VISIBLE
                // The !! relies on SceneViewModel starting loadingState at false.
                if (sceneViewModel!!.loadingState.value!!) {
                    viewBinding.commentBadge.visibility = View.VISIBLE
                }
                else {
                    viewBinding.commentBadge.visibility = View.GONE
                }
            }
            else {
                viewBinding.layoutComment.visibility = View.GONE
                viewBinding.commentBadge.visibility = View.GONE
            }
            // Share needs the site flag and at least one extra item.
            if (site.isShareEnabled && metaSite.extraItems.size > 0) {
                viewBinding.layoutShare.visibility = View.VISIBLE
            }
            else {
                viewBinding.layoutShare.visibility = View.GONE
            }
        }

    }

    /**
     * Footer row inviting a purchase. Its whole container hides when no scenes are locked.
     */
    private inner class PurchaseViewHolder(view: View): BaseViewHolder(view) {
        private var clPurchase: View  = view.findViewById(R.id.layoutPurchase)
        private var tvwTitle: TextView = view.findViewById(R.id.textViewLine1)

        init {
            clPurchase.setOnClickListener(OnSingleClickListener {
                showPurchaseDialog()
            })
            clPurchase.isClickable = true
        }

        fun bindSite(site: Site) {
            // Scenes beyond the first four stay hidden until purchase
            val lockedCount = site.sceneCount - 4

            // Example: sceneCount 10 gives 6 hidden scenes and a visible banner; sceneCount 4 or
            // less hides both the title and the container.
            val containerVisibility = if (lockedCount > 0) {
                val line1 = "该景点还有 $lockedCount 处讲解未显示"
                tvwTitle.text = line1
                tvwTitle.visibility = View.VISIBLE
                View.VISIBLE
            }
            else {
                tvwTitle.visibility = View.GONE
                View.GONE
            }
            clPurchase.visibility = containerVisibility

        }

    }

    private inner class CategoryViewHolder(view: View): BaseViewHolder(view) {
        private val tvwCategory: TextView = view.findViewById(R.id.textViewOrderNo) as TextView

        /**
         * Shows the header text chosen by CategoryAdapter, which substitutes a fallback label for
         * empty categories.
         */
        fun bindCategory(category: String) {
            tvwCategory.text = category
        }
    }

    /**
     * Text row shown while site metadata loads.
     */
    private inner class LoadingViewHolder(view: View): BaseViewHolder(view) {
        private val tvwLoading: TextView = view.findViewById(R.id.textView)
        private val ivwIcon: ImageView = view.findViewById(R.id.imageViewIcon)
        init {
            // The icon is hidden at creation and again on each bind.
            ivwIcon.visibility = View.GONE
        }

        fun bindMessage(msg: String) {
            ivwIcon.visibility = View.GONE
            tvwLoading.text = msg
        }
    }
    /**
     * Text row with an error icon, shown when metadata could not be loaded.
     */
    private inner class ErrorViewHolder(view: View): BaseViewHolder(view) {
        private val tvwError: TextView = view.findViewById(R.id.textView)
        private val ivwIcon: ImageView = view.findViewById(R.id.imageViewIcon)

        init {
            ivwIcon.setImageResource(R.drawable.icon_logo_error)
        }

        fun bindMessage(msg: String) {
            tvwError.text = msg
        }
    }

    /**
     * Footer that offers the site's offline package or reports it as downloaded. Both parts start
     * hidden until the status observer runs.
     */
    private inner class DownloadViewHolder(view: View): BaseViewHolder(view) {
        private val textViewDownloaded: View = view.findViewById(R.id.textViewDownloaded)

        private val layoutToBeDownloaded: View = view.findViewById(R.id.layoutToBeDownload)
        private val buttonDownload: Button

        init {
            textViewDownloaded.setVisibility(View.GONE)
            layoutToBeDownloaded.setVisibility(View.GONE)
            buttonDownload = view.findViewById(R.id.buttonDownload) as Button
            buttonDownload.setOnClickListener(OnSingleClickListener {
                toggleFavorite()
            })
            // Like the other holders, these observers last until the adapter is rebuilt.
            downloadTracker!!.getStatus().observe(this@SceneListActivity2) {
                updateDownloadButton(it)
            }
            downloadTracker!!.getProgress().observe(this@SceneListActivity2) {
                onDownloadProgressChanged(it)
            }
        }

        // Download status: 0 not downloaded, 2 downloading, 10 downloaded
        private fun updateDownloadButton(integer: Int?) {
            // Other statuses leave the views unchanged, and status 10 hides the button without
            // resetting isEnabled.
            when (integer) {
                0 -> {
                    textViewDownloaded.visibility = View.GONE
                    layoutToBeDownloaded.visibility = View.VISIBLE
                    buttonDownload.visibility = View.VISIBLE
                    buttonDownload.isEnabled = true
                    val metaSite = MetaSite.get(input.siteId)!!
                    // Uses the cached site's downloadSize; the !! assumes site metadata is
                    // present, which every adapter that adds this row requires.
                    buttonDownload.text = "立即下载景点离线包 (" + metaSite.site.downloadSize + ")"
                }
                2 -> {
                    textViewDownloaded.visibility = View.GONE
                    layoutToBeDownloaded.visibility = View.VISIBLE
                    buttonDownload.visibility = View.VISIBLE
                    buttonDownload.isEnabled = false
                }
                10 -> {
                    textViewDownloaded.visibility = View.VISIBLE
                    layoutToBeDownloaded.visibility = View.GONE
                    buttonDownload.visibility = View.GONE
                }
            }
        }

        /**
         * Only status 2 updates the label. Below 90 it shows the downloading text with the number,
         * so 37 gives "下载中 (37%)"; from 90 on it shows the installing text.
         */
        private fun onDownloadProgressChanged(it: Int) {
            if (downloadTracker!!.getStatus().value == 2) {
                if (it < 90) {
                    buttonDownload.setText("下载中 ($it%)")
                }
                else {
                    buttonDownload.setText("安装中")
                }
            }
        }
    }

    /**
     * Grid tile for one scene, one span wide.
     */
    private inner class SceneViewHolder(view: View): BaseViewHolder(view) {

        /**
         * Set on each bind, so the play button, whose listener is attached once, launches
         * whichever scene the recycled holder currently shows.
         */
        private var scene: Scene? = null
        private val ivwCover: ImageView = view.findViewById(R.id.imageViewScene)
        private val tvwTitle: TextView = view.findViewById(R.id.textViewTitle)
        private val tvwCategory: TextView = view.findViewById(R.id.textViewCategory)
        private val checkInFlag: KDRightBottomStripeView = view.findViewById(R.id.imageViewCheckIn)
        private val recommendFlag: KDRecommendView = view.findViewById(R.id.imageViewRecommend)
        private val playButton: ImageButton = view.findViewById(R.id.imageViewAction)

        init {
            playButton.setOnClickListener(OnSingleClickListener {
                launchScenePlayer(scene!!.id, false, false)
            })
        }

        fun bindScene(scene: Scene) {
            this.scene = scene

            if (AppContext.getInstance().isSimpleMode()) {
                // Simple mode cuts titles to their first five characters, so a seven-character
                // title keeps only five.
                tvwTitle.text = if (scene.title.length > 5) scene.title.substring(0, 5) else scene.title
            }
            else {
                tvwTitle.text = scene.title
            }
            // INVISIBLE, unlike GONE, keeps the line's space in the layout.
            if (scene.categorySubline.isEmpty()) {
                tvwCategory.visibility = View.INVISIBLE
            }
            else {
                tvwCategory.visibility = View.VISIBLE
                tvwCategory.text = scene.categorySubline
            }

            // A favorite mark takes priority; the recommended mark shows only for scenes that are
            // not favorites.
            if (SceneRecordHelper.isFavorite(scene.siteId, scene.id)) {
                recommendFlag.setText("收藏")
                recommendFlag.setTextColor(Color.WHITE)
                recommendFlag.setBackgroundColor(-0xff4c01)
                recommendFlag.visibility = View.VISIBLE
            } else {
                if (scene.isRecommended) {
                    recommendFlag.setText("推荐")
                    recommendFlag.setTextColor(Color.DKGRAY)
                    recommendFlag.setBackgroundColor(Color.YELLOW)
                    recommendFlag.visibility = View.VISIBLE
                } else {
                    recommendFlag.visibility = View.GONE
                }
            }
            // The check-in mark is independent of the favorite and recommended marks.
            if (SceneRecordHelper.isCheckedIn(scene.siteId, scene.id)) {
                checkInFlag.setText("签到")
                checkInFlag.setTextColor(Color.WHITE)
                checkInFlag.setBackgroundColor(-0x7f7f01)
                checkInFlag.visibility = View.VISIBLE
            } else {
                checkInFlag.visibility = View.GONE
            }
            // The image URL is derived from the cached site and cross-fades in over 100 ms.
            Glide.with(viewBinding.sceneList)
                .load(scene.getImageUrl(MetaSite.get(input.siteId)!!.site))
                .placeholder(ColorDrawable(-0x2f2f30))
                .apply(RequestOptions.centerCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade(100))
                .into(ivwCover)
        }
    }

    /**
     * Footer with a button that shows the report for the main scene.
     */
    private inner class ReportViewHolder(
        viewBinding: ItemReportBinding = ItemReportBinding.inflate(layoutInflater)
    ): BaseViewHolder(viewBinding.root) {

        init {
            viewBinding.reportButton.setOnClickListener(OnSingleClickListener {
                openCheckIn()
            })
        }
    }

    /**
     * Holds the row list that each subclass fills in its init block; RecyclerView reads it through
     * getItemCount and getItemViewType.
     */
    abstract inner class BaseAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        /**
         * Initialized before any subclass init runs, so subclasses can fill it from their
         * constructors.
         */
        private var data: ArrayList<ItemHolder> = ArrayList()

        fun getData(): ArrayList<ItemHolder> {
            return data
        }

        /**
         * Feeds the GridLayoutManager lookup: SCENE rows take 1 of 3 spans, and all other rows
         * take 3.
         */
        fun getSpanSize(position: Int): Int {
            val viewType = getItemViewType(position)
            return if (viewType == ItemType.SCENE.code) 1 else 3
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // Holders are cast by row type. DOWNLOAD and REPORT fall to the empty branch because
            // their holders set themselves up in init.
            when (ItemType.fromCode(getItemViewType(position))) {
                ItemType.SITE -> {
                    val content = holder as SiteViewHolder
                    content.bindSite(data[position].data as Site)
                }
                ItemType.TOOLBAR -> {
                    val content = holder as ToolbarViewHolder
                    content.bindMetaSite(data[position].data as MetaSite)
                }
                ItemType.SCENE -> {
                    val content = holder as SceneViewHolder
                    content.bindScene(data[position].data as Scene)
                }
                ItemType.CATEGORY -> {
                    val content = holder as CategoryViewHolder
                    content.bindCategory(data[position].data as String)
                }
                ItemType.META_FAIL -> {
                    val content = holder as ErrorViewHolder
                    content.bindMessage(data[position].data as String)
                }
                ItemType.LOADING -> {
                    val content = holder as LoadingViewHolder
                    content.bindMessage(data[position].data as String)
                }
                ItemType.PURCHASE -> {
                    val content = holder as PurchaseViewHolder
                    content.bindSite(data[position].data as Site)
                }
                else -> {}
            }
        }

        /**
         * Holders that have a binding class inflate it themselves; the others inflate a layout
         * from the parent's context.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            when(ItemType.fromCode(viewType)) {
                ItemType.SITE -> {
                    return SiteViewHolder()
                }
                ItemType.TOOLBAR -> {
                    return ToolbarViewHolder()
                }
                ItemType.SCENE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_listitem_scene_list_scene, null)
                    return SceneViewHolder(view)
                }
                ItemType.CATEGORY-> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_scene_category, null)
                    return CategoryViewHolder(view)
                }
                ItemType.DOWNLOAD -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_listitem_scene_list_footer_download, null)
                    return DownloadViewHolder(view)
                }
                ItemType.META_FAIL -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_listitem_textview, null)
                    return ErrorViewHolder(view)
                }
                ItemType.LOADING -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_listitem_textview, null)
                    return LoadingViewHolder(view)
                }
                ItemType.PURCHASE -> {
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_scene_foot_lock_2, null)
                    return PurchaseViewHolder(view)
                }
                ItemType.REPORT -> {
                    return ReportViewHolder()
                }

                else -> {
                    // Only FOOTER reaches this branch, and it reuses the scene tile layout.
                    val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.layout_listitem_scene_list_scene, null)
                    return SceneViewHolder(view)
                }
            }
        }

        /**
         * In this class, rows are only added in adapter constructors; any change to the list is
         * made by installing a new adapter through updateAdapter.
         */
        override fun getItemCount(): Int {
            return data.size
        }

        override fun getItemViewType(position: Int): Int {
            return data[position].viewTypeCode
        }
    }

    /**
     * Built while site metadata is missing during the first load: the site header if the city
     * already lists the site, then a loading row.
     */
    inner class SiteLoadingAdapter : BaseAdapter() {
        init {
            getData().clear()
            if (CityMeta.get(input.cityId) != null) {
                if (CityMeta.get(input.cityId)!!.sites[input.siteId] != null) {
                    getData().add(ItemHolder(ItemType.SITE, CityMeta.get(input.cityId)!!.sites[input.siteId]!!))
                }
            }
            getData().add(ItemHolder(ItemType.LOADING, "正在加载景点信息"))
        }
    }
    /**
     * Preview list for unpurchased sites with more than four scenes: header, toolbar, preview
     * scenes, the purchase banner and the download footer.
     */
    inner class SiteAdapter : BaseAdapter() {

        init {
            getData().clear()
            // The !! unwraps rely on updateAdapter having checked the city and site metadata; the
            // city must also list the site.
            val city = CityMeta.get(input.cityId)!!
            getData().add(ItemHolder(ItemType.SITE, city.sites[input.siteId]!!))
            val site = MetaSite.get(input.siteId)!!
            getData().add(ItemHolder(ItemType.TOOLBAR, site))
            site.previewScenes.forEach {
                // Scenes with an id of 0 or less are skipped, the same filter the other scene
                // lists use.
                if (it.id > 0) {
                    getData().add(ItemHolder(ItemType.SCENE, it))
                }
            }
            getData().add(ItemHolder(ItemType.PURCHASE, site.site))
            getData().add(ItemHolder(ItemType.DOWNLOAD, site.site))
        }

    }

    /**
     * Failure list: an optional site header, then a message asking the user to pull down to retry,
     * which onRefresh handles.
     */
    inner class MetaFailAdapter : BaseAdapter() {
        init {
            getData().clear()
            if (CityMeta.get(input.cityId) != null) {
                if (CityMeta.get(input.cityId)!!.sites[input.siteId] != null) {
                    getData().add(ItemHolder(ItemType.SITE, CityMeta.get(input.cityId)!!.sites[input.siteId]!!))
                }
            }
            getData().add(ItemHolder(ItemType.META_FAIL, "无法获取景点信息\n\n请确保网络正常\n下拉重试"))
        }
    }

    /**
     * Full list without categories: every scene with a positive id, then the report and download
     * footers.
     */
    inner class ReportAdapter : BaseAdapter() {

        init {
            getData().clear()
            val city = CityMeta.get(input.cityId)!!
            getData().add(ItemHolder(ItemType.SITE, city.sites[input.siteId]!!))
            val site = MetaSite.get(input.siteId)!!
            getData().add(ItemHolder(ItemType.TOOLBAR, site))
            site.scenes.forEach {
                if (it.id > 0) {
                    getData().add(ItemHolder(ItemType.SCENE, it))
                }
            }
            getData().add(ItemHolder(ItemType.REPORT, site.site))
            getData().add(ItemHolder(ItemType.DOWNLOAD, site.site))
        }
    }

    /**
     * Full list grouped by category, ending with the same report and download footers.
     */
    inner class CategoryAdapter : BaseAdapter() {
        init {
            getData().clear()
            val city = CityMeta.get(input.cityId)!!
            getData().add(ItemHolder(ItemType.SITE, city.sites[input.siteId]!!))
            val site = MetaSite.get(input.siteId)!!
            getData().add(ItemHolder(ItemType.TOOLBAR, site))
            // A category header is inserted whenever the category changes
            var curCategory = ""
            // A header is added whenever two neighbouring scenes differ in category, so the input
            // order decides the grouping; categories A, A, B, A give headers A, B, A. An empty
            // category becomes a fallback label, so the first scene always opens with a header.
            site.scenesByCategory.forEach {
                if (it.id > 0) {
                    val category: String = if (TextUtils.isEmpty(it.categoryForDisplay)) "其他" else it.categoryForDisplay
                    if (category != curCategory) {
                        getData().add(ItemHolder(ItemType.CATEGORY, category))
                        curCategory = category
                    }
                    getData().add(ItemHolder(ItemType.SCENE, it))
                }
            }
            getData().add(ItemHolder(ItemType.REPORT, site.site))
            getData().add(ItemHolder(ItemType.DOWNLOAD, site.site))
        }
    }


    companion object {
        /**
         * Log tag used by every AppLogger call here.
         */
        private const val TAG = "SceneListActivity2"
    }
}
