/*
 * Drives the NativeAudio plugin and PlaybackService under Robolectric through WebLayer, which
 * calls plugin methods, records each event the plugin sends as "name json" and advances the main
 * looper by simulated milliseconds. Tests register a track's duration and prepare delay with
 * ShadowMediaPlayer, call the plugin, then check the call's outcome, the shadow player's state and
 * volume, the recorded events, and the service's playing, position and duration fields read by
 * reflection. Notification buttons and media session callbacks are driven against the running
 * service and must come back as mediaControl events.
 */
package com.dalranix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  private static final String URL = "http://127.0.0.1/track.mp3";
  /**
   * JUnit makes a new instance for each test, so each test builds its own activity and event list.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final WebLayer web = new WebLayer();

  @After
  public void tearDown() {
    // Destroys the service if one was started, then the activity if a test has not already
    // destroyed it.
    web.close();
  }

  private String lastEvent() {
    // Throws if no event was recorded, so call it only after something was sent.
    return web.events.get(web.events.size() - 1);
  }

  /** The mediaControl events as action@position. */
  private String controls() throws JSONException {
    StringBuilder out = new StringBuilder();
    for (String event : web.events) {
      if (!event.startsWith("mediaControl ")) continue;
      // 13 is the length of "mediaControl " with its space; for example
      // {"action":"next","position":0} becomes "next@0", and a position of 2 seconds prints as
      // "2".
      JSONObject data = new JSONObject(event.substring(13));
      out.append(data.get("action")).append('@').append(data.get("position")).append(' ');
    }
    // Trim drops the last separator; with no mediaControl events the result is "".
    return out.toString().trim();
  }

  @Test
  public void startLoadsPluginThatForwardsMediaControls() throws JSONException {
    Intent next = new Intent(app, PlaybackService.class).setAction(PlaybackService.ACTION_NEXT);
    // The service is started directly with a next-action intent; the event must still reach the
    // activity's plugin, with position 0 since nothing has played.
    web.service = Robolectric.buildService(PlaybackService.class, next).create().startCommand(0, 1);
    web.idle(0);
    assertEquals("next@0", controls());
  }

  @Test
  public void playStartsTrackAndShowsItInService() {
    PluginCall call = web.play(URL, 215400);
    assertEquals("{}", String.valueOf(call.getResult()));
    assertEquals(State.STARTED, web.player.getState());
    assertEquals(0.5f, web.player.getLeftVolume(), 0f);
    // 215400 ms reaches the web layer as 215.4 seconds.
    assertEquals("playing {\"currentTime\":0,\"duration\":215.4,\"playing\":true}", web.events.get(0));
    Notification notification = web.notification();
    assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Band", notification.extras.getString(Notification.EXTRA_TEXT));
    // The service holds playing, position and duration in milliseconds.
    assertEquals("true 0 215400", web.serviceState());
  }

  @Test
  public void playRejectsMissingUrlAndFailingSource() {
    assertEquals("url is required", web.call("play", new JSObject()).getErrorMessage());
    // An empty url is rejected like a missing one.
    assertEquals("url is required", web.call("play", new JSObject().put("url", "")).getErrorMessage());
    String bad = "http://127.0.0.1/missing.mp3";
    // Makes the shadow player's data source step throw, so the message follows "play failed: ".
    ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("not found"));
    assertEquals("play failed: not found", web.call("play", new JSObject().put("url", bad)).getErrorMessage());
    // A failed play never asks for the service.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void newerPlayOrStopDiscardsUnfinishedPrepare() {
    String slow = "http://127.0.0.1/slow.mp3";
    // This track needs 500 ms to prepare, so the newer play arrives while the older is still
    // preparing.
    WebLayer.media(slow, 5000, 500);
    PluginCall older = web.call("play", new JSObject().put("url", slow));
    PluginCall newer = web.play(URL, 5000);
    web.idle(1000);
    assertEquals("play interrupted", older.getErrorMessage());
    assertEquals("{}", String.valueOf(newer.getResult()));
    PluginCall stopped = web.call("play", new JSObject().put("url", slow));
    web.call("stop", new JSObject());
    web.idle(1000);
    assertEquals("play interrupted", stopped.getErrorMessage());
    // Only the newer play sends "playing"; neither discarded prepare does.
    assertEquals(1, web.events.stream().filter(event -> event.startsWith("playing ")).count());
  }

  @Test
  public void pauseStopsTicksAndResumeStartsAgain() {
    web.call("pause", new JSObject());
    // Pause before any play sends nothing to a service.
    assertNull("no state reaches a service that is not running", shadowOf(app).getNextStartedService());
    web.play(URL, 10000);
    web.idle(2000);
    web.events.clear();
    web.call("pause", new JSObject());
    web.idle(1000);
    assertEquals(State.PAUSED, web.player.getState());
    // Pause sends exactly one timeupdate at 2 seconds, and no ticks follow in the next second.
    assertEquals("[timeupdate {\"currentTime\":2,\"duration\":10,\"playing\":false}]", web.events.toString());
    assertEquals("false 2000 10000", web.serviceState());
    // The middle button's title changes once playback is paused.
    assertEquals("播放", web.notification().actions[1].title);
    web.events.clear();
    web.call("resume", new JSObject());
    assertEquals(State.STARTED, web.player.getState());
    // Resume sends "playing" again from the paused position.
    assertEquals("playing {\"currentTime\":2,\"duration\":10,\"playing\":true}", web.events.get(0));
    assertEquals("true 2000 10000", web.serviceState());
  }

  @Test
  public void stopReleasesPlayerAndKeepsServiceUnlessReleased() {
    web.play(URL, 10000);
    web.call("stop", new JSObject());
    assertEquals(State.END, web.player.getState());
    assertEquals("timeupdate {\"currentTime\":0,\"duration\":0,\"playing\":false}", lastEvent());
    // The timeupdate reports duration 0, yet the service keeps 10000 ms.
    assertEquals("a zero duration keeps the track's", "false 0 10000", web.serviceState());
    // Without release, stop leaves the service running.
    assertNull(shadowOf(app).getNextStoppedService());
    web.call("stop", new JSObject().put("release", true));
    assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void seekMovesPlaybackAndNeedsTime() {
    web.play(URL, 10000);
    web.call("seek", new JSObject().put("time", 4.5));
    // 4.5 seconds becomes 4500 ms.
    assertEquals(4500, web.player.getCurrentPositionRaw());
    assertTrue(lastEvent().startsWith("timeupdate "));
    assertEquals("true 4500 10000", web.serviceState());
    // A negative time clamps to the start.
    web.call("seek", new JSObject().put("time", -3));
    assertEquals(0, web.player.getCurrentPositionRaw());
    assertEquals("time is required", web.call("seek", new JSObject()).getErrorMessage());
  }

  @Test
  public void volumeIsClampedAndMutedWins() {
    WebLayer.media(URL, 10000, 0);
    // Muted overrides the 0.8 volume.
    web.call("play", new JSObject().put("url", URL).put("volume", 0.8).put("muted", true));
    assertEquals(0f, web.player.getLeftVolume(), 0f);
    web.call("setVolume", new JSObject().put("volume", 2));
    // 2 clamps to 1 and, below, -1 clamps to 0.
    assertEquals(1f, web.player.getLeftVolume(), 0f);
    web.call("setVolume", new JSObject().put("volume", -1));
    assertEquals(0f, web.player.getLeftVolume(), 0f);
    web.call("setVolume", new JSObject());
    // With neither option the volume is 1, so the earlier mute no longer applies.
    assertEquals(1f, web.player.getLeftVolume(), 0f);
    web.call("setVolume", new JSObject().put("volume", 0.8).put("muted", true));
    // Checks the right channel too, so both channels get the muted volume.
    assertEquals(0f, web.player.getRightVolume(), 0f);
  }

  @Test
  public void statusAndTicksReportPosition() throws InterruptedException {
    web.play(URL, 10000);
    web.events.clear();
    web.idle(1000);
    // One simulated second holds four timeupdate ticks.
    assertEquals(4, web.events.stream().filter(event -> event.startsWith("timeupdate ")).count());
    assertEquals("true 0 10000", web.serviceState());
    Thread.sleep(1100); // the service's position follows the wall clock, at most once a second
    web.idle(250);
    // After the wall-clock wait, the service takes the player's 1250 ms from the 250 ms idle on
    // top of the first second.
    assertEquals("true 1250 10000", web.serviceState());
    PluginCall status = web.call("getStatus", new JSObject());
    // getStatus reports the same 1250 ms as 1.25 seconds.
    assertEquals("{\"currentTime\":1.25,\"duration\":10,\"playing\":true}", status.getResult().toString());
  }

  @Test
  public void endOfTrackSendsEndedAndStoppedState() {
    web.play(URL, 1000);
    web.idle(1000);
    // At the end of a one-second track the position reads 0, and playing is false.
    assertEquals("ended {\"currentTime\":0,\"duration\":1,\"playing\":false}", lastEvent());
    assertEquals("false 0 1000", web.serviceState());
  }

  @Test
  public void playerErrorSendsErrorAndRejectsPendingPlay() {
    // With this media info the play call is still pending when the error below arrives.
    WebLayer.media(URL, 1000, -1);
    PluginCall call = web.call("play", new JSObject().put("url", URL));
    web.player.invokeErrorListener(1, -1004);
    web.idle(0);
    assertEquals("MediaPlayer error what=1 extra=-1004", call.getErrorMessage());
    // The error is the only event: no "playing" was sent first.
    assertEquals("[error {\"message\":\"MediaPlayer error what=1 extra=-1004\"}]", web.events.toString());
  }

  @Test
  public void notificationButtonsAndSessionCallbacksReachWebLayer() throws JSONException {
    web.play(URL, 10000);
    web.idle(2000);
    web.call("pause", new JSObject());
    web.press(0);
    web.press(1);
    // Buttons 0, 1 and 2 give prev, play and next; play carries the paused position 2 while prev
    // and next carry 0.
    web.press(2);
    web.call("resume", new JSObject());
    // After resume the same middle button sends pause.
    web.press(1);
    MediaSession session = ReflectionHelpers.getField(web.service.get(), "session");
    // The service's callback sits two mCallback fields deep in the MediaSession; reading it by
    // reflection lets the test call it directly.
    MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    callback.onPlay();
    callback.onPause();
    callback.onSkipToNext();
    callback.onSkipToPrevious();
    // 90500 ms reaches the web layer as 90.5 seconds.
    callback.onSeekTo(90500);
    callback.onStop();
    web.idle(0);
    assertEquals("prev@0 play@2 next@0 pause@2 play@2 pause@2 next@0 prev@0 seek@90.5 stop@0", controls());
  }

  @Test
  public void notificationShowsDefaultsOpensAppAndDownloadsCover() throws Exception {
    byte[] cover = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_music.png"));
    // Port 0 lets the system pick a free port, read back when the cover URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/cover.png", exchange -> {
      exchange.sendResponseHeaders(200, cover.length);
      exchange.getResponseBody().write(cover);
      exchange.close();
    });
    server.start();
    try {
      WebLayer.media(URL, 10000, 0);
      String coverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/cover.png";
      // An empty title and no artist make the notification fall back to fixed texts.
      web.call("play", new JSObject().put("url", URL).put("title", "").put("cover", coverUrl));
      web.startService();
      Notification notification = web.notification();
      assertEquals("音序", notification.extras.getString(Notification.EXTRA_TITLE));
      assertEquals("正在播放", notification.extras.getString(Notification.EXTRA_TEXT));
      assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
      // Until the download finishes, the large icon is the launcher icon.
      assertTrue(notification.getLargeIcon().getBitmap().sameAs(BitmapFactory.decodeResource(app.getResources(), R.mipmap.ic_launcher)));
      // Polls up to 100 times 50 ms for the icon to become 24 px wide, the width the test expects
      // of the served image.
      for (int i = 0; i < 100 && web.notification().getLargeIcon().getBitmap().getWidth() != 24; i++) {
        Thread.sleep(50);
        web.idle(0);
      }
      assertEquals(24, web.notification().getLargeIcon().getBitmap().getWidth());
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void locksKeepDeviceAwakeAndWifiIsReleasedMinuteAfterPause() {
    web.play(URL, 600000);
    PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(web.service.get(), "wakeLock");
    WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(web.service.get(), "wifiLock");
    assertTrue(wifiLock.isHeld());
    // The Wi-Fi lock is held from play, but the wake lock only after a button press reaches the
    // service.
    assertFalse(wakeLock.isHeld());
    web.press(2);
    assertTrue(wakeLock.isHeld());
    web.call("pause", new JSObject());
    web.idle(59000);
    assertTrue(wifiLock.isHeld());
    web.idle(1000);
    // The Wi-Fi lock survives 59 seconds of pause and is released at 60.
    assertFalse(wifiLock.isHeld());
  }

  @Test
  public void destroyingActivityTearsDownPlayback() throws JSONException {
    web.play(URL, 10000);
    web.app.destroy();
    assertEquals(State.END, web.player.getState());
    // Destroying the activity releases the player and stops the service.
    assertEquals(PlaybackService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    web.press(2);
    // A button pressed afterwards sends no mediaControl event.
    assertEquals("", controls());
  }
}
