/*
 * Shows a city's menu row with two actions, downloading all of the city's site packages and
 * unlocking all of its sites, and sends taps to CityMenuListener. setData sets each action's icon
 * and label from the city: LocalPurchaseCleaner.isCityUnlocked, checked by city name, for
 * unlocking, and City.isEnabled for downloading. The click handlers check the same conditions
 * again and, when the action is already done, show a dismissible one-button dialog instead of
 * calling the listener. createView must run before setData, which writes the views it binds.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.util.LocalPurchaseCleaner;

public class CityMenuViewHolder extends AbstractViewHolder<City>{
    public interface CityMenuListener {
        void onDownloadAll();
        void onUnlockCity();
    }

    CityMenuListener listener = null;

    View downloadAllView;
    ImageView downloadedIcon;
    ImageView unlockedIcon;
    ImageView unlockIcon;
    TextView downloadAllText;
    TextView unlockText;
    City city;


    public CityMenuViewHolder(Context context) {
        super(context);
    }


    /**
     * An enabled city still has sites to download, so the listener is called; a disabled one gets
     * the already-downloaded dialog, which matches the downloaded state that setData shows.
     */
    private void notifyDownloadAll() {
        if (city.isEnabled()) {
            if (listener != null) {
                listener.onDownloadAll();
            }
        } else {
            //该城市已经下载过所有景点
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("已下载");
            builder.setMessage("该城市的所有景点的离线包都已经下载了哦");
            builder.setCancelable(true);
            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    }

    /**
     * The unlock state is read by city name at tap time rather than taken from the label, so a
     * purchase made after setData is still seen here. With no city bound, the listener is called.
     */
    private void notifyUnlockCity() {
        if (city != null && LocalPurchaseCleaner.isCityUnlocked(city.getName())) {
            //该城市已经解锁
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("已解锁");
            builder.setMessage("该城市的所有景点都已经解锁了哦");
            builder.setCancelable(true);
            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        } else {
            if (listener != null) {
                listener.onUnlockCity();
            }
        }

    }


    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) View.inflate(context, R.layout.layout_listitem_site_list_menu, null);

        View downloadAll = view.findViewById(R.id.layoutDownloadAll);
        downloadAll.setClickable(true);
        downloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDownloadAll();
            }
        });
        downloadAllView = downloadAll;

        View unlockCity = view.findViewById(R.id.layoutUnlockCity);
        unlockCity.setClickable(true);
        unlockCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyUnlockCity();
            }
        });


        downloadAllText = (TextView) view.findViewById(R.id.textViewDownloadAll);
        unlockText = (TextView) view.findViewById(R.id.textViewUnlockCity);

        downloadedIcon = (ImageView) view.findViewById(R.id.imageViewDownloaded);
        unlockIcon = (ImageView) view.findViewById(R.id.imageViewUnlock);
        unlockedIcon = (ImageView) view.findViewById(R.id.imageViewUnlocked);
        // Both done-state icons start hidden; setData shows them when the city is unlocked or
        // fully downloaded.
        unlockedIcon.setVisibility(View.GONE);
        downloadedIcon.setVisibility(View.GONE);

        return view;
    }


    public void setListener(CityMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void setData(City data) {
        // Null input leaves the previous city and all labels as they were.
        if (data == null) return;
        this.city = data;

        // An unlocked city shows the unlocked icon and label. Otherwise the label carries a price:
        // getFlag() divided by 100 and rounded.
        if (LocalPurchaseCleaner.isCityUnlocked(data.getName())) {
            unlockedIcon.setVisibility(View.VISIBLE);
            unlockIcon.setImageResource(R.drawable.button_unlocked_shadow);
            unlockText.setText("该城市所有\n景点已解锁");
        } else {
            unlockedIcon.setVisibility(View.GONE);
            unlockIcon.setImageResource(R.drawable.button_unlock_site_shadow);
            String price = Math.round(data.getFlag() / 100) + "元";
            unlockText.setText(price + "解锁\n该城市所有景点");
        }

        // Enabled means "not yet all downloaded": an enabled city shows the download prompt, and a
        // disabled one shows the downloaded icon and label.
        if (data.isEnabled()) {
            downloadedIcon.setVisibility(View.GONE);
            downloadAllText.setText("一键下载该城市\n所有景点离线包");
        } else {
            downloadedIcon.setVisibility(View.VISIBLE);
            downloadAllText.setText("该城市所有景点\n离线包已下载");
        }
    }
}
