// Stand-in for the Baidu Map SDK's marker Animation (not served by any registry): keeps the
// settings; nothing is drawn.
package com.baidu.mapapi.animation;

public abstract class Animation {
    public enum RepeatMode {
        RESTART,
        REVERSE
    }

    int repeatCount = 0;
    RepeatMode repeatMode = RepeatMode.RESTART;
    long duration = 0;

    public void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    public void setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
