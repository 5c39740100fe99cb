/*
 * Pairs a fixed local file with the URL it is downloaded from, letting a download land at a
 * caller-chosen path instead of a hashed cache path.
 */
package com.teltania.android.app_core.imageloader;

import java.io.File;
import java.net.URL;

public class FileAndUrlImageSource implements ImageSource {
    URL url;
    File file;

    public FileAndUrlImageSource(File file, URL url)
    {
        this.file = file;
        this.url = url;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public File getFile() {
        return file;
    }
}
