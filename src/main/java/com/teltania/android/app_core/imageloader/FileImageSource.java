/*
 * Wraps a local file with no URL; if that file does not exist, ImageLoader starts the remote task,
 * which then fails on the null URL.
 */
package com.teltania.android.app_core.imageloader;

import java.io.File;
import java.net.URL;

public class FileImageSource implements ImageSource {
    File file;

    public FileImageSource(File file)
    {
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public URL getUrl() {
        return null;
    }
}
