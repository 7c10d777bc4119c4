// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): counts the bytes
// that data sources given this meter transfer.
package com.google.android.exoplayer2.upstream;

import java.util.concurrent.atomic.AtomicLong;

public class DefaultBandwidthMeter {
    private final AtomicLong bytesTransferred = new AtomicLong();

    public void onBytesTransferred(int bytes) {
        bytesTransferred.addAndGet(bytes);
    }
}
