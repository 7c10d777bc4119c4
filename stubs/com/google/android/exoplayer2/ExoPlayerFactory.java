// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): makes players
// bound to the calling thread's looper.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
                                                    DefaultTrackSelector trackSelector, DefaultLoadControl loadControl,
                                                    Object drmSessionManager, DefaultBandwidthMeter bandwidthMeter) {
        return new SimpleExoPlayer(context, trackSelector);
    }
}
