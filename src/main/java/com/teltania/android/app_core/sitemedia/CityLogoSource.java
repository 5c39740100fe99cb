/*
 * Supplies the remote logo URL and the local file for a city to the image loader, both derived
 * from the city id.
 */
package com.teltania.android.app_core.sitemedia;

import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class CityLogoSource implements ImageSource {
    City city;
    URL logoUrl;

    public CityLogoSource(City city) {
        this.city = city;
    }

    @Override
    public URL getUrl() {
        // The URL is built once and reused; if building it fails, null is returned and the next
        // call builds it again.
        if (logoUrl != null) {
            return logoUrl;
        }

        URL result = null;
        try {
            result = new URL("http://static.tourapp.example/city_icon/city_logo_" + city.getId() + ".jpg");
            logoUrl = result;
        } catch (MalformedURLException e) {
        }

        return result;
    }

    @Override
    public File getFile() {
        return ResourcePaths.getCityPngFile(city.getId());
    }
}
