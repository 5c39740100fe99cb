/*
 * Shows the weather report for one city, whose id comes from the intent's "bundle" extra, and
 * keeps one of three views visible: progress, content or the fail text. onCreate shows a cached
 * report at once, then asks WeatherLoader for a fresh one when none is cached or the cached one is
 * over an hour old. The loader's callbacks then switch the views. The md5 of the shown report goes
 * with every request, and the weather field remembers the shown report so that a later failure can
 * keep it on screen.
 */
package com.teltania.android.app_core.weather;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.TimeFormatter;

import java.util.ArrayList;

public class WeatherActivity extends BaseAppCompatActivity implements WeatherLoader.WeatherListener {
    public static String EXTRA_CITY_ID="CITY_ID";

    /**
     * Stays 0 if the bundle lacks EXTRA_CITY_ID, since Bundle.getInt returns 0 for a missing key.
     */
    int cityId=0;
    /**
     * Starts empty and is replaced only by showWeather, so a first request made without a cached
     * report sends "" to the loader.
     */
    String md5="";
    /**
     * Set only by showWeather. While it is null nothing is on screen, and onLoadFailed uses that
     * to choose between the fail view and the cached content.
     */
    WeatherReport weather =null;

    ProgressBar progressView;
    View contentView;
    View failView;

    ImageView iconView;
    TextView cityView;
    TextView currentWeatherView;
    TextView temperatureView;
    GridLayout todayForecastLayout;
    GridLayout forecastLayout;
    TextView publishDateView;
    GridLayout detailLayout;

    /**
     * Called when the loader reports the request as not modified: the report already on screen is
     * kept, the content is made visible and any progress bar is hidden.
     */
    @Override
    public void onNotModified(int cityId) {
        //当前的信息是最新的，显示内容
        failView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * With no report shown, the fail text appears so the user can tap it to retry; otherwise the
     * older cached report stays visible and the failure passes silently.
     */
    @Override
    public void onLoadFailed(int cityId) {
        if (weather ==null)
        {
            //没有展示缓存内容，则显示加载失败对话框，提示
            failView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
        }
        else
        {
            //展示了缓存内容，则直接显示内容
            failView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        iconView = (ImageView)findViewById(R.id.imageViewCurrentWeatherIcon);
        cityView = (TextView)findViewById(R.id.textViewCityTitle);
        currentWeatherView = (TextView)findViewById(R.id.textViewCurrentWeather);
        temperatureView = (TextView)findViewById(R.id.textViewCurrentTempture);
        forecastLayout = (GridLayout)findViewById(R.id.layoutForecast);
        todayForecastLayout = (GridLayout)findViewById(R.id.layoutForecastToday);
        publishDateView = (TextView)findViewById(R.id.textViewPublishDate);
        detailLayout = (GridLayout)findViewById(R.id.layoutDetail);

        progressView = (ProgressBar)findViewById(R.id.progressLoading);
        contentView = findViewById(R.id.layoutContent);
        failView = findViewById(R.id.textViewFail);

        //开始的时候，什么都不显示，如果有缓存内容，则显示，如果没有，则显示加载进度，后面再后台更新
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        failView.setVisibility(View.GONE);

        // Tapping the fail text retries the same city with the current md5 and shows only the
        // progress bar until one of the three callbacks arrives.
        failView.setClickable(true);
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                failView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);

                WeatherLoader.load(cityId, md5, WeatherActivity.this);
            }
        });
        View closeView = findViewById(R.id.imageViewClose);
        closeView.setClickable(true);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Bundle intentBundle = getIntent().getBundleExtra("bundle");
        cityId = intentBundle.getInt(EXTRA_CITY_ID);
        // This local report shadows the field; the field is set only through showWeather, and only
        // when the cache returns a report.
        WeatherReport weather = WeatherReport.loadFromCache(cityId);
        if (weather!=null)
        {
            showWeather(weather);
        }
        // A fetch happens when the cache misses or the report is over an hour old. Example: for a
        // report published 90 minutes ago, loadFromCache still returns it (under six hours) and
        // isOutdated is true, so it is shown and refreshed, with content and progress bar both
        // visible until a callback arrives.
        if (weather ==null || weather.isOutdated())
        {
            //校验是否需要更新
            progressView.setVisibility(View.VISIBLE);
            WeatherLoader.load(cityId, md5, WeatherActivity.this);
        }
    }

    /**
     * Runs on the UI thread, from the loader's onPostExecute, with a freshly fetched report that
     * the loader has already tried to save to the caches.
     */
    @Override
    public void onWeatherLoaded(int cityId, WeatherReport weather) {
        showWeather(weather);
    }

    /**
     * Can run twice in one session, first with the cached report from onCreate and then with the
     * fetched one from onWeatherLoaded. A null report shows the fail view and clears the field.
     */
    void showWeather(WeatherReport weather)
    {
        this.weather = weather;
        if (weather==null)
        {
            //加载失败
            failView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
            return;
        }

        // A null md5 is stored as "", so later retries never pass null to the loader.
        this.md5 = weather.md5==null?"":weather.md5;
        failView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        publishDateView.setText(getString(R.string.activity_weather_last_update_ts)+ TimeFormatter.formatFullDateTime(weather.getPublishTimestamp()));
        WeatherReport.CurrentWeather currentWeather = weather.getCurrentWeather();
        cityView.setText(weather.cityTitle);
        currentWeatherView.setText(currentWeather.weatherText);
        temperatureView.setText(Digests.formatTemperature(currentWeather.temperature));
        ImageLoader loader = ImageLoader.getInstance();
        // The current-weather icon is requested at 150 dp square, through a WeatherIconSource
        // built from the report's icon URL.
        loader.load(iconView, new WeatherIconSource(currentWeather.iconUrl), DensityUtils.dpToPx(150), DensityUtils.dpToPx(150),0,null);

        // Clearing before adding keeps a second call from stacking new rows on top of those built
        // from the cached report.
        detailLayout.removeAllViews();

        ArrayList<WeatherReport.WeatherDetail> details = weather.getDetails();
        if (details!=null && details.size()>0)
        {
            // One row per detail: the title with a trailing ": " right-aligned in column 0, and
            // the value left-aligned in column 1, both as white 16 dp text.
            detailLayout.setRowCount(details.size());
            int rowIndex = 0;
            for (WeatherReport.WeatherDetail detail:details)
            {
                GridLayout.Spec rowSpec = GridLayout.spec(rowIndex);
                GridLayout.Spec columnSpec = GridLayout.spec(0);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.setGravity(Gravity.RIGHT);

                TextView titleText = new TextView(this);
                titleText.setText(detail.title+": ");
                titleText.setTextColor(Color.WHITE);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                detailLayout.addView(titleText, layoutParams);

                rowSpec = GridLayout.spec(rowIndex);
                columnSpec = GridLayout.spec(1);
                layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.setGravity(Gravity.LEFT);

                TextView valueText = new TextView(this);
                valueText.setText(detail.value);
                valueText.setTextColor(Color.WHITE);
                valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);


                detailLayout.addView(valueText, layoutParams);
                rowIndex++;
            }
        }

        todayForecastLayout.removeAllViews();
        forecastLayout.removeAllViews();

        ArrayList<WeatherReport.ForecastDay> forecastDayArrayList = weather.getForecast();

        // One options object is shared by every forecast icon: 50 dp decode size, RGB565 and no
        // animation.
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.width = DensityUtils.dpToPx(50);
        options.height = DensityUtils.dpToPx(50);
        options.scaleMode = 1;
        options.useRgb565 = true;
        options.animate=false;
        // The first forecast entry goes into the today grid labelled "今天", and the rest go into
        // the forecast grid. With 4 entries, the today grid gets row 0 and the forecast grid gets
        // rows 0 to 2, which matches its row count of 3.
        if (forecastDayArrayList!=null && forecastDayArrayList.size()>=1)
        {


            todayForecastLayout.setRowCount(1);
            forecastLayout.setRowCount(forecastDayArrayList.size()-1);

            GridLayout gridLayout = todayForecastLayout;
            // The row index restarts at 0 when the loop switches grids, so that each grid fills
            // from its own top row.
            int rowIndex = 0;

            for (int i=0; i<forecastDayArrayList.size(); i++)
            {
                WeatherReport.ForecastDay forecastDay = forecastDayArrayList.get(i);

                // Each row has four columns: the day label 60 dp wide, the icon in a 25 dp box
                // with margins, the weather text 100 dp wide, and the low-high range 110 dp wide
                // with a 20 dp left margin.
                GridLayout.Spec rowSpec = GridLayout.spec(rowIndex++);
                GridLayout.Spec columnSpec = GridLayout.spec(0);
                GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.width = DensityUtils.dpToPx(60);
                layoutParams.setGravity(Gravity.CENTER_VERTICAL);

                TextView dayText = new TextView(this);
                if (gridLayout==todayForecastLayout)
                    dayText.setText("今天");
                else
                    dayText.setText(forecastDay.day);
                dayText.setTextColor(Color.WHITE);

                gridLayout.addView(dayText, layoutParams);

                ImageView iconView = new ImageView(this);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                loader.loadWithOptions(iconView, new WeatherIconSource(forecastDay.iconUrl), null, options);

                columnSpec = GridLayout.spec(1);
                layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.height = DensityUtils.dpToPx(25);
                layoutParams.width = DensityUtils.dpToPx(25);
                layoutParams.leftMargin = DensityUtils.dpToPx(10);
                layoutParams.rightMargin = DensityUtils.dpToPx(2);
                layoutParams.topMargin = DensityUtils.dpToPx(3);
                layoutParams.bottomMargin = DensityUtils.dpToPx(3);
                layoutParams.setGravity(Gravity.CENTER_VERTICAL);

                gridLayout.addView(iconView, layoutParams);

                columnSpec = GridLayout.spec(2);
                TextView weatherText = new TextView(this);
                weatherText.setText(forecastDay.text);
                weatherText.setTextColor(Color.WHITE);

                layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.width = DensityUtils.dpToPx(100);
                layoutParams.setGravity(Gravity.CENTER_VERTICAL);

                gridLayout.addView(weatherText, layoutParams);

                columnSpec = GridLayout.spec(3);
                TextView temptureString = new TextView(this);
                // Only the locale "cn" uses formatTemperature; every other locale uses
                // formatTemperatureIntl, for both the low and the high value.
                if (AppContext.getInstance().getLocale().equals("cn"))
                    temptureString.setText(Digests.formatTemperature(forecastDay.low)+" - "+Digests.formatTemperature(forecastDay.high));
                else
                    temptureString.setText(Digests.formatTemperatureIntl(forecastDay.low)+" - "+Digests.formatTemperatureIntl(forecastDay.high));
                temptureString.setTextColor(Color.WHITE);
                layoutParams.setGravity(Gravity.CENTER_VERTICAL);

                layoutParams = new GridLayout.LayoutParams(rowSpec, columnSpec);
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.width = DensityUtils.dpToPx(110);
                layoutParams.leftMargin = DensityUtils.dpToPx(20);
                layoutParams.setGravity(Gravity.CENTER_VERTICAL);

                gridLayout.addView(temptureString, layoutParams);

                // The switch runs only after the first row, because from then on gridLayout no
                // longer points to the today grid.
                if (gridLayout==todayForecastLayout)
                {
                    gridLayout = forecastLayout;
                    rowIndex=0;
                }
            }
        }

    }
}
