/*
 * Exposes a Capacitor plugin that plays audio from a URL through one Android MediaPlayer, driven
 * by JS calls and reporting back through listener events. play discards any earlier player, builds
 * a fresh one on the UI thread and prepares it asynchronously; the JS promise settles only in the
 * prepared or error callback. A generation counter shared by play and stop lets stale prepared
 * callbacks reject instead of starting outdated media. While playing, a main-looper tick emits
 * timeupdate and pushes the position to PlaybackService, and system media commands from that
 * service return to JS as mediaControl events.
 */
package com.dalranix.player;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Background-capable HTTP audio player.
 *
 * Playback is backed by Android MediaPlayer; a native tick delivers timeupdate
 * events to the JS layer and keeps PlaybackService in sync.
 */
@CapacitorPlugin(name = "NativeAudio")
public class NativeAudioPlugin extends Plugin {
  private MediaPlayer player;
  /**
   * The JS call of the in-flight play. It is set before prepareAsync and cleared whenever it is
   * resolved or rejected, and identity checks against it keep each promise from settling twice.
   */
  private PluginCall pendingPlayCall;
  /**
   * Bound to the main looper, so the tick runs on the same thread as the UI-thread work that
   * touches player.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Guards the tick loop: startTick does nothing while it is true, and the runnable stops
   * reposting itself once it is false.
   */
  private boolean tickRunning = false;
  /** 每次 play/stop 自增，用于丢弃过期的 prepareAsync 回调，避免旧异步覆盖新媒体 */
  private int playGeneration = 0;
  /** 上次把播放位置同步给 PlaybackService 的时间（每秒一次） */
  private long lastMediaTick = 0;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      // A second guard beside removeCallbacks, so a cleared flag ends the loop without scheduling
      // another run.
      if (!tickRunning) return;
      emitStatus("timeupdate");
      long now = System.currentTimeMillis();
      // With 250 ms ticks, this holds about every fifth tick. The position is sent in
      // milliseconds, e.g. 12.345 s becomes 12345.
      if (now - lastMediaTick > 1000) {
        lastMediaTick = now;
        PlaybackService.updatePosition((long) (safePosition() * 1000));
      }
      // Reschedules itself, giving roughly four timeupdate events per second while the flag stays
      // set.
      handler.postDelayed(this, 250);
    }
  };

  @Override
  public void load() {
    // Route system media commands back to JS.
    PlaybackService.setControlListener((action, positionMs) -> {
      JSObject event = new JSObject();
      event.put("action", action);
      // Converts to seconds to match currentTime in the other events, e.g. 90500 ms becomes 90.5.
      event.put("position", positionMs / 1000.0);
      notifyListeners("mediaControl", event);
    });
  }

  /**
   * Creates the player lazily. After resetPlayer nulls it, the next play gets a new instance with
   * these listeners attached again.
   */
  private void ensurePlayer() {
    if (player != null) return;
    player = new MediaPlayer();
    // A partial wake lock keeps the CPU running for playback while the screen is off.
    player.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setAudioAttributes(new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
      .build());
    // On completion, JS and the service both see position 0 and not playing. The duration is still
    // read from the finished player.
    player.setOnCompletionListener(mp -> {
      stopTick();
      PlaybackService.keepAwakeForTransition();
      PlaybackService.updateState(getContext(), false, 0, (long) (safeDuration() * 1000));
      JSObject payload = new JSObject();
      payload.put("currentTime", 0);
      payload.put("duration", safeDuration());
      payload.put("playing", false);
      notifyListeners("ended", payload);
    });
    // Rejects a pending play here, so a source that fails during prepareAsync does not leave the
    // JS promise hanging.
    player.setOnErrorListener((mp, what, extra) -> {
      stopTick();
      PlaybackService.keepAwakeForTransition();
      PlaybackService.updateState(getContext(), false, 0, 0);
      String message = "MediaPlayer error what=" + what + " extra=" + extra;
      if (pendingPlayCall != null) {
        pendingPlayCall.reject(message);
        pendingPlayCall = null;
      }
      JSObject payload = new JSObject();
      payload.put("message", message);
      notifyListeners("error", payload);
      return true; // 返回 true：已处理，避免触发 onCompletion
    });
  }

  private double safeDuration() {
    try {
      if (player == null) return 0;
      int duration = player.getDuration();
      // Unknown or non-positive durations map to 0. Otherwise milliseconds become seconds, e.g.
      // 215000 becomes 215.0.
      return duration > 0 ? duration / 1000.0 : 0;
    } catch (Exception e) {
      return 0;
    }
  }

  private double safePosition() {
    try {
      if (player == null) return 0;
      int position = player.getCurrentPosition();
      return position >= 0 ? position / 1000.0 : 0;
    } catch (Exception e) {
      return 0;
    }
  }

  private boolean isPlayingSafe() {
    try {
      // Short-circuits on a null player, so there is no player call when nothing is loaded.
      return player != null && player.isPlaying();
    } catch (Exception e) {
      return false;
    }
  }

  private void emitStatus(String eventName) {
    JSObject payload = new JSObject();
    payload.put("currentTime", safePosition());
    payload.put("duration", safeDuration());
    payload.put("playing", isPlayingSafe());
    notifyListeners(eventName, payload);
  }

  private void startTick() {
    if (tickRunning) return;
    tickRunning = true;
    handler.post(tick);
  }

  private void stopTick() {
    tickRunning = false;
    handler.removeCallbacks(tick);
  }

  /**
   * Rejects the pending call so its promise settles, then frees the native player; each step is
   * guarded so one failure does not stop the release or leave player non-null.
   */
  private void resetPlayer() {
    // Stops the tick first, so no timeupdate is emitted for a player that is being torn down.
    stopTick();
    // 拒绝尚未完成的播放调用
    if (pendingPlayCall != null) {
      pendingPlayCall.reject("play interrupted");
      pendingPlayCall = null;
    }
    if (player != null) {
      try {
        player.reset();
      } catch (Exception ignored) {
      }
      try {
        player.release();
      } catch (Exception ignored) {
      }
      // Nulling makes ensurePlayer build a new player, and it makes pause, resume, seek and
      // setVolume skip player calls.
      player = null;
    }
  }

  @PluginMethod
  public void play(PluginCall call) {
    String url = call.getString("url");
    if (url == null || url.isEmpty()) {
      call.reject("url is required");
      return;
    }

    String title = call.getString("title", "");
    String artist = call.getString("artist", "");
    String cover = call.getString("cover", "");
    Double durationValue = call.getDouble("duration", 0.0);
    // Converts seconds to milliseconds with a floor of 0, e.g. 183.2 becomes 183200 and -5 becomes
    // 0.
    long durationMs = durationValue == null ? 0 : Math.max(0, (long) (durationValue * 1000));
    Double volumeValue = call.getDouble("volume");
    boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
    // Muted wins over volume, and a missing volume means 1. The clamp below keeps the range 0 to
    // 1, so 1.5 becomes 1.
    float volume = muted ? 0f : (volumeValue == null ? 1f : volumeValue.floatValue());
    if (volume < 0f) volume = 0f;
    if (volume > 1f) volume = 1f;

    // 自增代号：让本次 play 之前任何尚未完成的 prepareAsync 都失效
    final int generation = ++playGeneration;
    final float finalVolume = volume;

    getActivity().runOnUiThread(() -> {
      try {
        // 上一首可能仍在 prepareAsync 中，先中止它
        resetPlayer();
        ensurePlayer();
        // Assigned after resetPlayer, because resetPlayer rejects whatever call is pending.
        pendingPlayCall = call;
        player.setDataSource(url);
        player.setOnPreparedListener(mp -> {
          // 过期代号：该媒体已被后续 play/stop 取代，直接丢弃
          if (generation != playGeneration) {
            // Rejects only if this call is still the pending one; a newer play's resetPlayer may
            // already have rejected it.
            if (pendingPlayCall == call) {
              pendingPlayCall = null;
              call.reject("play interrupted");
            }
            return;
          }
          try {
            mp.setVolume(finalVolume, finalVolume);
            mp.start();
            startTick();
            // The notification uses the duration the caller supplied, not the player's, and starts
            // at position 0.
            PlaybackService.show(getContext(), title, artist, cover, durationMs, true, 0);
            emitStatus("playing");
            if (pendingPlayCall == call) {
              pendingPlayCall = null;
              call.resolve();
            }
          } catch (Exception startError) {
            if (pendingPlayCall == call) {
              pendingPlayCall = null;
              call.reject("start failed: " + startError.getMessage());
            }
          }
        });
        // Returns at once. The outcome arrives through the prepared listener or the error
        // listener.
        player.prepareAsync();
      } catch (Exception e) {
        // Clearing the field keeps a later resetPlayer from rejecting this call a second time.
        pendingPlayCall = null;
        PlaybackService.updateState(getContext(), false, 0, 0);
        call.reject("play failed: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void pause(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        // Pauses only a running player; the state updates below still happen when nothing is
        // playing.
        if (player != null && player.isPlaying()) {
          player.pause();
        }
        stopTick();
        // 携带当前位置与时长
        PlaybackService.updateState(getContext(), false, (long) (safePosition() * 1000), (long) (safeDuration() * 1000));
        emitStatus("timeupdate");
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void resume(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      try {
        // Without a player this resolves quietly and emits nothing.
        if (player != null) {
          player.start();
          startTick();
          PlaybackService.updateState(getContext(), true, (long) (safePosition() * 1000), (long) (safeDuration() * 1000));
          emitStatus("playing");
        }
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // release=true：彻底停止播放服务
    boolean release = Boolean.TRUE.equals(call.getBoolean("release", false));
    getActivity().runOnUiThread(() -> {
      // 递增代号：使本次停止之前尚未完成的 prepareAsync 回调全部失效
      playGeneration++;
      resetPlayer();
      if (release) {
        // 彻底结束：停止播放服务
        PlaybackService.stop(getContext());
      } else {
        // 保持短暂唤醒，仅把服务状态更新为已停止
        PlaybackService.keepAwakeForTransition();
        PlaybackService.updateState(getContext(), false, 0, 0);
      }
      // 给 JS 一个显式的归零状态，避免 UI 残留
      JSObject payload = new JSObject();
      payload.put("currentTime", 0);
      payload.put("duration", 0);
      payload.put("playing", false);
      notifyListeners("timeupdate", payload);
      call.resolve();
    });
  }

  @PluginMethod
  public void seek(PluginCall call) {
    Double time = call.getDouble("time");
    if (time == null) {
      call.reject("time is required");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        if (player != null) {
          // Seconds become milliseconds with a floor of 0, e.g. 42.5 becomes 42500 and -3 becomes
          // 0. The service receives this requested position rather than one read back from the
          // player.
          int position = (int) Math.max(0, time * 1000);
          player.seekTo(position);
          PlaybackService.updateState(getContext(), isPlayingSafe(), position, (long) (safeDuration() * 1000));
          emitStatus("timeupdate");
        }
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void setVolume(PluginCall call) {
    Double volumeValue = call.getDouble("volume");
    boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
    float volume = muted ? 0f : (volumeValue == null ? 1f : volumeValue.floatValue());
    if (volume < 0f) volume = 0f;
    if (volume > 1f) volume = 1f;
    final float finalVolume = volume;
    getActivity().runOnUiThread(() -> {
      try {
        if (player != null) {
          player.setVolume(finalVolume, finalVolume);
        }
        call.resolve();
      } catch (Exception e) {
        call.reject(e.getMessage());
      }
    });
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    // Reads status directly, without runOnUiThread. With no player it returns 0, 0 and false.
    JSObject ret = new JSObject();
    ret.put("currentTime", safePosition());
    ret.put("duration", safeDuration());
    ret.put("playing", isPlayingSafe());
    call.resolve(ret);
  }

  @Override
  protected void handleOnDestroy() {
    // Detaches the control listener before stopping the service, so media commands no longer reach
    // this plugin.
    PlaybackService.setControlListener(null);
    PlaybackService.stop(getContext());
    resetPlayer();
    super.handleOnDestroy();
  }
}
