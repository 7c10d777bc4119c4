// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): restarts
// downloads once requirements are met.
package com.google.android.exoplayer2.scheduler;

public interface Scheduler {
}
