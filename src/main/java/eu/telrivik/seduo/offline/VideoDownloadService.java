/*
 * Runs downloads in the foreground using the download manager that the application object holds.
 * While tasks run, it shows one ongoing progress notification that combines the percentages of
 * queued and started downloads. It adds per-course success or failure notifications, which are
 * grouped together and keyed by the course id. finishedTasks is raised in onTaskStateChanged and
 * read by buildProgressNotification, so the progress counts finished tasks since the service was
 * created. Each download action carries a serialized ActionData, which supplies the course id and
 * name.
 */
package eu.telrivik.seduo.offline;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadManager.TaskState;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;
import com.i18next.android.I18Next;
import com.i18next.android.Operation;

import eu.telrivik.seduo.MainActivity;
import eu.telrivik.seduo.MainApplication;
import eu.telrivik.seduo.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

public class VideoDownloadService extends DownloadService {


    /**
     * Job id given to PlatformScheduler.
     */
    private static final int JOB_ID = 1;
    /**
     * Per-course notification ids start at the course id plus 3 rather than at this id.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2;
    private static final String CHANNEL_ID = "download_channel";
    private static final int NULL_STRING_ID = 0;
    /**
     * Success and failure notifications share this group key so they are bundled together.
     */
    private static final String GROUP_TASK_STATE = "eu.telrivik.seduo.TASK_STATE";
    private static final int NOTIFICATION_COLOR = Color.parseColor("#655EB9");


    /**
     * Counts download tasks that completed, failed or were canceled. Remove actions return early
     * in onTaskStateChanged and are not counted.
     */
    private int finishedTasks = 0;

    public VideoDownloadService() {
        super(
                FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID,
                R.string.download_notification_channel_name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Resets the count for each new service instance, so progress starts over.
        finishedTasks = 0;
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return ((MainApplication) getApplication()).getDownloadManager();
    }

    @Override
    protected Scheduler getScheduler() {
        // Below Lollipop no scheduler is supplied.
        return Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, JOB_ID) : null;
    }

    @Override
    protected Requirements getRequirements() {
        // The tracker supplies the conditions, such as network state, under which downloads may
        // run.
        return getDownloadTracker().getRequirements();
    }

    @Override
    protected Notification getForegroundNotification(DownloadManager.TaskState[] taskStates) {
        // Tapping the ongoing notification opens the course list filtered to downloaded items.
        return buildProgressNotification(
                android.R.drawable.stat_sys_download,
                createNotificationContentIntent(Uri.parse("seduo://mycourses?filter=DOWNLOADED")),
                taskStates);
    }

    @Override
    protected void onTaskStateChanged(DownloadManager.TaskState taskState) {
        if (taskState.action.isRemoveAction) {
            return;
        }
        // action.data holds a Java-serialized ActionData with the course id and name.
        ActionData actionData = SerializationUtils.deserialize(taskState.action.data);
        // For example, course id "42" gives notification id 45. A later state for the same course
        // reuses 45 and replaces the earlier notice.
        int notificationId = notificationIdFromCourseId(actionData.getCourseId()) + 3;
        Notification notification = null;
        // A course with several videos gets only one success notice: it is posted when the last of
        // its tasks completes and none remain queued or started.
        if (taskState.state == DownloadManager.TaskState.STATE_COMPLETED && isCourseDownloadFinished(actionData.getCourseId())) {
            Uri uri = Uri.parse("seduo://mycourses/" + actionData.getCourseId() + "/" + Uri.encode(actionData.getCourseName()) + "?filter=DOWNLOADED");
            String text = I18Next.getInstance().t("downloadNotifications.success", new Operation.Interpolation("courseName", actionData.getCourseName()));
            notification = buildDownloadCompletedNotification(createNotificationContentIntent(uri), text);
        } else if (taskState.state == DownloadManager.TaskState.STATE_FAILED) {
            Uri uri = Uri.parse("seduo://mycourses/" + actionData.getCourseId() + "/" + Uri.encode(actionData.getCourseName()) + "?filter=DOWNLOADED");
            String text = I18Next.getInstance().t("downloadNotifications.failed", new Operation.Interpolation("courseName", actionData.getCourseName()));
            notification = buildDownloadFailedNotification(createNotificationContentIntent(uri), text);
            // Moves failure notices into a separate id range. For course "42" the id becomes
            // 1073741869, so a failure does not overwrite that course's success notice, or the
            // reverse.
            notificationId += 1073741824;
        }
        // For any other state the notification is null. NotificationUtil then cancels whatever is
        // posted under this id.
        NotificationUtil.setNotification(this, notificationId, notification);

        if (taskState.state == TaskState.STATE_COMPLETED || taskState.state == TaskState.STATE_FAILED || taskState.state == TaskState.STATE_CANCELED) {
            finishedTasks++;
        }
    }

    private DownloadTracker getDownloadTracker() {
        return ((MainApplication)getApplication()).getDownloadTracker();
    }

    // True if no queued or running download remains for the given course
    private boolean isCourseDownloadFinished(String courseId) {
        boolean remainingDownloads = false;
        // Only queued or started tasks count as remaining. The loop stops at the first one that
        // belongs to the course.
        for (TaskState task : getDownloadManager().getAllTaskStates()) {
            if ((task.state == TaskState.STATE_STARTED || task.state == TaskState.STATE_QUEUED)) {
                ActionData data = SerializationUtils.deserialize(task.action.data);
                if (data.getCourseId().equals(courseId)) {
                    remainingDownloads = true;
                    break;
                }
            }
        }
        return !remainingDownloads;
    }

    /**
     * Only queued and started tasks are included. Remove tasks affect only the title, and tasks
     * with unknown percentage add 0 to the total but still count.
     */
    private Notification buildProgressNotification(
            int icon, PendingIntent contentIntent, TaskState[] taskStates) {
        float totalPercentage = 0;
        int downloadTaskCount = 0;
        boolean allDownloadPercentagesUnknown = true;
        boolean haveDownloadedBytes = false;
        boolean haveDownloadTasks = false;
        boolean haveRemoveTasks = false;
        for (TaskState taskState : taskStates) {
            if (taskState.state != TaskState.STATE_QUEUED
                    && taskState.state != TaskState.STATE_STARTED) {
                continue;
            }
            if (taskState.action.isRemoveAction) {
                haveRemoveTasks = true;
                continue;
            }
            haveDownloadTasks = true;
            if (taskState.downloadPercentage != C.PERCENTAGE_UNSET) {
                allDownloadPercentagesUnknown = false;
                totalPercentage += taskState.downloadPercentage;
            }
            haveDownloadedBytes |= taskState.downloadedBytes > 0;
            downloadTaskCount++;
        }

        I18Next i18Next = I18Next.getInstance();
        // If no task is active, the title stays null and the builder leaves it unset.
        String title = null;
        if (haveDownloadTasks) {
            title = i18Next.t("downloadNotifications.downloadingTitle");
        } else if (haveRemoveTasks) {
            title = i18Next.t("downloadNotifications.removingTitle");
        }

        NotificationCompat.Builder notificationBuilder =
                newNotificationBuilder(
                        this,
                        icon,
                        CHANNEL_ID,
                        contentIntent,
                        null,
                        title);

        int progress = 0;
        boolean indeterminate = true;
        if (haveDownloadTasks) {
            // Finished tasks count as 100% each. For example, with 1 finished task and two active
            // tasks at 50% and 30%, progress = (80 + 100) / 3 = 60. The divisor is at least 1
            // here, because haveDownloadTasks implies downloadTaskCount ≥ 1.
            progress = (int) ((totalPercentage + (finishedTasks * 100)) / (finishedTasks + downloadTaskCount));
            // The bar is shown as indeterminate only when no percentage is known but bytes are
            // already arriving.
            indeterminate = allDownloadPercentagesUnknown && haveDownloadedBytes;
            Map<String, Object> variables = new HashMap<>();
            variables.put("downloaded", finishedTasks);
            variables.put("total", downloadTaskCount + finishedTasks);
            variables.put("progress", progress);
            notificationBuilder.setContentText(i18Next.t("downloadNotifications.progress", new Operation.Interpolation(variables)));
        }

        // Without download tasks, this shows an indeterminate bar at 0.
        notificationBuilder.setProgress(100, progress, indeterminate);
        // Ongoing, so the user cannot swipe away the foreground notification while it is active.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setShowWhen(false);
        return notificationBuilder.build();
    }

    /**
     * Differs from the failed notification only in its title key. Auto-cancel removes it once
     * tapped.
     */
    private Notification buildDownloadCompletedNotification(
            PendingIntent contentIntent, String message) {
        return newNotificationBuilder(
                this, R.drawable.ic_notification_main, CHANNEL_ID, contentIntent, message,
                I18Next.getInstance().t("downloadNotifications.successTitle"))
                .setColor(NOTIFICATION_COLOR)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setGroup(GROUP_TASK_STATE)
                .build();
    }

    private Notification buildDownloadFailedNotification(
            PendingIntent contentIntent, String message) {
        return newNotificationBuilder(
                this, R.drawable.ic_notification_main, CHANNEL_ID, contentIntent, message,
                I18Next.getInstance().t("downloadNotifications.failedTitle"))
                .setColor(NOTIFICATION_COLOR)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true)
                .setGroup(GROUP_TASK_STATE)
                .build();
    }

    private PendingIntent createNotificationContentIntent(Uri uri) {
        Intent intent = new Intent(this, MainActivity.class);
        if (uri != null) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
        }
        // Intents with different data URIs do not match each other, so each course URI gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes a matching one that already exists.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Any null title, intent or message is skipped, leaving that field unset on the builder.
     */
    private static NotificationCompat.Builder newNotificationBuilder(
            Context context,
            int icon, String channelId, PendingIntent contentIntent,
            String message, String title) {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId).setSmallIcon(icon);
        if (title != null) {
            notificationBuilder.setContentTitle(title);
        }
        if (contentIntent != null) {
            notificationBuilder.setContentIntent(contentIntent);
        }
        if (message != null) {
            notificationBuilder.setContentText(message);
        }
        return notificationBuilder;
    }

    private int notificationIdFromCourseId(String courseId) {
        try {
            return Integer.parseInt(courseId);
        } catch (Exception e) {
            // Non-numeric course ids fall back to a time-derived id, so later states of that
            // course do not replace each other's notifications.
            return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        }
    }
}
