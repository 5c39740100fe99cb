/*
 * Gates site actions in an activity behind a per-region purchase check, then a location permission
 * request. requirePurchase runs ensureSiteUnlocked: if the site's region is purchased, the
 * listener gets true and the helper starts its location request; otherwise a lock dialog appears
 * whose confirm button hands off to onSitePurchased. The lambda passed to the helper calls
 * onLocationReady. The helper is created in the constructor, registered in onCreate and detached
 * in onDestroy, so it must not be used outside that window.
 */
package com.teltania.android.app_core.site.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.core.util.Consumer;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.model.Site;

import com.teltania.android.app_core.permission.LocationPermissionHelper;
import com.teltania.android.app_core.util.LocalPurchaseCleaner;
import com.teltania.android.app_core.util.Logger;

/**
 * 执行操作前需要检查资格的基类. 当前主要提供了两个检查合格的入口：
 *     付费检查： 根据站点是否付费，执行相应的操作
 *     定位检查：检查定位是否符合标准，从而执行操作
 * @deprecated
 */
@Deprecated
public abstract class SiteActionBaseAppCompatActivity extends BaseAppCompatActivity {
    LocationPermissionHelper locationPermissionHelper;
    /**
     * The listener is called only in the purchased case, with true. When the region is locked it
     * is never called: the dialog either cancels or delegates to onSitePurchased.
     */
    protected void ensureSiteUnlocked(Site site, String message, Consumer<Boolean> unlocked_checkListener) {

        if (LocalPurchaseCleaner.isPurchased(site.getRegion())) {
            unlocked_checkListener.accept(true);
        }
        else {
            Logger.debug("SiteActionBaseAppCompatActivity", "site is locked, prompt for purchase");
            // setCancelable(false) stops back presses and outside taps from dismissing the prompt,
            // so the user must choose unlock or cancel.
            new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                    .setCancelable(false)
                    .setIcon(R.drawable.icon_lock_black)
                    .setTitle("解锁提示")
                    .setMessage(message)
                    .setPositiveButton("立即解锁", (di, i)->{
                        onSitePurchased();
                    })
                    .setNegativeButton("取消", null)
                    .create()
                    .show();
        }

    }

    protected void requirePurchase(Site site) {
        // Chains the purchase gate into the location gate: an unlocked site goes through
        // onLocationCheckResult to the helper's permission request.
        ensureSiteUnlocked(site, getString(R.string.autoplay_purchase_required_description), allowed->onLocationCheckResult(allowed));

    }

    public abstract void onSitePurchased();

    SiteActionBaseAppCompatActivity(String title) {
        super(title);
        locationPermissionHelper = new LocationPermissionHelper(R.drawable.icon_location_black, R.string.autoplay_fine_location_rational_title, R.string.autoplay_fine_location_rational_description, R.string.autoplay_fine_location_not_granted_title, R.string.autoplay_fine_location_not_granted_description, R.string.autoplay_location_not_enabled_title, R.string.autoplay_location_not_enabled_description,
                ()->{
                    // Returns null because the helper's callback type expects a return value.
                    this.onLocationReady();
                    return null;
                });
    }

    SiteActionBaseAppCompatActivity() {
        super("");
        locationPermissionHelper = new LocationPermissionHelper(R.drawable.icon_location_black, R.string.autoplay_fine_location_rational_title, R.string.autoplay_fine_location_rational_description, R.string.autoplay_fine_location_not_granted_title, R.string.autoplay_fine_location_not_granted_description, R.string.autoplay_location_not_enabled_title, R.string.autoplay_location_not_enabled_description,
                ()->{
                    this.onLocationReady();
                    return null;
                });
    }

    private void onLocationCheckResult(Boolean allowed) {
        // Reached only after ensureSiteUnlocked reports true, so it always starts the permission
        // request.
        locationPermissionHelper.request();
    }
    public abstract void onLocationReady();
    // Locationhelper.attach()以后需要再destroy
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration follows super.onCreate so the activity is initialised before the helper
        // attaches to it.
        locationPermissionHelper.register(this, this);
    }

    @Override
    public void onDestroy() {
        // Detaching before super.onDestroy pairs with the register call in onCreate.
        locationPermissionHelper.detach();
        super.onDestroy();
    }
}
