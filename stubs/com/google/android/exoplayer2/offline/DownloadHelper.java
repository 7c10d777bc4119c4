// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): prepares what
// can be downloaded from a URI. prepareInternal runs off the main thread; the callback comes on
// the looper of the thread that called prepare.
package com.google.android.exoplayer2.offline;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.io.IOException;
import java.util.List;

public abstract class DownloadHelper {
    public interface Callback {
        void onPrepared(DownloadHelper helper);

        void onPrepareError(DownloadHelper helper, IOException e);
    }

    public void prepare(final Callback callback) {
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        new Thread("DownloadHelper") {
            @Override
            public void run() {
                try {
                    prepareInternal();
                    handler.post(() -> callback.onPrepared(DownloadHelper.this));
                } catch (final IOException e) {
                    handler.post(() -> callback.onPrepareError(DownloadHelper.this, e));
                }
            }
        }.start();
    }

    protected abstract void prepareInternal() throws IOException;

    public abstract int getPeriodCount();

    public abstract TrackGroupArray getTrackGroups(int periodIndex);

    public abstract DownloadAction getDownloadAction(byte[] data, List<TrackKey> trackKeys);

    public abstract DownloadAction getRemoveAction(byte[] data);
}
