/*
 * Describes an image as a local file plus an optional URL it can be fetched from.
 */
package com.teltania.android.app_core.imageloader;

import java.io.File;
import java.net.URL;

//用来表示一个图片文件给图片加载器
public interface ImageSource {
    public URL getUrl();
    public File getFile();
}
