package eu.telrivik.seduo.offline;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Enum of states for the Seduo downloadInfo
 */
public enum DownloadState {
    /**
     * DownloadInfo persists these codes, so renumbering a state changes how stored downloads are
     * read back.
     */
    NOT_DOWNLOADED(0), DOWNLOADED(1), DOWNLOADING(2), QUEUED(3), FAILED(4);

    private int code;

    DownloadState(int code) {
        this.code = code;
    }

    /**
     * @return Download code
     */
    public int getCode() {
        return code;
    }

    /**
     * @param code Download code
     * @return Download state
     */
    public static DownloadState findByCode(int code) {
        for (DownloadState v : values()) {
            if (v.code == code) {
                return v;
            }
        }
        // Unknown codes throw NoSuchElementException.
        throw new NoSuchElementException();
    }

    /**
     * @return Map of each download state name to itself
     */
    public static Object nameCodeMap() {
        Map<String, String> nameCodeMap = new HashMap<>();
        for (DownloadState v : values()) {
            // Both key and value are the constant name, not its numeric code.
            nameCodeMap.put(v.name(), v.name());
        }
        return nameCodeMap;
    }
}
