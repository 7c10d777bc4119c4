// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): conditions
// under which downloads may run.
package com.google.android.exoplayer2.scheduler;

public final class Requirements {
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_ANY = 1;
    public static final int NETWORK_TYPE_UNMETERED = 2;

    private final int networkType;
    private final boolean charging;
    private final boolean idle;

    public Requirements(int networkType, boolean charging, boolean idle) {
        this.networkType = networkType;
        this.charging = charging;
        this.idle = idle;
    }

    public int getRequiredNetworkType() {
        return networkType;
    }
}
