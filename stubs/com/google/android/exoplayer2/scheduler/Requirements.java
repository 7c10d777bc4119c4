// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): conditions
// under which downloads may run. Only the network type is checked, against the active network;
// unmetered means the platform does not count it as metered.
package com.google.android.exoplayer2.scheduler;

import android.content.Context;
import android.net.ConnectivityManager;

public final class Requirements {
    public static final int NETWORK_TYPE_NONE = 0;
    public static final int NETWORK_TYPE_ANY = 1;
    public static final int NETWORK_TYPE_UNMETERED = 2;

    private final int networkType;

    public Requirements(int networkType, boolean charging, boolean idle) {
        this.networkType = networkType;
    }

    public boolean checkRequirements(Context context) {
        if (networkType == NETWORK_TYPE_NONE) {
            return true;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivity.getActiveNetwork() != null
                && (networkType != NETWORK_TYPE_UNMETERED || !connectivity.isActiveNetworkMetered());
    }
}
