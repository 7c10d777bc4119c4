// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): posts a
// notification, or cancels it when there is none.
package com.google.android.exoplayer2.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationUtil {
    private NotificationUtil() {
    }

    public static void createNotificationChannel(Context context, String id, int nameResourceId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // ExoPlayer skips this below API level 26, where notification channels begin; this stub
        // always calls it.
        notificationManager.createNotificationChannel(
                new NotificationChannel(id, context.getString(nameResourceId), NotificationManager.IMPORTANCE_LOW));
    }

    public static void setNotification(Context context, int id, Notification notification) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification != null) {
            notificationManager.notify(id, notification);
        } else {
            notificationManager.cancel(id);
        }
    }
}
