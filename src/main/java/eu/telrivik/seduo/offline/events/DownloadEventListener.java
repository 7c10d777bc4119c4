package eu.telrivik.seduo.offline.events;

import eu.telrivik.seduo.offline.ActionData;
import eu.telrivik.seduo.offline.DownloadError;

/**
 * Callbacks for the download lifecycle. Per-video events carry the video id; onDownloadsStarted
 * and onDownloadsStopped cover the whole queue.
 */
public interface DownloadEventListener {
    void onQueuedDownloadStarted(String videoId);
    void onDownloadProgress(String videoId, float progress);
    void onDownloadCanceled(String videoId);
    void onDownloadFinished(String videoId, long downloadByte, ActionData actionData);
    void onDownloadFailed(String videoId, DownloadError error, Throwable exception);
    void onDownloadRemove(String videoId);
    void onDownloadsStarted();
    void onDownloadsStopped();
}
