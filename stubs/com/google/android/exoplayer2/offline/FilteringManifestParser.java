// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a manifest
// parser limited to the given stream keys.
package com.google.android.exoplayer2.offline;

import java.util.List;

public final class FilteringManifestParser<T> {
    public final T parser;
    public final List<StreamKey> streamKeys;

    public FilteringManifestParser(T parser, List<StreamKey> streamKeys) {
        this.parser = parser;
        this.streamKeys = streamKeys;
    }
}
