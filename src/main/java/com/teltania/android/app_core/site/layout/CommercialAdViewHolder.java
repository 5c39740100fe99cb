/*
 * Shows a commercial image in the site list and reports taps and closes through
 * CommercialAdListener. createView binds one clickable area that opens the ad and two that close
 * it, and all three pass the TargetedItem held in the ad field. setData reloads the image and logs
 * a display event only when the item's key changes.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.list.TargetedItem;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.userevent.UserEventManager;

import java.net.URL;

public class CommercialAdViewHolder extends AbstractViewHolder<TargetedItem> {
    ImageView adImage;
    /**
     * The click handlers read this at tap time, so they pass the most recently bound item, which
     * can be null.
     */
    TargetedItem ad = null;

    public interface CommercialAdListener {
        void onAdClick(TargetedItem ad);
        void onAdClose(TargetedItem ad);
    }

    CommercialAdListener listener = null;


    public CommercialAdViewHolder(Context context) {
        super(context);
    }

    protected void notifyAdClick(TargetedItem ad) {
        if (listener != null) {
            listener.onAdClick(ad);
        }
    }

    protected void notifyAdClose(TargetedItem ad) {
        if (listener != null) {
            listener.onAdClose(ad);
        }
    }

    public void setAdListener(CommercialAdListener listener) {
        this.listener = listener;
    }

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_site_list_commercial, null);

        adImage = (ImageView) view.findViewById(R.id.imageViewCommercial);
        View textView = view.findViewById(R.id.layoutClickable);
        textView.setClickable(true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAdClick(ad);
            }
        });

        View closeView = view.findViewById(R.id.layoutBottomRight);
        closeView.setClickable(true);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAdClose(ad);
            }
        });

        View closeAdView = view.findViewById(R.id.textViewCloseAds);
        closeAdView.setClickable(true);
        closeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyAdClose(ad);
            }
        });
        return view;
    }

    @Override
    public void setData(TargetedItem data) {
        boolean updateImage = true;
        // A new item with the same key as the held one keeps the current image and logs no second
        // display event.
        if (ad != null && data != null && data.getKey().equals(ad.getKey())) {
            updateImage = false;
        }
        // Stored before the null check, so binding null clears the item that the click handlers
        // report.
        ad = data;
        if (data == null) {
            return;
        }

        if (updateImage) {
            URL picUrl = null;
            try {
                // A missing or malformed picture url returns before anything is loaded or logged,
                // which leaves the previous image in place.
                picUrl = new URL(ad.getPicUrl());
            } catch (Exception ex) {
                return;
            }


            // The image is requested at screen width by 57 percent of it: a 1080-pixel screen asks
            // for 1080 by 615, because the cast drops the fraction of 615.6. The view is cleared
            // first so the old ad does not show while the new one loads.
            int width = AppContext.getInstance().getDisplayMetrics().widthPixels;
            adImage.setImageBitmap(null);
            ImageLoader.getInstance().loadUrl(adImage, picUrl, width, (int) (width * 0.57f), 0);

            //埋点
            UserEvent event = new UserEvent();
            // The display event records the ad key, the "siteList" placement and, when the ad has
            // a city, "cityName:rank".
            event.setEventName("commercial_display");
            event.setTarget(ad.getKey());
            event.setTarget2("siteList");
            if (ad.getCity() != null) {
                event.setTarget3(ad.getCity().getName() + ":" + ad.getRank());
            }
            UserEventManager.getInstance().addEvent(event);
        }
    }
}
