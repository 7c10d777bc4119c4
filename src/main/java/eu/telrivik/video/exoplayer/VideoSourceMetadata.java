/*
 * Holds what the playback notification shows for a source. The title and description become the
 * notification text, and contentIntent becomes the activity started when the notification is
 * tapped.
 */
package eu.telrivik.video.exoplayer;

import android.content.Intent;

public class VideoSourceMetadata {
    private final String title;
    private final String description;
    private final String action;
    private final Intent contentIntent;

    public VideoSourceMetadata(String title, String description, String action, Intent contentIntent) {
        this.title = title;
        this.description = description;
        this.action = action;
        this.contentIntent = contentIntent;
    }

    public String getTitle() {return title;}
    public String getDescription() {return description;}
    public Intent getContentIntent() {return contentIntent;}
    public String getAction() {return action;}
}
