package eu.telrivik.seduo.offline;

/**
 * Quality constants for downloaded content
 */
public enum DownloadQuality {
    /**
     * fromName matches the lowercase field, e.g. "high", not the constant name HIGH.
     */
    HIGH("high", 1080), STANDARD("standard", 720), LOW("low", 360);

    String name;
    int resolution;

    DownloadQuality(String name, int resolution) {
        this.name = name;
        this.resolution = resolution;
    }

    /**
     * @param name Content quality constant
     * @return Download quality
     */
    public static DownloadQuality fromName(String name) {
        for (DownloadQuality quality : DownloadQuality.values()) {
            if (quality.name.equals(name)) {
                return quality;
            }
        }
        // An unknown name, including null, yields STANDARD.
        return STANDARD;
    }
}
