package eu.telrivik.seduo.offline;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Enum of different error codes for the download actions
 */
public enum DownloadError {
    /**
     * The code string is looked up by findByCode. nameCodeMap does not expose it.
     */
    NO_SPACE_LEFT("Seduo.noSpaceLeft");

    private String code;

    DownloadError(String code) {
        this.code = code;
    }

    /**
     * @return Download error code
     */
    public String getCode() {
        return code;
    }

    /**
     * @param code Download error code
     * @return Download error
     */
    public static DownloadError findByCode(String code) {
        for (DownloadError v : values()) {
            // An unknown code, including null, falls through and throws NoSuchElementException.
            if (v.code.equals(code)) {
                return v;
            }
        }
        throw new NoSuchElementException();
    }

    /**
     * @return Map of each download error name to itself
     */
    public static Object nameCodeMap() {
        // Both key and value are the constant name, e.g. NO_SPACE_LEFT maps to NO_SPACE_LEFT, not
        // to its code.
        Map<String, String> nameCodeMap = new HashMap<>();
        for (DownloadError v : values()) {
            nameCodeMap.put(v.name(), v.name());
        }
        return nameCodeMap;
    }
}
