/*
 * Callbacks made by RemoteImageLoadTask from its background thread, so implementations must not
 * touch views directly; onLoadStart receives nulls.
 */
package com.teltania.android.app_core.imageloader;

import java.io.File;
import java.net.URL;

// 通知调用者加载完成与否的接口
public interface ImageLoadListener {
    public void onLoadStart(URL url, File file);

    public void onDownloaded(URL url, File file);

    void onProgress(URL url, File file, int progress, int contentLength);

    void onError(URL url, File file, String errorMessage);
}
