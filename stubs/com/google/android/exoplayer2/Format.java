// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a track's
// format, as far as the app reads it.
package com.google.android.exoplayer2;

public final class Format {
    public static final int NO_VALUE = -1;

    public final int width;
    public final int height;

    public Format(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
