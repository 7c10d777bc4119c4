// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): the media
// notification of one player at a time.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.NotificationUtil;

public class PlayerNotificationManager {
    public interface MediaDescriptionAdapter {
        String getCurrentContentTitle(Player player);

        PendingIntent createCurrentContentIntent(Player player);

        String getCurrentContentText(Player player);

        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);
    }

    public final class BitmapCallback {
    }

    public interface NotificationListener {
        void onNotificationStarted(int notificationId, Notification notification);

        void onNotificationCancelled(int notificationId);
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter mediaDescriptionAdapter;
    private NotificationListener notificationListener;
    private Player player;

    public PlayerNotificationManager(Context context, String channelId, int notificationId,
                                     MediaDescriptionAdapter mediaDescriptionAdapter) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.mediaDescriptionAdapter = mediaDescriptionAdapter;
    }

    public static PlayerNotificationManager createWithNotificationChannel(
            Context context, String channelId, int channelName, int notificationId,
            MediaDescriptionAdapter mediaDescriptionAdapter) {
        NotificationUtil.createNotificationChannel(context, channelId, channelName);
        return new PlayerNotificationManager(context, channelId, notificationId, mediaDescriptionAdapter);
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    /** Posts the media notification of the player, or cancels it for null. */
    public void setPlayer(Player player) {
        // The notification is posted at once and never refreshed here; ExoPlayer asserts the main
        // thread, listens to the player and posts only outside the idle state.
        Player previous = this.player;
        this.player = player;
        if (player == null) {
            if (previous != null) {
                NotificationUtil.setNotification(context, notificationId, null);
                if (notificationListener != null) {
                    notificationListener.onNotificationCancelled(notificationId);
                }
            }
            return;
        }
        // Only the title, text and intent are used here; ExoPlayer also adds the adapter's large
        // icon and playback actions.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(mediaDescriptionAdapter.getCurrentContentTitle(player))
                .setContentText(mediaDescriptionAdapter.getCurrentContentText(player))
                .setContentIntent(mediaDescriptionAdapter.createCurrentContentIntent(player))
                .setOngoing(true)
                .build();
        NotificationUtil.setNotification(context, notificationId, notification);
        if (previous == null && notificationListener != null) {
            notificationListener.onNotificationStarted(notificationId, notification);
        }
    }
}
