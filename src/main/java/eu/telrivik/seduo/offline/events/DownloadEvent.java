/*
 * Lists download lifecycle events, each tied to a fixed code string, and builds name-to-code
 * lookups from them.
 */
package eu.telrivik.seduo.offline.events;

import java.util.HashMap;
import java.util.Map;

public enum DownloadEvent {

    FINISHED("Seduo.downloadFinished"),
    CANCELLED("Seduo.downloadCancelled"),
    FAILED("Seduo.downloadFailed"),
    REMOVED("Seduo.downloadRemoved"),
    QUEUED_STARTED("Seduo.queuedDownloadStarted"),
    STARTED("Seduo.downloadsStarted"),
    STOPPED("Seduo.downloadsStopped");

    String code;

    DownloadEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns a new map on each call, keyed by constant name, so FINISHED maps to its code;
     * changes to the map do not affect the enum.
     */
    public static Map<String,String> nameCodeMap() {
        Map<String, String> map = new HashMap<>();
        for (DownloadEvent event : values()) {
            map.put(event.name(),event.code);
        }
        return map;
    }

}
