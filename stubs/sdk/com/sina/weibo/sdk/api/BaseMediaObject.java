// Stand-in for the Sina Weibo SDK 4.x (com.sina.weibo.sdk, not served by any registry):
// the common fields of a shared media object.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class BaseMediaObject {
    public String actionUrl;
    public String title;
    public String description;
    public String identify;
    public Bitmap thumbImage;

    public void setThumbImage(Bitmap bitmap) {
        this.thumbImage = bitmap;
    }
}
