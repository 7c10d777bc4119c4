// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): runs download
// and remove actions as tasks.
package com.google.android.exoplayer2.offline;

import java.io.File;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DownloadManager {
    public interface Listener {
        void onInitialized(DownloadManager downloadManager);

        void onTaskStateChanged(DownloadManager downloadManager, TaskState taskState);

        void onIdle(DownloadManager downloadManager);
    }

    public static final class TaskState {
        public static final int STATE_QUEUED = 0;
        public static final int STATE_STARTED = 1;
        public static final int STATE_COMPLETED = 2;
        public static final int STATE_CANCELED = 3;
        public static final int STATE_FAILED = 4;

        public final int taskId;
        public final DownloadAction action;
        public final int state;
        public final float downloadPercentage;
        public final long downloadedBytes;
        public final Throwable error;

        public TaskState(int taskId, DownloadAction action, int state, float downloadPercentage,
                         long downloadedBytes, Throwable error) {
            this.taskId = taskId;
            this.action = action;
            this.state = state;
            this.downloadPercentage = downloadPercentage;
            this.downloadedBytes = downloadedBytes;
            this.error = error;
        }
    }

    private final DownloaderConstructorHelper.Factory downloaderFactory;
    private final int maxSimultaneousDownloads;
    private final int minRetryCount;
    private final File actionFile;
    private final DownloadAction.Deserializer[] deserializers;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    public DownloadManager(DownloaderConstructorHelper.Factory downloaderFactory, int maxSimultaneousDownloads,
                           int minRetryCount, File actionFile, DownloadAction.Deserializer... deserializers) {
        this.downloaderFactory = downloaderFactory;
        this.maxSimultaneousDownloads = maxSimultaneousDownloads;
        this.minRetryCount = minRetryCount;
        this.actionFile = actionFile;
        this.deserializers = deserializers;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public TaskState[] getAllTaskStates() {
        return new TaskState[0];
    }

    public int handleAction(DownloadAction action) {
        throw new UnsupportedOperationException("TODO issue 3");
    }
}
