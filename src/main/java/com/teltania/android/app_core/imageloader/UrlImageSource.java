/*
 * Maps a URL to a file under the external cache root. The file is named by the MD5 of the URL text
 * plus the URL's extension, so the same URL always resolves to the same path and a finished
 * download is found as a local file on later loads.
 */
package com.teltania.android.app_core.imageloader;

import com.teltania.android.app_core.util.PostFiles;

import java.io.File;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UrlImageSource implements ImageSource {
    URL url;

    public UrlImageSource(URL url)
    {
        this.url = url;
    }

    @Override
    public URL getUrl() {
        return url;
    }

    @Override
    public File getFile() {
        // Recomputed on every call; returns null when the URL is null or MD5 is unavailable.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            if (md != null && url != null) {
                char[] hexDigits = new char[]{
                        '0','1','2','3','4','5','6','7',
                        '8','9','a','b','c','d','e','f',
                };

                byte[] data = url.toString().getBytes();
                md.update(data);
                byte[] digests = md.digest();

                // Each digest byte becomes two lowercase hex characters, high nibble first, so the
                // 16-byte digest gives a 32-character name; example: byte 0x3C gives '3' then 'c'.
                StringBuffer sb = new StringBuffer(digests.length * 2);
                for (int i = 0; i < digests.length; ++i) {
                    char c1 = hexDigits[(digests[i] & 0xF0) >> 4];
                    char c2 = hexDigits[digests[i] & 0x0F];
                    sb.append(c1);
                    sb.append(c2);
                }
                String md5 = sb.toString();

                //找到后缀
                String path = url.getPath();
                String fileName = path.substring(path.lastIndexOf('/') + 1);
                // The extension defaults to png when the last path segment has no dot or starts
                // with one, so /img/photo gives png and /img/a.jpg gives jpg; the query string is
                // not part of getPath.
                int dotIndex = fileName.lastIndexOf(".");
                String suffix = "png";
                if (dotIndex > 0) {
                    suffix = fileName.substring(dotIndex + 1, fileName.length());
                }

                return new File(PostFiles.getExternalCacheRoot(), "cache_image_loader"+File.separator+md5+"."+suffix);
            }
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
}
