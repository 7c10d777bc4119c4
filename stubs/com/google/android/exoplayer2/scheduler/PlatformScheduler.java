// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a plain
// scheduler; nothing here is restarted by the platform's job scheduler.
package com.google.android.exoplayer2.scheduler;

import android.content.Context;

public final class PlatformScheduler implements Scheduler {
    public PlatformScheduler(Context context, int jobId) {
    }
}
