// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): the service
// that runs the download manager's tasks and shows their foreground notification.
package com.google.android.exoplayer2.offline;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.util.NotificationUtil;

public abstract class DownloadService extends Service {
    public static final String ACTION_INIT = "com.google.android.exoplayer.downloadService.action.INIT";
    public static final String ACTION_ADD = "com.google.android.exoplayer.downloadService.action.ADD";
    public static final String ACTION_RELOAD_REQUIREMENTS =
            "com.google.android.exoplayer.downloadService.action.RELOAD_REQUIREMENTS";
    public static final String KEY_DOWNLOAD_ACTION = "download_action";
    public static final String KEY_FOREGROUND = "foreground";
    public static final long DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL = 1000;

    private final int foregroundNotificationId;
    private final long foregroundNotificationUpdateInterval;
    private final String channelId;
    private final int channelName;

    protected DownloadService(int foregroundNotificationId, long foregroundNotificationUpdateInterval,
                              String channelId, int channelName) {
        this.foregroundNotificationId = foregroundNotificationId;
        this.foregroundNotificationUpdateInterval = foregroundNotificationUpdateInterval;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public static Intent buildAddActionIntent(Context context, Class<? extends DownloadService> clazz,
                                              DownloadAction downloadAction, boolean foreground) {
        throw new UnsupportedOperationException("TODO issue 3");
    }

    public static void startWithAction(Context context, Class<? extends DownloadService> clazz,
                                       DownloadAction downloadAction, boolean foreground) {
        Intent intent = buildAddActionIntent(context, clazz, downloadAction, foreground);
        if (foreground) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void start(Context context, Class<? extends DownloadService> clazz) {
        context.startService(new Intent(context, clazz).setAction(ACTION_INIT));
    }

    public static void startForeground(Context context, Class<? extends DownloadService> clazz) {
        context.startForegroundService(
                new Intent(context, clazz).setAction(ACTION_INIT).putExtra(KEY_FOREGROUND, true));
    }

    @Override
    public void onCreate() {
        if (channelId != null) {
            NotificationUtil.createNotificationChannel(this, channelId, channelName);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract DownloadManager getDownloadManager();

    protected abstract Scheduler getScheduler();

    protected Requirements getRequirements() {
        return new Requirements(Requirements.NETWORK_TYPE_ANY, false, false);
    }

    protected Notification getForegroundNotification(DownloadManager.TaskState[] taskStates) {
        throw new IllegalStateException("A foreground notification id was given, so this must be overridden");
    }

    protected void onTaskStateChanged(DownloadManager.TaskState taskState) {
    }
}
