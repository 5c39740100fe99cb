/*
 * Holds one city's weather report: current conditions, a list of title/value details and per-day
 * forecasts, plus the publish time and md5. save puts the report in a static in-memory table keyed
 * by city id and writes its JSON to a per-city file. loadFromCache checks the table first, then
 * the file, and drops anything older than six hours. toJson and fromJson use the same upper-case
 * keys, so a report saved with all its parts parses back with the same values.
 */
package com.teltania.android.app_core.weather;

import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.util.filter.WavFormatException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherReport {

    public int cityId;
    public String cityTitle;
    public long publishTimestamp;

    /**
     * May be null; toJson then leaves out the three CURRENT_* keys.
     */
    CurrentWeather currentWeather = null;

    ArrayList<ForecastDay> forecast =null;
    ArrayList<WeatherDetail> details = null;

    public String md5;

    public WeatherReport(int cityId, String cityTitle, long publishTimestamp, CurrentWeather currentWeather, ArrayList<WeatherReport.WeatherDetail> details, ArrayList<ForecastDay> forecast, String md5)
    {
        this.cityId = cityId;
        this.cityTitle = cityTitle;
        this.currentWeather = currentWeather;
        this.forecast = forecast;
        this.details = details;
        this.publishTimestamp = publishTimestamp;
        this.md5 = md5;
    }

    public static class CurrentWeather
    {
        public String weatherText;
        public String iconUrl;
        public int temperature;
        public CurrentWeather(String text, String iconUrl, int temperature)
        {
            this.weatherText = text;
            this.iconUrl = iconUrl;
            this.temperature = temperature;
        }
    }

    public static class WeatherDetail
    {
        public String title;
        public String value;

        public WeatherDetail(String title, String value)
        {
            this.title = title;
            this.value = value;
        }
    }
    public static class ForecastDay
    {
        public String text;
        public String iconUrl;
        public String date;
        public String day;
        public int high;
        public int low;

        public ForecastDay(String text, String iconUrl, String date, String day, int high, int low)
        {
            this.text = text;
            this.iconUrl = iconUrl;
            this.date = date;
            this.day = day;
            this.high = high;
            this.low = low;
        }
    }



    public CurrentWeather getCurrentWeather() {
        return currentWeather;
    }

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    /**
     * 3600*1000 is 3,600,000 ms, which fits in an int. Example: a report published 61 minutes ago
     * is outdated, yet loadFromCache still returns it.
     */
    public boolean isOutdated()
    {
        //超过一个小时
        return System.currentTimeMillis()-publishTimestamp>3600*1000;
    }

    /**
     * 6*3600*1000 is 21,600,000 ms, also within int range. Past this age, loadFromCache returns
     * null for both the memory copy and the file copy.
     */
    boolean isExpired()
    {
        //超过6个小时
        return System.currentTimeMillis()-publishTimestamp>6*3600*1000;
    }

    public ArrayList<WeatherDetail> getDetails() {
        return details;
    }

    public ArrayList<ForecastDay> getForecast() {
        return forecast;
    }

    /**
     * Shared by all reports and keyed by city id. Hashtable's synchronized methods let the
     * loader's worker thread put entries while the UI thread reads them.
     */
    static Hashtable<Integer, WeatherReport> cache = new Hashtable<>();

    /**
     * The memory entry is put before the file is written, so it stays even when the write throws.
     * The stream is closed in finally in either case.
     */
    public void save() throws IOException, JSONException
    {
        //保存到内存缓存和磁盘
        cache.put(cityId, this);
        File weatherFile = ResourcePaths.getCacheFileById(cityId);
        FileOutputStream fos = new FileOutputStream(weatherFile);
        try
        {
            fos.write(this.toJson().toString().getBytes());
        }
        finally
        {
            fos.close();
        }
    }

    /**
     * Returns null on a miss, on an expired copy, or when JSONException or WavFormatException
     * arises while reading the file; those two are never passed on. An expired memory entry is
     * removed, but an expired file stays on disk and is not put in memory.
     */
    public static WeatherReport loadFromCache(int cityId)
    {
        //先从缓存查找
        WeatherReport weather = cache.get(cityId);
        if (weather!=null)
        {
            if (weather.isExpired())
            {
                //如果过期，则先删除该缓存
                cache.remove(cityId);
                return null;
            }
            Logger.debug("Weather", "weather from in-memory cache");
            return weather;
        }
        File weatherFile = ResourcePaths.getCacheFileById(cityId);
        if (weatherFile.exists() && weatherFile.isFile())
        {
            String jsonString= null;
            try {
                jsonString = FileUtils.readFileAsString(weatherFile);
                JSONObject json = new JSONObject(jsonString);
                // The md5 comes from the stored "MD5" key; a file without that key throws
                // JSONException, which ends in null.
                weather = WeatherReport.fromJson(json, json.getString("MD5"));
                if (weather !=null)
                {
                    if (weather.isExpired())
                        return null;

                    Logger.debug("Weather", "weather from json cache");
                    cache.put(cityId, weather);
                    return weather;
                }
            } catch (JSONException e) {
            } catch (WavFormatException e) {
            }
        }
        return null;
    }
    /**
     * Every key is read with getString, getInt, getLong or getJSONArray, so any missing key throws
     * JSONException instead of yielding a partial report. The lists keep the order of the JSON
     * arrays.
     */
    public static WeatherReport fromJson(JSONObject json, String md5) throws JSONException {

        CurrentWeather currentWeather = new CurrentWeather(json.getString("CURRENT_WEATHER_TEXT"), json.getString("CURRENT_WEATHER_IMG"), json.getInt("CURRENT_TEMPERATURE"));

        ArrayList<WeatherDetail> details = new ArrayList<>();
        JSONArray detailJsons = json.getJSONArray("CURRENT_WEATHER_DETAIL");
        for (int i=0; i<detailJsons.length(); i++)
        {
            JSONObject detailJson = detailJsons.getJSONObject(i);
            WeatherDetail detail = new WeatherDetail(detailJson.getString("TITLE"), detailJson.getString("VALUE"));
            details.add(detail);
        }

        ArrayList<ForecastDay> forecast = new ArrayList<>();
        JSONArray forecastJsons = json.getJSONArray("FORECAST");
        for (int i=0; i<forecastJsons.length(); i++)
        {
            JSONObject forecastJson = forecastJsons.getJSONObject(i);
            ForecastDay forecastDay = new ForecastDay(forecastJson.getString("TEXT"), forecastJson.getString("IMG"), forecastJson.getString("DATE"), forecastJson.getString("DAY"), forecastJson.getInt("HIGH"), forecastJson.getInt("LOW"));
            forecast.add(forecastDay);
        }
        int cityId = json.getInt("CITY_ID");
        String cityTitle = json.getString("CITY_TITLE");
        return new WeatherReport(cityId, cityTitle, json.getLong("PUBLISH_TIMESTAMP"), currentWeather, details, forecast, md5);
    }
    /**
     * Sections whose field is null are left out, and a JSON without them makes fromJson throw
     * JSONException.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("CITY_ID", this.cityId);
        json.put("CITY_TITLE", this.cityTitle);
        json.put("PUBLISH_TIMESTAMP", this.publishTimestamp);
        json.put("MD5", this.md5);

        if (currentWeather!=null)
        {
            json.put("CURRENT_WEATHER_IMG", this.currentWeather.iconUrl);
            json.put("CURRENT_TEMPERATURE", this.currentWeather.temperature);
            json.put("CURRENT_WEATHER_TEXT", this.currentWeather.weatherText);
        }

        if (this.forecast!=null)
        {
            JSONArray forecastJsons = new JSONArray();
            for (ForecastDay day : forecast)
            {
                JSONObject forecastJson = new JSONObject();
                forecastJson.put("TEXT", day.text);
                forecastJson.put("IMG", day.iconUrl);
                forecastJson.put("DATE", day.date);
                forecastJson.put("DAY", day.day);
                forecastJson.put("HIGH", day.high);
                forecastJson.put("LOW", day.low);
                forecastJsons.put(forecastJson);
            }
            json.put("FORECAST", forecastJsons);
        }
        if (this.details!=null)
        {
            JSONArray detailJsons = new JSONArray();
            for (WeatherDetail detail: details)
            {
                JSONObject detailJson = new JSONObject();
                detailJson.put("TITLE", detail.title);
                detailJson.put("VALUE", detail.value);
                detailJsons.put(detailJson);
            }
            json.put("CURRENT_WEATHER_DETAIL", detailJsons);
        }
        return json;
    }
}
