/*
 * Keeps a persistent per-URI record of media download state beside the ExoPlayer DownloadManager,
 * and holds back queued work so that at most three courses download at once. Public calls such as
 * startDownload, cancelDownload and removeDownload change trackedDownloadStates, then either send
 * a DownloadAction to VideoDownloadService or keep it as a QUEUED entry numbered from queueNumber.
 * The DownloadManager reports each task change to onTaskStateChanged, which moves the entry's
 * DownloadState, starts the oldest queued course when there is room, and forwards events to the
 * registered DownloadEventListeners. After each change to the map, a snapshot is written to the
 * encrypted action file on a dedicated handler thread.
 */
package eu.telrivik.seduo.offline;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.offline.DownloadAction;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.offline.ProgressiveDownloadHelper;
import com.google.android.exoplayer2.offline.SegmentDownloadAction;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.offline.TrackKey;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.offline.DashDownloadHelper;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloadHelper;
import com.google.android.exoplayer2.source.smoothstreaming.offline.SsDownloadHelper;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.Util;

import eu.telrivik.seduo.offline.events.DownloadEventListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks media that has been downloaded.
 */
public class DownloadTracker implements DownloadManager.Listener {

    private static final Logger log = LoggerFactory.getLogger(DownloadTracker.class);

    /**
     * Preference key for the Requirements network type, written by
     * setDownloadOnUnMeteredNetworkOnly and read by the getters; when the key is absent,
     * NETWORK_TYPE_ANY is used.
     */
    private static final String REQUIREMENTS_NETWORK_TYPE_KEY = "DownloadTracker.RequirementsNetworkType";

    /**
     * Intent action sent to VideoDownloadService only when the stored network type actually
     * changes.
     */
    private static final String ACTION_RELOAD_REQUIREMENTS =
            "com.google.android.exoplayer.downloadService.action.RELOAD_REQUIREMENTS";

    private final Context context;
    private final DataSource.Factory manifestDataSourceFactory;
    private final CopyOnWriteArraySet<DownloadEventListener> eventListeners;
    /**
     * One entry per action URI, so putting a new DownloadInfo for the same URI replaces the old
     * one.
     */
    private final ConcurrentHashMap<Uri, DownloadInfo> trackedDownloadStates;
    private final DownloadCacheMap cacheMap;
    private final EncryptedActionFile actionFile;
    /**
     * Runs posted writes one at a time and in posting order, so the file ends up holding the most
     * recently posted snapshot.
     */
    private final Handler actionFileWriteHandler;
    /**
     * Last queue number handed out; enqueueDownloadAction pre-increments it, so the first entry
     * queued after a reset gets 1. It is restored from the loaded entries at construction and
     * reset to 0 once no QUEUED entry is left.
     */
    private long queueNumber;
    /**
     * Set by sendNotifications on the first started download and cleared in onIdle, so
     * onDownloadsStarted fires once per busy period rather than once per task.
     */
    private boolean isDownloading = false;

    public DownloadTracker(
            Context context,
            DownloadCacheMap cacheMap,
            DataSource.Factory manifestDataSourceFactory,
            File actionFile, byte[] secretKey,
            DownloadAction.Deserializer[] actionDeserializers) {
        // The application context is kept, so the tracker does not hold on to an activity or
        // service.
        this.context = context.getApplicationContext();
        this.cacheMap = cacheMap;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.actionFile = new EncryptedActionFile(actionFile, secretKey);
        eventListeners = new CopyOnWriteArraySet<>();
        trackedDownloadStates = new ConcurrentHashMap<>();
        HandlerThread actionFileWriteThread = new HandlerThread("DownloadTracker");
        actionFileWriteThread.start();
        actionFileWriteHandler = new Handler(actionFileWriteThread.getLooper());
        // Must run before getMaxQueueNumber, which scans the loaded entries; if loading fails, the
        // map stays empty and queueNumber starts at 0.
        loadTrackedDownloadState(actionDeserializers);
        queueNumber = getMaxQueueNumber();
    }

    public void maybeStartDownloadService() {
        try {
            // When the plain start is refused with IllegalStateException, the service is started
            // as a foreground service instead.
            DownloadService.start(context, VideoDownloadService.class);
        } catch (IllegalStateException e) {
            DownloadService.startForeground(context, VideoDownloadService.class);
        }
    }

    public void addEventListener(DownloadEventListener eventListener) {
        eventListeners.add(eventListener);
    }

    public void removeEventListener(DownloadEventListener eventListener) {
        eventListeners.remove(eventListener);
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public boolean isDownloaded(Uri uri) {
        // True only for DOWNLOADED entries; queued, downloading, failed and untracked URIs all
        // give false.
        return trackedDownloadStates.containsKey(uri) && trackedDownloadStates.get(uri).getState() == DownloadState.DOWNLOADED;
    }

    /**
     * For segmented actions this returns the stream keys picked at download time; progressive
     * actions and untracked URIs give an empty list.
     */
    public List<StreamKey> getOfflineStreamKeys(Uri uri) {
        if (!trackedDownloadStates.containsKey(uri)) {
            return Collections.emptyList();
        }
        DownloadAction action = trackedDownloadStates.get(uri).getAction();
        if (action instanceof SegmentDownloadAction) {
            return ((SegmentDownloadAction) action).keys;
        }
        return Collections.emptyList();
    }

    /**
     * QUEUED and FAILED entries are dropped from the map directly. Any other tracked state goes
     * through deleteDownload, which clears the cached data first. An untracked URI still produces
     * onDownloadRemove, so listeners can drop their own state.
     */
    public void removeDownload(Uri uri, String extension) {
        DownloadInfo downloadInfo = trackedDownloadStates.get(uri);
        if (downloadInfo != null) {
            // Download has failed/queued or is already downloaded

            if (downloadInfo.getState() == DownloadState.QUEUED || downloadInfo.getState() == DownloadState.FAILED) {
                // just delete it from the queue/failed state
                trackedDownloadStates.remove(uri);
                storeTrackedDownloadState();

                for (DownloadEventListener eventListener : eventListeners) {
                    eventListener.onDownloadRemove(uri.toString());
                }
            } else {
                deleteDownload(uri);
            }
        } else {
            // Download not tracked for whatever reason, just send remove broadcast
            for (DownloadEventListener eventListener : eventListeners) {
                eventListener.onDownloadRemove(uri.toString());
            }
        }
    }

    /**
     * Only DOWNLOADING and QUEUED entries are affected. A running download gets a remove action,
     * and its entry is cleared later in onTaskStateChanged when that action completes; a queued
     * one is dropped at once.
     */
    public void cancelDownload(Uri uri, String extension) {
        DownloadInfo downloadInfo = trackedDownloadStates.get(uri);
        if (downloadInfo != null && downloadInfo.getState() == DownloadState.DOWNLOADING) {
            // stop the download
            DownloadAction action = getDownloadHelper(uri, extension).getRemoveAction(downloadInfo.getAction().data);
            startServiceWithAction(action);
        }
        if (downloadInfo != null && downloadInfo.getState() == DownloadState.QUEUED) {
            // simply remove the queued download
            trackedDownloadStates.remove(uri);
            storeTrackedDownloadState();

            for (DownloadEventListener eventListener : eventListeners) {
                eventListener.onDownloadCanceled(uri.toString());
            }
        }
    }

    /**
     * Track selection waits until the helper has loaded the manifest in prepare; the enqueue flag
     * then decides between holding the action in the queue and starting it at once.
     */
    public void startDownload(final ActionData meta,
                              final Uri uri, String extension, String quality,
                              final boolean enqueue) {
        final DownloadQuality downloadQuality = DownloadQuality.fromName(quality);
        DownloadHelper downloadHelper = getDownloadHelper(uri, extension);
        downloadHelper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                List<TrackKey> trackKeys = new ArrayList<>();

                for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); ++periodIndex) {
                    TrackGroupArray trackGroups = helper.getTrackGroups(periodIndex);

                    for (int groupIndex = 0; groupIndex < trackGroups.length; ++groupIndex) {
                        TrackGroup existingGroup = trackGroups.get(groupIndex);

                        for (int i = 0; i < existingGroup.length; ++i) {
                            Format format = existingGroup.getFormat(i);
                            // Takes every track whose height equals the requested resolution, plus
                            // tracks with no height at all, such as audio. Example: with video
                            // heights 360, 720 and 1080 and an audio group, a 720 request yields
                            // two keys, one for the 720 track and one for the audio track.
                            if (format.height == downloadQuality.resolution || format.height == Format.NO_VALUE) {
                                trackKeys.add(new TrackKey(periodIndex, groupIndex, i));
                            }
                        }
                    }
                }

                // The ActionData is stored as serialized bytes in the action, and later code reads
                // the course and lesson back from those bytes.
                DownloadAction downloadAction = helper.getDownloadAction(SerializationUtils.serialize(meta), trackKeys);
                if (enqueue) {
                    enqueueDownloadAction(downloadAction);
                } else {
                    startDownloadAction(downloadAction);
                }
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                log.error("Failed to start download", e);
                // Only a no-space error is classified; for any other failure, listeners receive a
                // null error type.
                DownloadError errorType = getErrorType(e);
                for (DownloadEventListener eventListener : eventListeners) {
                    eventListener.onDownloadFailed(uri.toString(), errorType, e);
                }
            }
        });
    }

    public boolean getDownloadOnUnMeteredNetworkOnly() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int networkType = sharedPreferences.getInt(REQUIREMENTS_NETWORK_TYPE_KEY, Requirements.NETWORK_TYPE_ANY);
        return networkType == Requirements.NETWORK_TYPE_UNMETERED;
    }

    public void setDownloadOnUnMeteredNetworkOnly(boolean downloadOnUnMeteredNetworkOnly) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int currentNetworkType = sharedPreferences.getInt(REQUIREMENTS_NETWORK_TYPE_KEY, Requirements.NETWORK_TYPE_ANY);
        int networkType = (downloadOnUnMeteredNetworkOnly) ? Requirements.NETWORK_TYPE_UNMETERED : Requirements.NETWORK_TYPE_ANY;
        // Only a real change is written and reported to the service, so repeating the current
        // setting sends no intent.
        if (currentNetworkType != networkType) {
            sharedPreferences.edit().putInt(REQUIREMENTS_NETWORK_TYPE_KEY, networkType).apply();
            context.startService(
                    new Intent(context, VideoDownloadService.class)
                            .setAction(ACTION_RELOAD_REQUIREMENTS));
        }
    }

    public Requirements getRequirements() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int networkType = sharedPreferences.getInt(REQUIREMENTS_NETWORK_TYPE_KEY, Requirements.NETWORK_TYPE_ANY);
        // Only the network type is configurable; charging and idle are never required.
        return new Requirements(networkType, false /*charging*/, false /*idle*/);
    }

    // DownloadManager.Listener

    @Override
    public void onInitialized(DownloadManager downloadManager) {
        // Do nothing.
    }

    @Override
    public void onTaskStateChanged(DownloadManager downloadManager, DownloadManager.TaskState taskState) {
        DownloadAction action = taskState.action;
        Uri uri = action.uri;

        boolean removeAction = action.isRemoveAction;

        // A completed remove drops the entry, except for FAILED entries, which stay tracked so the
        // failure is still visible.
        if ((removeAction) && (taskState.state == DownloadManager.TaskState.STATE_COMPLETED)) {
            DownloadInfo downloadInfo = trackedDownloadStates.get(uri);

            if ((downloadInfo != null) && (downloadInfo.getState() != DownloadState.FAILED)) {
                trackedDownloadStates.remove(uri);
                storeTrackedDownloadState();
            }
        }
        // A failed download also has its cached data removed through deleteDownload.
        if ((!removeAction) && (taskState.state == DownloadManager.TaskState.STATE_FAILED)) {
            deleteDownload(uri);
        }
        // Maps the task state onto the tracked state: COMPLETED becomes DOWNLOADED with its byte
        // size, CANCELED becomes NOT_DOWNLOADED, FAILED becomes FAILED, and STARTED or QUEUED
        // become DOWNLOADING. Each branch writes only when the state actually changes, so repeated
        // progress events cause no file writes.
        if ((!removeAction) && (trackedDownloadStates.containsKey(taskState.action.uri))) {
            DownloadState downloadState = trackedDownloadStates.get(taskState.action.uri).getState();

            if ((downloadState != DownloadState.DOWNLOADED)
                    && (taskState.state == DownloadManager.TaskState.STATE_COMPLETED)) {
                trackedDownloadStates.get(uri).setState(DownloadState.DOWNLOADED);
                trackedDownloadStates.get(uri).setSize(taskState.downloadedBytes);
                storeTrackedDownloadState();
            } else if ((downloadState != DownloadState.NOT_DOWNLOADED)
                    && (taskState.state == DownloadManager.TaskState.STATE_CANCELED)) {
                trackedDownloadStates.get(uri).setState(DownloadState.NOT_DOWNLOADED);
                storeTrackedDownloadState();
            } else if ((downloadState != DownloadState.FAILED) && (taskState.state == DownloadManager.TaskState.STATE_FAILED)) {
                trackedDownloadStates.get(uri).setState(DownloadState.FAILED);
                storeTrackedDownloadState();
            } else if ((downloadState != DownloadState.DOWNLOADING)
                    && ((taskState.state == DownloadManager.TaskState.STATE_STARTED)
                    || (taskState.state == DownloadManager.TaskState.STATE_QUEUED))) {
                trackedDownloadStates.get(uri).setState(DownloadState.DOWNLOADING);
                storeTrackedDownloadState();
            }
        }

        // After every event, if fewer than three courses are downloading, all queued lessons of
        // the course with the lowest queue number are started. When nothing is queued, numbering
        // restarts from zero.
        if (isNewDownloadPossible()) {
            String course = getNextCourse();
            if (course != null) {
                startQueuedCourse(course);
            } else {
                queueNumber = 0;
            }
        }

        // Listeners are notified after the map has been updated, so any lookups they make see the
        // new state.
        sendNotifications(taskState);
    }

    @Override
    public void onIdle(DownloadManager downloadManager) {
        // Clearing the flag lets the next started task send onDownloadsStarted again.
        isDownloading = false;
        for (DownloadEventListener eventListener : eventListeners) {
            eventListener.onDownloadsStopped();
        }
    }

    // Internal methods

    private void deleteDownload(final Uri uri) {
        // The callback receives the deletion exception, or null. Even after a failed deletion the
        // entry is dropped and onDownloadRemove is sent, unless the entry is FAILED.
        cacheMap.remove(uri, exception -> {
            DownloadInfo downloadInfo = trackedDownloadStates.get(uri);

            if (exception != null) {
                if (downloadInfo == null) {
                    log.error("Failed to delete download", exception);
                } else {
                    // The stored ActionData supplies course and lesson names, which make the log
                    // message specific.
                    ActionData actionData = SerializationUtils.deserialize(downloadInfo.getAction().data);

                    log.error(String.format("Failed to delete download for %s - %s", actionData.getCourseName(),
                            actionData.getLessonName()), exception);
                }
            }

            boolean failed = (downloadInfo != null) && (downloadInfo.getState() == DownloadState.FAILED);
            if (!failed) {
                // failed downloads keep their tracked state
                trackedDownloadStates.remove(uri);
                storeTrackedDownloadState();

                for (DownloadEventListener eventListener : eventListeners) {
                    eventListener.onDownloadRemove(uri.toString());
                }
            }
        });
    }

    private void loadTrackedDownloadState(DownloadAction.Deserializer[] actionDeserializers) {
        try {
            DownloadInfo[] downloadInfos = actionFile.load(actionDeserializers);
            for (DownloadInfo downloadInfo : downloadInfos) {
                // Each entry is keyed by its action URI, so if two stored entries share a URI the
                // later one wins.
                trackedDownloadStates.put(downloadInfo.getAction().uri, downloadInfo);
            }
        } catch (IOException e) {
            log.error("Failed to load tracked actions", e);
        }
    }

    private void storeTrackedDownloadState() {
        // The snapshot is taken on the calling thread, so later map changes do not alter what this
        // write stores; each write replaces the whole file.
        final DownloadInfo[] downloadInfos =
                trackedDownloadStates.values().toArray(new DownloadInfo[0]);
        actionFileWriteHandler.post(
                () -> {
                    try {
                        actionFile.store(downloadInfos);
                    } catch (IOException e) {
                        log.error("Failed to store tracked actions", e);
                    }
                });
    }

    private void startDownloadAction(DownloadAction action) {
        // Proceeds only for untracked URIs or FAILED entries, which lets a failed download be
        // retried; the entry is marked DOWNLOADING before the service receives the action.
        if (trackedDownloadStates.containsKey(action.uri)
                && (DownloadState.FAILED != trackedDownloadStates.get(action.uri).getState())) {
            // already being downloaded, nothing to do
            return;
        }

        trackedDownloadStates.put(action.uri, new DownloadInfo(action, DownloadState.DOWNLOADING));
        storeTrackedDownloadState();
        startServiceWithAction(action);
    }

    private void enqueueDownloadAction(DownloadAction action) {
        // Uses the same guard as startDownloadAction but does not contact the service; the entry
        // waits until onTaskStateChanged picks its course.
        if (trackedDownloadStates.containsKey(action.uri)
                && (DownloadState.FAILED != trackedDownloadStates.get(action.uri).getState())) {
            // already being downloaded, nothing to do
            return;
        }

        trackedDownloadStates.put(action.uri, new DownloadInfo(action, DownloadState.QUEUED, ++queueNumber));
        storeTrackedDownloadState();
    }

    private boolean isNewDownloadPossible() {
        // Counts distinct courses, not lessons. For example, lessons from courses A, A and B give
        // 2, which is below 3, so another course may start.
        Set<String> courseIds = new HashSet<>();
        for (DownloadInfo downloadInfo : trackedDownloadStates.values()) {
            if (downloadInfo.getState() == DownloadState.DOWNLOADING) {
                courseIds.add(((ActionData) SerializationUtils.deserialize(downloadInfo.getAction().data)).getCourseId());
            }
        }
        return courseIds.size() < 3;
    }

    private String getNextCourse() {
        String result = null;
        long minQueueNumber = Long.MAX_VALUE;
        // Picks the course of the QUEUED entry with the lowest queue number and returns null when
        // nothing is queued; on a tie the first one met wins, and map iteration order is not
        // fixed.
        for (Map.Entry<Uri, DownloadInfo> entry : trackedDownloadStates.entrySet()) {
            DownloadInfo downloadInfo = entry.getValue();
            if (downloadInfo.getState() == DownloadState.QUEUED) {
                ActionData actionData = SerializationUtils.deserialize(downloadInfo.getAction().data);
                if (minQueueNumber > downloadInfo.getQueueNumber()) {
                    minQueueNumber = downloadInfo.getQueueNumber();
                    result = actionData.getCourseId();
                }
            }
        }
        return result;
    }

    private long getMaxQueueNumber() {
        // Gives 0 when the map is empty.
        long result = 0;
        for (DownloadInfo downloadInfo : trackedDownloadStates.values()) {
            if (result < downloadInfo.getQueueNumber()) {
                result = downloadInfo.getQueueNumber();
            }
        }
        return result;
    }

    private void startQueuedCourse(String courseId) {
        // Actions are collected first and the map is changed afterwards.
        List<DownloadAction> downloadActions = new ArrayList<>();
        // Only the QUEUED entries of the course are taken, so its downloaded lessons stay as they
        // are.
        for (DownloadInfo downloadInfo : trackedDownloadStates.values()) {
            ActionData actionData = SerializationUtils.deserialize(downloadInfo.getAction().data);
            if (downloadInfo.getState() == DownloadState.QUEUED && actionData.getCourseId().equals(courseId)) {
                downloadActions.add(downloadInfo.getAction());
            }
        }

        for (DownloadAction downloadAction : downloadActions) {
            // The entry has to be removed first, because startDownloadAction returns early for any
            // tracked entry that is not FAILED; the new DOWNLOADING entry is built without a queue
            // number.
            trackedDownloadStates.remove(downloadAction.uri);
            startDownloadAction(downloadAction);
        }

        for (DownloadEventListener eventListener : eventListeners) {
            eventListener.onQueuedDownloadStarted(courseId);
        }
    }

    private void startServiceWithAction(DownloadAction downloadAction) {
        DownloadService.startWithAction(
                context, VideoDownloadService.class, downloadAction, /* foreground= */ false);
    }

    private DownloadHelper getDownloadHelper(Uri uri, String extension) {
        // The content type comes from the URI and extension; an unsupported type throws
        // IllegalStateException back to startDownload or cancelDownload.
        int type = Util.inferContentType(uri, extension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashDownloadHelper(uri, manifestDataSourceFactory);
            case C.TYPE_SS:
                return new SsDownloadHelper(uri, manifestDataSourceFactory);
            case C.TYPE_HLS:
                return new HlsDownloadHelper(uri, manifestDataSourceFactory);
            case C.TYPE_OTHER:
                return new ProgressiveDownloadHelper(uri);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    private DownloadError getErrorType(Throwable exception) {
        if (exception == null) {
            return null;
        }
        ErrnoException cause = null;
        Throwable nextCause = exception;
        // Walks the cause chain up to the first ErrnoException, stopping at null or at a throwable
        // that is its own cause.
        while (nextCause != null && !nextCause.equals(nextCause.getCause()) && cause == null) {
            if (nextCause instanceof ErrnoException) {
                cause = (ErrnoException) nextCause;
            }
            nextCause = nextCause.getCause();
        }
        // Only ENOSPC maps to NO_SPACE_LEFT; every other cause, and a null exception, give null.
        if (cause != null && cause.errno == OsConstants.ENOSPC) {
            return DownloadError.NO_SPACE_LEFT;
        }
        return null;
    }

    private void sendNotifications(DownloadManager.TaskState taskState) {

        String uri = taskState.action.uri.toString();
        ActionData actionData = SerializationUtils.deserialize(taskState.action.data);
        if (taskState.error != null) {
            String lessonId = (actionData != null) ? actionData.getLessonId() : "unknown";
            log.error("Error occurred while downloading lesson=" + lessonId, taskState.error);
        }
        DownloadError errorType = getErrorType(taskState.error);
        // Decided once for all listeners, so each of them hears of the start. Reset to false in
        // onIdle.
        boolean downloadsStarted = !taskState.action.isRemoveAction && !isDownloading
                && taskState.state == DownloadManager.TaskState.STATE_STARTED;
        if (downloadsStarted) {
            isDownloading = true;
        }

        for (DownloadEventListener eventListener : eventListeners) {
            if (taskState.action.isRemoveAction) {
                DownloadInfo downloadInfo = trackedDownloadStates.get(taskState.action.uri);
                boolean failed = (downloadInfo != null) && (downloadInfo.getState() == DownloadState.FAILED);
                // Like onTaskStateChanged, a completed remove is reported only when the entry is
                // not FAILED.
                if (taskState.state == DownloadManager.TaskState.STATE_COMPLETED && !failed) {
                    eventListener.onDownloadRemove(uri);
                }
            } else {
                // Every event that is not a remove reports progress first, followed by the
                // state-specific callback.
                eventListener.onDownloadProgress(uri, taskState.downloadPercentage);

                switch (taskState.state) {
                    case DownloadManager.TaskState.STATE_STARTED:
                        if (downloadsStarted) {
                            eventListener.onDownloadsStarted();
                        }
                        break;
                    case DownloadManager.TaskState.STATE_COMPLETED:
                        eventListener.onDownloadFinished(uri, taskState.downloadedBytes, actionData);
                        break;
                    case DownloadManager.TaskState.STATE_CANCELED:
                        eventListener.onDownloadCanceled(uri);
                        break;
                    case DownloadManager.TaskState.STATE_FAILED:
                        eventListener.onDownloadFailed(uri, errorType, taskState.error);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public int checkDownloadedFiles() {
        // The keys are copied first, so entries can be removed while looping.
        List<Uri> uris = Collections.list(trackedDownloadStates.keys());
        int removed = 0;

        for (Uri uri : uris) {
            DownloadInfo info = trackedDownloadStates.get(uri);

            if ((info != null) && (info.getState() == DownloadState.DOWNLOADED)) {
                // A DOWNLOADED entry whose files are gone from the cache is dropped, and listeners
                // are not told. The return value counts these drops.
                if (!cacheMap.checkFilesExists(uri)) {
                    trackedDownloadStates.remove(uri);
                    storeTrackedDownloadState();

                    removed++;
                }
            }
        }

        return removed;
    }

    public Map<Uri, DownloadInfo> getDownloadStates() {
        // This is the live map, so callers see later changes and any change they make alters
        // tracking.
        return trackedDownloadStates;
    }

}
