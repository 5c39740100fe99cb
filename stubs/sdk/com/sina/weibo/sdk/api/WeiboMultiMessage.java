// Stand-in for the Sina Weibo SDK 4.x (com.sina.weibo.sdk, not served by any registry):
// one share made of text, image and media.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
