/*
 * A bound service that owns every video player, one PlayerManager per string id, so playback
 * outlives the views that show it. Clients use PlayerServiceBinder to create, look up and release
 * players by id, and to hand one player to the media notification. The notification's text and tap
 * action are resolved by finding the PlayerManager whose player is being shown and reading its
 * current VideoSourceMetadata. When the notification appears, the service goes foreground, and it
 * drops back when the notification is cancelled. The service stops itself once the last player is
 * removed.
 */
package eu.telrivik.video.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import eu.telrivik.video.react.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerService extends Service{
    private static final Logger log = LoggerFactory.getLogger(PlayerService.class);
    public static final String KEY_PLAYER_ID = "player_id";
    public static final String ACTION_START = "eu.telrivik.video.exoplayer.PlayerService.action.START";
    private static final String CHANNEL_ID = "playback_channel";
    private static final int FOREGROUND_NOTIFICATION_ID = 1;

    /**
     * The one binder instance handed to every client, so all bound callers share the same map of
     * players.
     */
    private final PlayerServiceBinder binder = new PlayerServiceBinder();
    /**
     * Keyed by player id. Each entry is created in initializePlayer and released before its entry
     * is removed.
     */
    private final Map<String, PlayerManager> playerManagers = new HashMap<>();
    private PlayerNotificationManager playerNotificationManager;
    /**
     * Mirrors the player last given to playerNotificationManager; every place that sets one sets
     * the other, and null means no notification player.
     */
    private SimpleExoPlayer playerShowingNotification;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        // The channel name comes from a string resource. The notification id given here comes back
        // in onNotificationStarted and becomes the foreground id.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
                context,
                CHANNEL_ID,
                R.string.playback_channel_name,
                FOREGROUND_NOTIFICATION_ID,
                new PlayerNotificationManager.MediaDescriptionAdapter() {

                    @Override
                    public String getCurrentContentTitle(Player player) {
                        // Throws IndexOutOfBoundsException if the player belongs to no manager, so
                        // the notification may only show players still in the map.
                        final PlayerManager playerManager = getPlayerManagerForPlayer(player);
                        final VideoSourceMetadata currentVideoSourceMetadata = playerManager.getCurrentVideoSourceMetadata();
                        return currentVideoSourceMetadata != null ? currentVideoSourceMetadata.getTitle() : null;
                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        final PlayerManager playerManager = getPlayerManagerForPlayer(player);
                        final VideoSourceMetadata currentVideoSourceMetadata = playerManager.getCurrentVideoSourceMetadata();
                        if (currentVideoSourceMetadata != null) {
                            final Intent contentIntent = currentVideoSourceMetadata.getContentIntent();
                            if (contentIntent != null) {
                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // for matching intents and refreshes its extras on each call.
                                // Immutable, so no app that holds it can change what it starts.
                                return PendingIntent.getActivity(
                                        context,
                                        0,
                                        contentIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                );
                            }
                        }
                        // With no metadata or no content intent, the notification has no tap
                        // action.
                        return null;
                    }

                    @Nullable
                    @Override
                    public String getCurrentContentText(Player player) {
                        final PlayerManager playerManager = getPlayerManagerForPlayer(player);
                        final VideoSourceMetadata currentVideoSourceMetadata = playerManager.getCurrentVideoSourceMetadata();
                        return currentVideoSourceMetadata != null ? currentVideoSourceMetadata.getDescription() : null;
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // No large icon is shown, and the callback is never used.
                        return null;
                    }
                }
        );
        playerNotificationManager.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationStarted(int notificationId, Notification notification) {
                // On API 34 and above, the call names media playback as the foreground service
                // type; older releases use the untyped overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(notificationId, notification);
                }
            }

            @Override
            public void onNotificationCancelled(int notificationId) {
                // Passing true also removes the notification, so nothing lingers once playback
                // leaves the foreground.
                stopForeground(true);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases every manager, which also detaches the notification if it was showing one of
        // them.
        for (PlayerManager playerManager : playerManagers.values())
            releasePlayerManager(playerManager);
    }

    private void initializePlayer(String playerId) {
        // Logs before the duplicate check, so a repeated call for an existing id is logged too,
        // though it changes nothing.
        log.info("Initializing player \"{}\"", playerId);
        // An existing id keeps its manager, so repeated initialization does not replace a player
        // that may be playing.
        if (playerManagers.get(playerId) != null)
            return;
        playerManagers.put(playerId, new PlayerManager(getApplicationContext()));
    }

    private void removePlayer(String playerId) {
        PlayerManager playerManager = playerManagers.get(playerId);
        // An unknown id is a no-op.
        if (playerManager == null)
            return;
        removePlayer(playerId, playerManager);
    }

    private void removePlayer(String playerId, PlayerManager playerManager) {
        log.info("Releasing player \"{}\"", playerId);

        // Released before removal so the notification is detached while the manager can still be
        // matched to its player.
        releasePlayerManager(playerManager);
        playerManagers.remove(playerId);

        // Removing the last player ends the service, even while clients are still bound.
        if (playerManagers.size() == 0)
            stopSelf();
    }

    private void releasePlayerManager(PlayerManager playerManager) {
        // Compares by identity. Detaching first keeps the notification manager from holding a
        // released player.
        if (playerShowingNotification == playerManager.getPlayer()) {
            playerNotificationManager.setPlayer(null);
            playerShowingNotification = null;
        }
        playerManager.release();
    }

    /**
     * A linear scan over the managers, comparing players by identity.
     */
    private PlayerManager getPlayerManagerForPlayer(Player player) {
        for (PlayerManager playerManager : playerManagers.values()) {
            if (playerManager.getPlayer() == player) {
                return playerManager;
            }
        }
        throw new IndexOutOfBoundsException("Player not managed by any PlayerManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed. The intent, including
        // ACTION_START, is not read.
        return START_STICKY;
    }

    /**
     * The client API. Each method works directly on the service's map and notification state, so
     * calls are expected on the thread the service uses.
     */
    public class PlayerServiceBinder extends Binder {
        public void maybeInitializePlayer(String playerId) {PlayerService.this.initializePlayer(playerId);}
        /**
         * Returns null for an unknown id instead of throwing.
         */
        public SimpleExoPlayer getPlayer(String playerId) {
            final PlayerManager playerManager = playerManagers.get(playerId);
            return playerManager != null ? playerManager.getPlayer() : null;
        }
        public PlayerManager getPlayerManager(String playerId) {return playerManagers.get(playerId);}
        public boolean isPrepared(String playerId) {
            final PlayerManager playerManager = playerManagers.get(playerId);
            return playerManager != null && playerManager.isPrepared();
        }
        /**
         * Moves the notification to this player, replacing any other. An unknown id leaves the
         * current notification as it is.
         */
        public void playInBackground(String playerId) {
            final SimpleExoPlayer player = getPlayer(playerId);
            if (player != null) {
                playerNotificationManager.setPlayer(player);
                playerShowingNotification = player;
            }
        }
        public void stopPlayingInBackground() {
            playerNotificationManager.setPlayer(null);
            playerShowingNotification = null;
        }
        /**
         * Returns the current source of the notification's player, or null when none is shown.
         * With releaseOrphans and no notification player, each manager whose player differs from
         * the shown one (null here) is released and removed through the iterator. This avoids a
         * ConcurrentModificationException. The service stops if the map ends up empty.
         */
        public VideoSource getPlayingVideoSource(boolean releaseOrphans) {
            if (playerShowingNotification != null) {
                return getPlayerManagerForPlayer(playerShowingNotification).getCurrentVideoSource();
            } else {
                if (releaseOrphans) {
                    Set<Map.Entry<String, PlayerManager>> set = playerManagers.entrySet();
                    for (Iterator<Map.Entry<String, PlayerManager>> iterator = set.iterator(); iterator.hasNext();) {
                        Map.Entry<String, PlayerManager> entry = iterator.next();
                        String playerId = entry.getKey();
                        PlayerManager playerManager = entry.getValue();
                        if (playerManager.getPlayer() == playerShowingNotification) {
                            // keep it
                            continue;
                        }
                        log.info("Releasing orphaned player \"{}\"", playerId);
                        releasePlayerManager(playerManager);
                        iterator.remove();
                    }
                    if (playerManagers.size() == 0)
                        stopSelf();
                }
            }
            return null;
        }
        public void releasePlayer(String playerId) {PlayerService.this.removePlayer(playerId);}
    }
}
