// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): the windows of
// what is playing.
package com.google.android.exoplayer2;

public final class Timeline {
    private final int windowCount;

    public Timeline(int windowCount) {
        this.windowCount = windowCount;
    }

    public int getWindowCount() {
        return windowCount;
    }
}
