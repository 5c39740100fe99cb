/*
 * Shows the site list footer with three buttons, for downloading all, setting the location
 * permission and enabling location, each forwarded to SiteFooterListener when one is set. The
 * download-all button is hidden in createView, and nothing here shows it again. setData ignores
 * its city and sets the other two buttons' visibility from the sync manager's location state, so
 * it must run after createView.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.site.model.City;

public class SiteFooterViewHolder extends AbstractViewHolder<City> {


    public interface SiteFooterListener {
        void onDownloadAll();

        void onSetPermission();
        void onEnableLocation();
    }

    SiteFooterListener listener = null;


    public SiteFooterViewHolder(Context context) {
        super(context);
    }


    private void notifyEnableLocation() {
        if (listener != null) {
            listener.onEnableLocation();
        }
    }

    private void notifyDownloadAll() {
        if (listener != null) {
            listener.onDownloadAll();
        }
    }

    private void notifySetPermission() {
        if (listener != null) {
            listener.onSetPermission();
        }
    }


    /**
     * Kept as fields because setData changes their visibility on every bind.
     */
    private View setPermissionView,enableLocationView;

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) View.inflate(context, R.layout.layout_listitem_site_list_footer_button, null);

        View downloadAll = view.findViewById(R.id.layoutDownloadAll);
        downloadAll.setClickable(true);
        downloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDownloadAll();
            }
        });
        downloadAll.setVisibility(View.GONE);

        setPermissionView = view.findViewById(R.id.layoutSetPermission);
        setPermissionView.setClickable(true);
        setPermissionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifySetPermission();
            }
        });

        enableLocationView = view.findViewById(R.id.layoutEnableLocation);
        enableLocationView.setClickable(true);
        enableLocationView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifyEnableLocation();
            }
        });

        return view;
    }

    /**
     * Each tap reads the current listener, so it can be replaced or set to null at any time.
     */
    public void setListener(SiteFooterListener listener) {
        this.listener = listener;
    }


    @Override
    public void setData(City data) {
        // At most one prompt shows: with location off, only the enable-location button; with
        // location on but no permission, only the set-permission button; with location on and
        // permission granted, neither.
        if (AppContext.getInstance().getSyncManager().isLocationEnabled()) {
            enableLocationView.setVisibility(View.GONE);

            if (AppContext.getInstance().getSyncManager().hasLocationPermission()) {
                setPermissionView.setVisibility(View.GONE);
            } else {
                setPermissionView.setVisibility(View.VISIBLE);
            }
        } else {
            enableLocationView.setVisibility(View.VISIBLE);
            setPermissionView.setVisibility(View.GONE);
        }

    }
}
