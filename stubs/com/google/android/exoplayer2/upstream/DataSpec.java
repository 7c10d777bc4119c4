// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): what to read or
// write: a URI, a range of it, and the cache key. A cache file is read at a position within the
// file; absoluteStreamPosition is where that lies in the whole stream.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class DataSpec {
    public final Uri uri;
    public final long absoluteStreamPosition;
    public final long position;
    public final long length;
    public final String key;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, null);
    }

    public DataSpec(Uri uri, long position, long length, String key) {
        this(uri, position, position, length, key);
    }

    public DataSpec(Uri uri, long absoluteStreamPosition, long position, long length, String key) {
        this.uri = uri;
        this.absoluteStreamPosition = absoluteStreamPosition;
        this.position = position;
        this.length = length;
        this.key = key;
    }
}
