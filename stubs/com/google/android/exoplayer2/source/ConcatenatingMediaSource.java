// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): a playlist of
// media sources, one window each.
package com.google.android.exoplayer2.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Keeps only a synchronized list of sources; unlike ExoPlayer, the atomic, lazy-preparation and
 * shuffle arguments are ignored and no timeline update follows an edit.
 */
public final class ConcatenatingMediaSource implements MediaSource {
    private final List<MediaSource> mediaSources;

    public ConcatenatingMediaSource(boolean isAtomic, boolean useLazyPreparation, ShuffleOrder shuffleOrder,
                                    MediaSource... mediaSources) {
        this.mediaSources = new ArrayList<>(Arrays.asList(mediaSources));
    }

    public synchronized void addMediaSources(int index, Collection<MediaSource> mediaSources) {
        this.mediaSources.addAll(index, mediaSources);
    }

    public synchronized void removeMediaSourceRange(int fromIndex, int toIndex) {
        mediaSources.subList(fromIndex, toIndex).clear();
    }

    public synchronized MediaSource getMediaSource(int index) {
        return mediaSources.get(index);
    }

    public synchronized int getSize() {
        return mediaSources.size();
    }
}
