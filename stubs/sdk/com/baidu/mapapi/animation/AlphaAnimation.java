// Stand-in for the Baidu Map SDK's AlphaAnimation (not served by any registry): keeps the alpha
// range; nothing is drawn.
package com.baidu.mapapi.animation;

public class AlphaAnimation extends Animation {
    final float fromAlpha;
    final float toAlpha;

    public AlphaAnimation(float fromAlpha, float toAlpha) {
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }
}
