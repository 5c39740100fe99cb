/*
 * Shows a city's header row in the site list: the city logo, a count number, the current weather
 * icon and text, and an overlaid HeaderViewHolder panel that shows the city name. createView must
 * run first, because it binds every view field that setData and updateWeather write to. setData
 * reloads the row only when the city id changes, and onWeatherChanged sends later reports through
 * the same updateWeather path. Taps on the center area and on the panel's search control both
 * reach onCenterClick, while the weather area reports the bound city id.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.sitemedia.CityLogoSource;
import com.teltania.android.app_core.compass.GlowCircleDrawable;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.weather.WeatherIconSource;
import com.teltania.android.app_core.weather.WeatherReport;

public class CityHeaderViewHolder extends AbstractViewHolder<City>{

    public interface CityHeaderListener {
        void onCenterClick();
        void onWeatherClick(int cityId);
    }

    CityHeaderListener listener = null;

    TextView weatherText;
    TextView siteCountText;
    ImageView weatherIcon;
    ImageView cityLogo;

    HeaderViewHolder weatherPanel;
    View weatherPanelView;
    City city;

    public CityHeaderViewHolder(Context context) {
        super(context);
    }

    /**
     * Does nothing before createView has built the panel; GONE, unlike INVISIBLE, also frees the
     * space the panel took.
     */
    public void setPanelVisible(boolean visible) {
        if (weatherPanelView != null) {
            if (visible) {
                weatherPanelView.setVisibility(View.VISIBLE);
            } else {
                weatherPanelView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Url of the weather icon last requested, so a repeated report with the same icon skips a
     * reload; an empty value forces the next load.
     */
    String lastIconUrl = null;

    protected void notifyCenterClick() {
        if (listener != null) {
            listener.onCenterClick();
        }
    }

    /**
     * Silent when no city is bound, since there is then no id to report.
     */
    protected void notifyWeatherClick() {
        if (listener != null && city != null) {
            listener.onWeatherClick(city.getId());
        }
    }

    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.layout_listitem_site_list_header, null);
        weatherText = (TextView)view.findViewById(R.id.textViewWeather);
        siteCountText = (TextView)view.findViewById(R.id.textViewCountSite);
        cityLogo = (ImageView)view.findViewById(R.id.imageViewCityLogo);
        weatherIcon = (ImageView)view.findViewById(R.id.imageViewWeather);

        cityLogo.setBackground(new GlowCircleDrawable());

        // The panel's search click goes to the same callback as the center area, so the listener
        // sees both taps the same way.
        weatherPanel = new HeaderViewHolder(context);
        weatherPanel.setSearchListener(new HeaderViewHolder.SearchClickListener() {
            @Override
            public void onSearchClick() {
                notifyCenterClick();
            }
        });

        weatherPanelView = weatherPanel.getView();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        weatherPanelView.setLayoutParams(params);
        // Added after inflation as the last child, so the panel is drawn above the inflated
        // content.
        view.addView(weatherPanelView);


        View centerView = view.findViewById(R.id.layoutCenter);
        centerView.setClickable(true);
        centerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCenterClick();
            }
        });

        View weatherButton = view.findViewById(R.id.layoutWeather);
        weatherButton.setClickable(true);
        weatherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyWeatherClick();
            }
        });

        return view;
    }

    /**
     * A null report, or one without current weather, clears the icon and text and resets
     * lastIconUrl, so the next valid report loads its icon again.
     */
    void updateWeather(WeatherReport weatherReport) {
        if (weatherReport == null) {
            weatherIcon.setImageDrawable(null);
            weatherText.setText("");
            lastIconUrl = "";
            return;
        }

        WeatherReport.CurrentWeather currentWeather = weatherReport.getCurrentWeather();
        if (currentWeather != null) {
            // Loads the icon only when its url differs from the last one requested: reports
            // carrying url A and then A load it once, and a later url B loads again. The text
            // below is rewritten every time.
            if (TextUtils.isEmpty(lastIconUrl) ||
                    !lastIconUrl.equals(currentWeather.iconUrl)) {

                ImageLoader.getInstance().load(weatherIcon, new WeatherIconSource(currentWeather.iconUrl),
                        DensityUtils.dpToPx(150.0f),
                        DensityUtils.dpToPx(150.0f),
                        0, null);
                       lastIconUrl = currentWeather.iconUrl;
            }

            // With locale "cn" the temperature follows the weather text on the same line and uses
            // formatTemperatureCn; any other locale puts it on a new line and uses
            // formatTemperature.
            String fromLocale = AppContext.getInstance().getLocale();
            if (fromLocale.equals("cn")) {
                String t1 = currentWeather.weatherText + " " + Digests.formatTemperatureCn(currentWeather.temperature);
                weatherText.setText(t1);
            } else {
                String t1 = currentWeather.weatherText + "\n" + Digests.formatTemperature(currentWeather.temperature);
                weatherText.setText(t1);
            }

        } else {
            weatherIcon.setImageDrawable(null);
            weatherText.setText("");
            lastIconUrl = "";
        }
    }

    /**
     * Reports that arrive while no city is bound are dropped; the report is not checked against
     * the bound city's id here.
     */
    public void onWeatherChanged(WeatherReport weatherReport) {
        if (city != null) {
            updateWeather(weatherReport);
        }

    }

    public void setListener(CityHeaderListener listener) {
        this.listener = listener;
    }

    @Override
    public void setData(City data) {
        boolean updateImage = true;
        // A city with the same id as the bound one reloads nothing on screen: binding city 5 twice
        // loads once, and binding 5 then 7 loads twice.
        if (data != null && city != null && city.getId() == data.getId()) {
            updateImage = false;
        }

        if (data != null) {
            if (updateImage) {
                // Cleared so that updateWeather below reloads the icon for the new city, even if
                // its url matches the previous city's.
                lastIconUrl = "";
                setSiteCount(data.getSortOrder());

                CityLogoSource cityLogoSource = new CityLogoSource(data);
                ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                options.height = 0;
                options.height = 0;
                options.scaleMode = 0;
                options.drawableType = 2;
                options.animate = false;

                ImageLoader.getInstance().loadWithOptions(cityLogo, cityLogoSource, null, options);

                // Weather here comes from the cache for this city id; fresher reports arrive later
                // through onWeatherChanged.
                WeatherReport weatherReport = WeatherReport.loadFromCache(data.getId());
                updateWeather(weatherReport);

                if (weatherPanel != null) {
                    weatherPanel.setData(data.getName());
                }
            }
        }
        // Stored even when null, which unbinds the city, so weather taps and weather changes are
        // then ignored.
        city = data;
    }

    public void setSiteCount(int count) {
        siteCountText.setText(Integer.toString(count));
    }
}
