/*
 * Adapts a weather icon URL string to ImageSource: getUrl parses it and returns null when it is
 * malformed, and getFile maps the same string to a hashed file through ResourcePaths.
 */
package com.teltania.android.app_core.weather;

import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class WeatherIconSource implements ImageSource {

    String url;
    public WeatherIconSource(String url)
    {
        this.url = url;
    }

    @Override
    public URL getUrl() {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public File getFile() {
        return ResourcePaths.getExternalHashedFile(url);
    }


}
