package com.dalranix.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web layer and the device under Robolectric: starts the app as it starts, calls the
 * NativeAudio plugin through the stand-in bridge and records the events it sends.
 */
class WebLayer {
  /**
   * setup() runs the activity through to resumed, so MainActivity has already loaded the plugin.
   */
  final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
  final List<String> events = new ArrayList<>();
  ShadowMediaPlayer player;
  ServiceController<PlaybackService> service;

  WebLayer() {
    // Keeps the shadow of the newest MediaPlayer, so player follows each new play.
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    app.get().addListener("NativeAudio", (name, data) -> events.add(name + " " + data));
  }

  /** Stands for the device's decoder: the URL plays for durationMs once prepared after prepareMs. */
  static void media(String url, int durationMs, int prepareMs) {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, prepareMs));
  }

  PluginCall call(String method, JSObject options) {
    PluginCall call = app.get().call("NativeAudio", method, options);
    // Runs the work posted to the main looper, so a call that needs no delay has resolved or
    // rejected on return.
    idle(0);
    return call;
  }

  void idle(long ms) {
    // Advances only Robolectric's main-looper clock and runs the tasks due in that time; the wall
    // clock does not move.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The system's part of startForegroundService: creates PlaybackService and hands it the intent. */
  PlaybackService startService() {
    // The intent that play asked to start, so call this only after a play that resolved.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    service = Robolectric.buildService(PlaybackService.class, intent).create().startCommand(0, 1);
    return service.get();
  }

  /** Plays a track of the given length from the start, with PlaybackService running. */
  PluginCall play(String url, int durationMs) {
    media(url, durationMs, 0);
    PluginCall call = call("play", new JSObject().put("url", url).put("title", "Song").put("artist", "Band")
      .put("duration", durationMs / 1000.0).put("volume", 0.5));
    startService();
    idle(0);
    return call;
  }

  /** The now-playing notification as last posted. */
  Notification notification() {
    NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Must match the id under which PlaybackService posts its notification.
    return shadowOf(manager).getNotification(4101);
  }

  /** Taps the notification's button at this index, as the system delivers it to the service. */
  void press(int index) {
    service.withIntent(shadowOf(notification().actions[index].actionIntent).getSavedIntent()).startCommand(0, 2);
    idle(0);
  }

  /** What PlaybackService holds: playing, position and duration in ms. */
  String serviceState() {
    PlaybackService running = service.get();
    // Reads private fields by name, so renaming them in PlaybackService breaks these tests.
    return ReflectionHelpers.getField(running, "playing") + " " + ReflectionHelpers.getField(running, "positionMs")
      + " " + ReflectionHelpers.getField(running, "durationMs");
  }

  void close() {
    // The service goes first. The activity is skipped if a test has already destroyed it.
    if (service != null) service.destroy();
    if (!app.get().isDestroyed()) app.destroy();
  }
}
