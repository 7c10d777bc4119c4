// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): runs download
// and remove actions as tasks, each on its own thread, at most maxSimultaneousDownloads downloads
// at once and only while downloads are started; its listeners hear on the looper it was made on.
// A download copies the action's URI from the helper's upstream source into the helper's cache
// through its cache-write sink (of a segmented stream only the manifest: no segments are fetched)
// and fails after minRetryCount retries; a remove deletes the URI's content and cancels earlier
// downloads of it. Unfinished actions are kept in the action file and resumed by the next manager.
package com.google.android.exoplayer2.offline;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSink;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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

    private static final String TAG = "DownloadManager";
    /**
     * Attempts are a fixed 200 ms apart here; ExoPlayer 2.9 waits (errors - 1) seconds after each
     * error, at most five.
     */
    private static final long RETRY_DELAY_MS = 200;

    private final DownloaderConstructorHelper.Factory downloaderFactory;
    private final int maxSimultaneousDownloads;
    private final int minRetryCount;
    private final AtomicFile actionFile;
    private final DownloadAction.Deserializer[] deserializers;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<Task> tasks = new ArrayList<>();
    private int nextTaskId;
    private boolean initialized;
    private boolean downloadsStopped = true;

    public DownloadManager(DownloaderConstructorHelper.Factory downloaderFactory, int maxSimultaneousDownloads,
                           int minRetryCount, File actionFile, DownloadAction.Deserializer... deserializers) {
        this.downloaderFactory = downloaderFactory;
        this.maxSimultaneousDownloads = maxSimultaneousDownloads;
        this.minRetryCount = minRetryCount;
        this.actionFile = new AtomicFile(actionFile);
        this.deserializers = deserializers;
        try (DataInputStream input = new DataInputStream(this.actionFile.openRead())) {
            input.readInt(); // version
            for (int count = input.readInt(); count > 0; count--) {
                addTask(DownloadAction.deserializeFromStream(deserializers, input));
            }
        } catch (IOException e) {
            // Nothing (more) to resume.
        }
        handler.post(() -> {
            initialized = true;
            for (Listener listener : listeners) {
                listener.onInitialized(this);
            }
            maybeStartTasks();
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public TaskState[] getAllTaskStates() {
        TaskState[] states = new TaskState[tasks.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = tasks.get(i).getState();
        }
        return states;
    }

    /** Adds an action written by DownloadAction.serializeToStream; returns its task's id. */
    public int handleAction(byte[] actionData) throws IOException {
        DownloadAction action = DownloadAction.deserializeFromStream(deserializers, new ByteArrayInputStream(actionData));
        Task task = addTask(action);
        saveActions();
        notifyState(task);
        maybeStartTasks();
        return task.id;
    }

    public void startDownloads() {
        downloadsStopped = false;
        maybeStartTasks();
    }

    /** Running downloads stop and are queued again. */
    public void stopDownloads() {
        downloadsStopped = true;
        for (Task task : tasks) {
            if (task.state == TaskState.STATE_STARTED && !task.action.isRemoveAction) {
                task.stopped = true;
                task.thread.interrupt();
            }
        }
    }

    private Task addTask(DownloadAction action) {
        for (Task task : new ArrayList<>(tasks)) {
            if (task.action.isRemoveAction || !task.action.uri.equals(action.uri) || task.canceled) {
                continue;
            }
            if (!action.isRemoveAction) {
                return task; // already being downloaded
            } else if (task.state == TaskState.STATE_QUEUED) {
                task.state = TaskState.STATE_CANCELED;
                tasks.remove(task);
                notifyState(task);
            } else {
                task.canceled = true;
                task.thread.interrupt();
            }
        }
        Task task = new Task(nextTaskId++, action);
        tasks.add(task);
        return task;
    }

    private void maybeStartTasks() {
        if (!initialized) {
            return;
        }
        int downloads = 0;
        for (Task task : tasks) {
            if (task.state == TaskState.STATE_STARTED && !task.action.isRemoveAction) {
                downloads++;
            }
        }
        // A task waits while an earlier one of its URI is unfinished.
        Set<Uri> busy = new HashSet<>();
        for (Task task : new ArrayList<>(tasks)) {
            if (!busy.add(task.action.uri) || task.state != TaskState.STATE_QUEUED) {
                continue;
            }
            if (!task.action.isRemoveAction) {
                if (downloadsStopped || downloads >= maxSimultaneousDownloads) {
                    continue;
                }
                downloads++;
            }
            task.state = TaskState.STATE_STARTED;
            task.thread = new Thread(task, "DownloadManager task " + task.id);
            task.thread.start();
            notifyState(task);
        }
    }

    private void onTaskEnded(Task task, Throwable error) {
        task.thread = null;
        if (task.canceled) {
            task.state = TaskState.STATE_CANCELED;
        } else if (task.stopped) {
            task.stopped = false;
            task.state = TaskState.STATE_QUEUED;
        } else if (error != null) {
            task.state = TaskState.STATE_FAILED;
            task.error = error;
        } else {
            task.state = TaskState.STATE_COMPLETED;
        }
        if (task.state != TaskState.STATE_QUEUED) {
            tasks.remove(task);
        }
        saveActions();
        notifyState(task);
        maybeStartTasks();
        for (Task other : tasks) {
            if (other.state == TaskState.STATE_STARTED) {
                return;
            }
        }
        for (Listener listener : listeners) {
            listener.onIdle(this);
        }
    }

    private void notifyState(Task task) {
        TaskState state = task.getState();
        for (Listener listener : listeners) {
            listener.onTaskStateChanged(this, state);
        }
    }

    private void saveActions() {
        List<DownloadAction> actions = new ArrayList<>();
        for (Task task : tasks) {
            if (!task.canceled) {
                actions.add(task.action);
            }
        }
        try {
            DataOutputStream output = new DataOutputStream(actionFile.startWrite());
            output.writeInt(0); // version
            output.writeInt(actions.size());
            for (DownloadAction action : actions) {
                DownloadAction.serializeToStream(action, output);
            }
            actionFile.endWrite(output);
        } catch (IOException e) {
            Log.e(TAG, "Failed to store actions", e);
        }
    }

    private final class Task implements Runnable {
        final int id;
        final DownloadAction action;
        int state = TaskState.STATE_QUEUED;
        Throwable error;
        Thread thread;
        volatile boolean canceled;
        volatile boolean stopped;
        volatile long downloadedBytes;
        volatile long contentLength = C.LENGTH_UNSET;

        Task(int id, DownloadAction action) {
            this.id = id;
            this.action = action;
        }

        TaskState getState() {
            float percentage = contentLength > 0 ? downloadedBytes * 100f / contentLength : C.PERCENTAGE_UNSET;
            return new TaskState(id, action, state, percentage, downloadedBytes, error);
        }

        @Override
        public void run() {
            Throwable failure = null;
            for (int errors = 0; !canceled && !stopped; ) {
                try {
                    failure = null;
                    DownloaderConstructorHelper helper = downloaderFactory.createDownloaderConstructorHelper(action);
                    // Unlike ExoPlayer, whose downloaders keep and skip bytes already cached, this
                    // stub deletes the URI's cached content before every attempt. A retry, a
                    // download queued again by stopDownloads, or one resumed from the action file
                    // therefore starts again from byte 0.
                    helper.getCache().removeResource(action.uri.toString());
                    if (!action.isRemoveAction) {
                        download(helper);
                    }
                    break;
                } catch (IOException e) {
                    failure = e;
                    // The error count here never resets; ExoPlayer 2.9 starts it over when an
                    // attempt got further than the last failed one.
                    if (++errors > minRetryCount) {
                        break;
                    }
                    try {
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException interrupted) {
                        break;
                    }
                } catch (RuntimeException e) {
                    failure = e;
                    break;
                }
            }
            Throwable result = failure;
            handler.post(() -> onTaskEnded(this, result));
        }

        private void download(DownloaderConstructorHelper helper) throws IOException {
            DataSpec dataSpec = new DataSpec(action.uri, 0, C.LENGTH_UNSET, action.uri.toString());
            DataSource source = helper.createUpstreamDataSource();
            DataSink sink = helper.createCacheWriteDataSink();
            downloadedBytes = 0;
            try {
                contentLength = source.open(dataSpec);
                sink.open(dataSpec);
                byte[] buffer = new byte[64 * 1024];
                for (int read; !canceled && !stopped && (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                    sink.write(buffer, 0, read);
                    downloadedBytes += read;
                }
            } finally {
                try {
                    source.close();
                } finally {
                    sink.close();
                }
            }
        }
    }
}
