// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface TrackSelection {
    Format getSelectedFormat();
}
