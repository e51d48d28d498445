/*
 * Runs a started service that mirrors playback driven elsewhere in the app as a MediaSession and a
 * media-style foreground notification. Static entry points hand new track or state data to the
 * live instance by posting to the main thread; if no instance exists, show starts the service with
 * an UPDATE intent that onStartCommand unpacks. Session callbacks and notification buttons flow
 * back through dispatch to one static ControlListener, again on the main thread. The metadata,
 * playback state and notification are all rebuilt from the same instance fields. Cover art
 * downloads on one background thread, and wake and Wi-Fi locks span track transitions and are
 * released after a delay once paused.
 */
package com.dalranix.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The static instance field points at the running service from onCreate until onDestroy, and every
 * static helper checks it before doing anything.
 */
public class PlaybackService extends Service {
  /**
   * The action is one of "play", "pause", "next", "prev", "seek" or "stop"; next, prev and stop
   * always pass a position of 0.
   */
  public interface ControlListener {
    void onMediaControl(String action, long positionMs);
  }

  /**
   * Work from callers on other threads is posted here so the instance fields are only changed on
   * the main thread, where the lifecycle methods also run.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Used both as the wake lock timeout and as the delay before the Wi-Fi lock is released after
   * playback stops.
   */
  private static final long TRANSITION_WAKE_MS = 60_000L;
  private static final String CHANNEL_ID = "yinxu_playback";
  private static final int NOTIFICATION_ID = 4101;
  /**
   * UPDATE carries the full track extras and STATE only playing, position and duration; PREV,
   * TOGGLE and NEXT are the notification buttons, and all of them are handled in onStartCommand.
   */
  static final String ACTION_UPDATE = "com.dalranix.player.media.UPDATE";
  static final String ACTION_STATE = "com.dalranix.player.media.STATE";
  static final String ACTION_PREV = "com.dalranix.player.media.PREV";
  static final String ACTION_TOGGLE = "com.dalranix.player.media.TOGGLE";
  static final String ACTION_NEXT = "com.dalranix.player.media.NEXT";
  static final String ACTION_STOP = "com.dalranix.player.media.STOP";
  private static final String EXTRA_TITLE = "title";
  private static final String EXTRA_ARTIST = "artist";
  private static final String EXTRA_COVER = "cover";
  private static final String EXTRA_DURATION = "duration";
  private static final String EXTRA_POSITION = "position";
  private static final String EXTRA_PLAYING = "playing";

  private static PlaybackService instance;
  private static ControlListener controlListener;

  private MediaSession session;
  private NotificationManager notificationManager;
  private PowerManager.WakeLock wakeLock;
  private WifiManager.WifiLock wifiLock;
  private final ExecutorService artExecutor = Executors.newSingleThreadExecutor();
  /**
   * Scheduled with postDelayed and always removed before rescheduling, so at most one release is
   * pending.
   */
  private final Runnable releaseWifi = () -> {
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
  };

  /**
   * These start empty and are never null after applyShow, so the builders can call isEmpty without
   * checks.
   */
  private String title = "";
  private String artist = "";
  private String coverUrl = "";
  private long durationMs = 0L;
  private long positionMs = 0L;
  private boolean playing = false;
  private boolean foreground = false;
  private Bitmap artwork;
  /**
   * Holds the URL of the most recently requested cover, set before its download finishes, so a
   * repeated URL is not fetched again and late results for older URLs can be dropped.
   */
  private String loadedArtUrl = "";

  public static void show(
    Context context,
    String title,
    String artist,
    String coverUrl,
    long durationMs,
    boolean playing,
    long positionMs
  ) {
    // Reads the instance once, so a concurrent onDestroy cannot clear it between the null check
    // and the post.
    PlaybackService service = instance;
    if (service != null) {
      String safeTitle = title == null ? "" : title;
      String safeArtist = artist == null ? "" : artist;
      String safeCover = coverUrl == null ? "" : coverUrl;
      MAIN.post(() -> service.applyShow(safeTitle, safeArtist, safeCover, durationMs, playing, positionMs));
      return;
    }
    // With no running service, the data travels as extras; onStartCommand passes them to applyShow
    // and then makes the service foreground.
    Intent intent = new Intent(context, PlaybackService.class);
    intent.setAction(ACTION_UPDATE);
    intent.putExtra(EXTRA_TITLE, title == null ? "" : title);
    intent.putExtra(EXTRA_ARTIST, artist == null ? "" : artist);
    intent.putExtra(EXTRA_COVER, coverUrl == null ? "" : coverUrl);
    intent.putExtra(EXTRA_DURATION, durationMs);
    intent.putExtra(EXTRA_PLAYING, playing);
    intent.putExtra(EXTRA_POSITION, positionMs);
    startForegroundService(context, intent);
  }

  /**
   * Nothing happens when the service is not running, because only show can start it; the context
   * argument is not used.
   */
  public static void updateState(Context context, boolean playing, long positionMs, long durationMs) {
    PlaybackService service = instance;
    if (service == null) return;
    MAIN.post(() -> service.applyState(playing, positionMs, durationMs));
  }

  public static void updatePosition(long positionMs) {
    PlaybackService service = instance;
    if (service == null) return;
    MAIN.post(() -> service.applyPosition(positionMs));
  }

  public static void keepAwakeForTransition() {
    PlaybackService service = instance;
    if (service == null) return;
    MAIN.post(() -> service.keepAwake(TRANSITION_WAKE_MS));
  }

  public static void stop(Context context) {
    if (context != null) context.stopService(new Intent(context, PlaybackService.class));
  }

  /**
   * Any failure to start is swallowed, and the update carried by the intent is then lost.
   */
  private static void startForegroundService(Context context, Intent intent) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
      else context.startService(intent);
    } catch (Exception ignored) {}
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Calls posted by the static helpers run only after onCreate returns, so the session and locks
    // below already exist when they run.
    instance = this;
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    createChannel();

    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    if (powerManager != null) {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Yinxu:transition");
      // Without reference counting, one release frees any number of acquires, so each keepAwake
      // call only renews the timeout.
      wakeLock.setReferenceCounted(false);
    }
    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    if (wifiManager != null) {
      wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Yinxu:stream");
      wifiLock.setReferenceCounted(false);
    }

    session = new MediaSession(this, "YinxuPlayback");
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    session.setSessionActivity(contentIntent());
    session.setCallback(new MediaSession.Callback() {
      @Override
      public void onPlay() {
        // Play and pause report the last known position, whereas skip and stop send 0.
        dispatch("play", positionMs);
      }

      @Override
      public void onPause() {
        dispatch("pause", positionMs);
      }

      @Override
      public void onSkipToNext() {
        dispatch("next", 0);
      }

      @Override
      public void onSkipToPrevious() {
        dispatch("prev", 0);
      }

      @Override
      public void onSeekTo(long nextPosition) {
        dispatch("seek", nextPosition);
      }

      @Override
      public void onStop() {
        dispatch("stop", 0);
      }
    });
    session.setActive(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is null when the system restarts the sticky service, and then only the
    // notification and session are refreshed from the current fields.
    String action = intent == null ? null : intent.getAction();
    if (action != null) {
      if (ACTION_PREV.equals(action)) dispatch("prev", 0);
      else if (ACTION_NEXT.equals(action)) dispatch("next", 0);
      else if (ACTION_TOGGLE.equals(action)) dispatch(playing ? "pause" : "play", positionMs);
      else if (ACTION_STOP.equals(action)) dispatch("stop", 0);
      else if (ACTION_UPDATE.equals(action)) {
        // If an extra is missing, playing defaults to true here, while the STATE branch below
        // defaults it to false.
        applyShow(
          intent.getStringExtra(EXTRA_TITLE),
          intent.getStringExtra(EXTRA_ARTIST),
          intent.getStringExtra(EXTRA_COVER),
          intent.getLongExtra(EXTRA_DURATION, 0),
          intent.getBooleanExtra(EXTRA_PLAYING, true),
          intent.getLongExtra(EXTRA_POSITION, 0)
        );
      } else if (ACTION_STATE.equals(action)) {
        applyState(
          intent.getBooleanExtra(EXTRA_PLAYING, false),
          intent.getLongExtra(EXTRA_POSITION, 0),
          intent.getLongExtra(EXTRA_DURATION, 0)
        );
      }
    }
    // Runs for every command, button presses included, so a start through startForegroundService
    // is always followed by startForeground.
    ensureForeground();
    updateSession();
    return START_STICKY;
  }

  private void applyShow(String nextTitle, String nextArtist, String nextCover, long nextDurationMs, boolean nextPlaying, long nextPositionMs) {
    title = nextTitle == null ? "" : nextTitle;
    artist = nextArtist == null ? "" : nextArtist;
    coverUrl = nextCover == null ? "" : nextCover;
    durationMs = Math.max(0, nextDurationMs);
    playing = nextPlaying;
    // Must follow the assignment to playing, since syncWifiLock decides from that field.
    syncWifiLock();
    positionMs = Math.max(0, nextPositionMs);
    // An empty cover URL clears the artwork at once; a new URL keeps the previous artwork on
    // screen until its download completes.
    maybeLoadArtwork();
    ensureForeground();
    updateSession();
  }

  private void applyState(boolean nextPlaying, long nextPositionMs, long nextDurationMs) {
    playing = nextPlaying;
    syncWifiLock();
    positionMs = Math.max(0, nextPositionMs);
    // A duration of zero or less leaves the known duration unchanged, so a state update without a
    // duration does not reset it.
    if (nextDurationMs > 0) durationMs = nextDurationMs;
    ensureForeground();
    updateSession();
  }

  /**
   * Only the session's playback state is refreshed here; metadata and the notification are left
   * alone.
   */
  private void applyPosition(long nextPositionMs) {
    positionMs = Math.max(0, nextPositionMs);
    updatePlaybackStateOnly();
  }

  /**
   * The first successful call promotes the service to foreground, and later calls repost under the
   * same id; on failure foreground stays false and the next call retries.
   */
  private void ensureForeground() {
    try {
      Notification notification = buildNotification();
      if (!foreground) {
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
      } else if (notificationManager != null) {
        notificationManager.notify(NOTIFICATION_ID, notification);
      }
    } catch (Exception ignored) {}
  }

  private void updateSession() {
    if (session == null) return;
    session.setMetadata(buildMetadata());
    session.setPlaybackState(buildPlaybackState());
    // The notification is reposted only after startForeground has succeeded.
    if (foreground && notificationManager != null) {
      try {
        notificationManager.notify(NOTIFICATION_ID, buildNotification());
      } catch (Exception ignored) {}
    }
  }

  private void updatePlaybackStateOnly() {
    if (session == null) return;
    session.setPlaybackState(buildPlaybackState());
  }

  private MediaMetadata buildMetadata() {
    MediaMetadata.Builder builder = new MediaMetadata.Builder()
      .putString(MediaMetadata.METADATA_KEY_TITLE, title.isEmpty() ? "音序" : title)
      .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
      .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs);
    if (artwork != null) builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
    return builder.build();
  }

  private PlaybackState buildPlaybackState() {
    // Only playing and paused are ever reported; stopped or buffering states are not used.
    int state = playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
    return new PlaybackState.Builder()
      .setActions(
        PlaybackState.ACTION_PLAY
          | PlaybackState.ACTION_PAUSE
          | PlaybackState.ACTION_PLAY_PAUSE
          | PlaybackState.ACTION_SKIP_TO_NEXT
          | PlaybackState.ACTION_SKIP_TO_PREVIOUS
          | PlaybackState.ACTION_SEEK_TO
          | PlaybackState.ACTION_STOP
      )
      .setState(state, positionMs, playing ? 1.0f : 0.0f)
      .setBufferedPosition(positionMs)
      .build();
  }

  private Notification buildNotification() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(this, CHANNEL_ID)
      : new Notification.Builder(this);
    // Without downloaded artwork, the launcher icon is decoded again on each build.
    Bitmap largeIcon = artwork != null
      ? artwork
      : BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    builder
      .setContentTitle(title.isEmpty() ? "音序" : title)
      .setContentText(artist.isEmpty() ? "正在播放" : artist)
      .setSmallIcon(R.drawable.ic_stat_music)
      .setLargeIcon(largeIcon)
      .setContentIntent(contentIntent())
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .setShowWhen(false)
      .setOnlyAlertOnce(true)
      .setOngoing(playing)
      .setColor(0xFFFA2D48)
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "上一首", serviceIntent(ACTION_PREV, 11)).build())
      .addAction(new Notification.Action.Builder(
        playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
        playing ? "暂停" : "播放",
        serviceIntent(ACTION_TOGGLE, 12)
      ).build())
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "下一首", serviceIntent(ACTION_NEXT, 13)).build())
      .setStyle(
        new Notification.MediaStyle()
          .setMediaSession(session.getSessionToken())
          .setShowActionsInCompactView(0, 1, 2)
      );
    return builder.build();
  }

  private PendingIntent contentIntent() {
    Intent intent = new Intent(this, MainActivity.class);
    // These flags bring an existing MainActivity to the front instead of stacking a new copy.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return PendingIntent.getActivity(this, 0, intent, pendingFlags());
  }

  private PendingIntent serviceIntent(String action, int requestCode) {
    Intent intent = new Intent(this, PlaybackService.class);
    intent.setAction(action);
    return PendingIntent.getService(this, requestCode, intent, pendingFlags());
  }

  private int pendingFlags() {
    // Immutable PendingIntents are requested from API 23 up, the first level that has the flag.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      : PendingIntent.FLAG_UPDATE_CURRENT;
  }

  private void createChannel() {
    // Channels exist only from API 26, so older devices skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || notificationManager == null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "播放控制",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("音序播放控制");
    channel.setShowBadge(false);
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    notificationManager.createNotificationChannel(channel);
  }

  /**
   * The wake lock expires by itself after timeoutMs, but the Wi-Fi lock has no timeout, so its
   * release is scheduled only when not playing; while playing, a later pause schedules the release
   * through syncWifiLock.
   */
  private void keepAwake(long timeoutMs) {
    try {
      if (wakeLock != null) wakeLock.acquire(timeoutMs);
      if (wifiLock != null) wifiLock.acquire();
      MAIN.removeCallbacks(releaseWifi);
      if (!playing) MAIN.postDelayed(releaseWifi, timeoutMs);
    } catch (Exception ignored) {}
  }

  private void syncWifiLock() {
    try {
      // Removing the pending release first means, for example, that a pause followed by play
      // within 60 seconds cancels the release and keeps Wi-Fi held.
      MAIN.removeCallbacks(releaseWifi);
      if (playing) {
        if (wifiLock != null) wifiLock.acquire();
      } else {
        MAIN.postDelayed(releaseWifi, TRANSITION_WAKE_MS);
      }
    } catch (Exception ignored) {}
  }

  private void dispatch(String action, long nextPositionMs) {
    // Pause and stop take no locks; play, next, prev and seek hold the device awake for up to 60
    // seconds.
    if (!"pause".equals(action) && !"stop".equals(action)) keepAwake(TRANSITION_WAKE_MS);
    ControlListener listener = controlListener;
    if (listener == null) return;
    // Posting runs the listener after the current callback returns, using the listener read at
    // dispatch time.
    MAIN.post(() -> listener.onMediaControl(action, nextPositionMs));
  }

  private void maybeLoadArtwork() {
    if (coverUrl.isEmpty()) {
      artwork = null;
      loadedArtUrl = "";
      return;
    }
    if (coverUrl.equals(loadedArtUrl)) return;
    String url = coverUrl;
    loadedArtUrl = url;
    // The single-thread executor runs downloads one at a time, in the order they were requested.
    artExecutor.execute(() -> {
      Bitmap bitmap = null;
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setInstanceFollowRedirects(true);
        try (InputStream input = connection.getInputStream()) {
          // If decoding or the connection fails, bitmap stays null, and a null result still
          // replaces the artwork when its URL is current, so the launcher icon is shown.
          bitmap = BitmapFactory.decodeStream(input);
        }
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
      }
      Bitmap result = bitmap;
      MAIN.post(() -> {
        // Ignore results for a cover that has since been replaced
        if (!url.equals(loadedArtUrl)) return;
        artwork = result;
        updateSession();
      });
    });
  }

  @Override
  public void onDestroy() {
    // Clearing instance first stops new posts; runnables already queued still run against this
    // object, where updateSession returns early because session becomes null.
    instance = null;
    MAIN.removeCallbacks(releaseWifi);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    if (session != null) {
      session.setActive(false);
      session.release();
      session = null;
    }
    if (foreground) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
      else stopForeground(true);
      foreground = false;
    }
    // Interrupts a running download and drops queued ones; a result already posted is ignored by
    // the session check.
    artExecutor.shutdownNow();
    super.onDestroy();
  }

  /**
   * The listener is static, so it survives service restarts until replaced or set to null.
   */
  public static void setControlListener(ControlListener listener) {
    controlListener = listener;
  }
}
