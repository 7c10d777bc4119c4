package eu.telrivik.seduo.offline.events;

import eu.telrivik.seduo.offline.ActionData;
import eu.telrivik.seduo.offline.DownloadError;

/**
 * Callbacks for the download lifecycle. Per-video events carry the video URI; onDownloadsStarted
 * and onDownloadsStopped cover the whole queue.
 */
public interface DownloadEventListener {
    void onQueuedDownloadStarted(String courseId);
    void onDownloadProgress(String uri, float progress);
    void onDownloadCanceled(String uri);
    void onDownloadFinished(String uri, long size, ActionData actionData);
    void onDownloadFailed(String uri, DownloadError error, Throwable exception);
    void onDownloadRemove(String uri);
    void onDownloadsStarted();
    void onDownloadsStopped();
}
