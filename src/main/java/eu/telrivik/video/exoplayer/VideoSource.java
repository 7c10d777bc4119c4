/*
 * Describes one video to play: its URI, an extension string, request headers and optional metadata
 * for the notification. The constructor stores the headers map as given, without copying it.
 */
package eu.telrivik.video.exoplayer;

import android.net.Uri;

import java.util.Map;

public class VideoSource {
    private final Uri uri;
    private final String extension;
    private final Map<String, String> headers;
    private final VideoSourceMetadata metadata;

    public VideoSource(Uri uri, String extension, Map<String, String> headers, VideoSourceMetadata metadata) {
        this.uri = uri;
        this.extension = extension;
        this.headers = headers;
        this.metadata = metadata;
    }

    public Uri getUri() {return uri;}
    public String getExtension() {return extension;}
    public Map<String, String> getHeaders() {return headers;}
    public VideoSourceMetadata getMetadata() {return metadata;}
}
