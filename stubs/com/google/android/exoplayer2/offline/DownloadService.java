// Stand-in for ExoPlayer 2.9 (only 2.14 and later are served, with another API): the service
// that hands added actions to the download manager, lets its downloads run only while the
// requirements are met (checked again on each network change), and shows the foreground
// notification while tasks run.
package com.google.android.exoplayer2.offline;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.util.NotificationUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns start intents into download-manager calls, runs downloads only while the requirements hold
 * (checked again on each connectivity broadcast), and keeps a notification in the foreground while
 * a task runs. getScheduler is never called in this stub, so nothing restarts downloads later;
 * ExoPlayer hands unmet requirements to that scheduler.
 */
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
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateForegroundNotification = this::updateForegroundNotification;
    private DownloadManager downloadManager;
    private Requirements requirements;
    private DownloadManager.Listener listener;
    private BroadcastReceiver networkReceiver;

    protected DownloadService(int foregroundNotificationId, long foregroundNotificationUpdateInterval,
                              String channelId, int channelName) {
        this.foregroundNotificationId = foregroundNotificationId;
        this.foregroundNotificationUpdateInterval = foregroundNotificationUpdateInterval;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    public static Intent buildAddActionIntent(Context context, Class<? extends DownloadService> clazz,
                                              DownloadAction downloadAction, boolean foreground) {
        ByteArrayOutputStream actionData = new ByteArrayOutputStream();
        try {
            DownloadAction.serializeToStream(downloadAction, actionData);
        } catch (IOException e) {
            throw new IllegalStateException(e); // a byte array does not fail
        }
        return new Intent(context, clazz).setAction(ACTION_ADD)
                .putExtra(KEY_DOWNLOAD_ACTION, actionData.toByteArray()).putExtra(KEY_FOREGROUND, foreground);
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
        downloadManager = getDownloadManager();
        if (downloadManager == null) {
            return; // no downloads without a manager
        }
        listener = new DownloadManager.Listener() {
            @Override
            public void onInitialized(DownloadManager manager) {
            }

            @Override
            public void onTaskStateChanged(DownloadManager manager, DownloadManager.TaskState taskState) {
                DownloadService.this.onTaskStateChanged(taskState);
                updateForegroundNotification();
            }

            @Override
            public void onIdle(DownloadManager manager) {
                handler.removeCallbacks(updateForegroundNotification);
                // Unlike ExoPlayer, which also stops the service once the manager is idle, this
                // stub only drops the notification and keeps the service running.
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
        };
        downloadManager.addListener(listener);
        requirements = getRequirements();
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                applyRequirements();
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        applyRequirements();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (downloadManager == null) {
            return START_STICKY;
        }
        String action = intent != null ? intent.getAction() : null;
        // KEY_FOREGROUND is never read here, so startForeground is called only once a task reaches
        // STATE_STARTED; ExoPlayer shows the notification as soon as that extra is set.
        if (ACTION_ADD.equals(action)) {
            try {
                downloadManager.handleAction(intent.getByteArrayExtra(KEY_DOWNLOAD_ACTION));
            } catch (IOException e) {
                Log.e("DownloadService", "Failed to handle action", e);
            }
        } else if (ACTION_RELOAD_REQUIREMENTS.equals(action)) {
            requirements = getRequirements();
        }
        applyRequirements();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadManager != null) {
            handler.removeCallbacks(updateForegroundNotification);
            downloadManager.removeListener(listener);
            unregisterReceiver(networkReceiver);
        }
    }

    private void applyRequirements() {
        if (requirements.checkRequirements(this)) {
            downloadManager.startDownloads();
        } else {
            downloadManager.stopDownloads();
        }
    }

    /** Shows the tasks' notification while any runs, and again every update interval. */
    private void updateForegroundNotification() {
        handler.removeCallbacks(updateForegroundNotification);
        DownloadManager.TaskState[] taskStates = downloadManager.getAllTaskStates();
        for (DownloadManager.TaskState taskState : taskStates) {
            if (taskState.state == DownloadManager.TaskState.STATE_STARTED) {
                startForeground(foregroundNotificationId, getForegroundNotification(taskStates));
                handler.postDelayed(updateForegroundNotification, foregroundNotificationUpdateInterval);
                return;
            }
        }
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
        // ExoPlayer declares this abstract; here a subclass that leaves it out fails only when a
        // task first starts.
        throw new IllegalStateException("A foreground notification id was given, so this must be overridden");
    }

    protected void onTaskStateChanged(DownloadManager.TaskState taskState) {
    }
}
