// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): what the player
// plays.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
