// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API).
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.offline.StreamKey;

import java.util.List;

public final class DefaultHlsPlaylistParserFactory {
    public DefaultHlsPlaylistParserFactory(List<StreamKey> streamKeys) {
    }
}
