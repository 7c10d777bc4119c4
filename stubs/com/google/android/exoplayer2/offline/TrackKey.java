// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a track
// chosen for download, by period, group and track index.
package com.google.android.exoplayer2.offline;

public final class TrackKey {
    public final int periodIndex;
    public final int groupIndex;
    public final int trackIndex;

    public TrackKey(int periodIndex, int groupIndex, int trackIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.trackIndex = trackIndex;
    }
}
