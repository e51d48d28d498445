package com.dalranix.player;

import android.app.Notification;
import android.graphics.BitmapFactory;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example: the app starts as on a device, then plays the web layer's part
 * with the track given by -Durl, -Dtitle, -Dartist, -Dcover and -Dduration (seconds), printing
 * each call's outcome, each event and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  private final WebLayer web = new WebLayer();

  private PluginCall call(String method, JSObject options) {
    PluginCall call = web.call(method, options);
    String outcome = call.getErrorMessage() == null ? "resolved " + call.getResult() : "rejected " + call.getErrorMessage();
    System.out.println(method + ": " + outcome);
    // Gives each call a second of looper time, so its ticks and events print before the next call.
    web.idle(1000);
    return call;
  }

  @Test
  public void run() throws InterruptedException {
    // Without -Durl the url is empty, so play is rejected and no notification is printed.
    String url = System.getProperty("url", "");
    String cover = System.getProperty("cover", "");
    double duration = Double.parseDouble(System.getProperty("duration", "180"));
    // Adds a printing listener beside the one with which WebLayer records events.
    web.app.get().addListener("NativeAudio", (name, data) -> System.out.println("  event " + name + " " + data));
    // Registered only for a given URL. The duration is turned from seconds into ms: 180 becomes
    // 180000.
    if (!url.isEmpty()) WebLayer.media(url, (int) (duration * 1000), 0);
    PluginCall play = call("play", new JSObject().put("url", url).put("title", System.getProperty("title", ""))
      .put("artist", System.getProperty("artist", "")).put("cover", cover)
      .put("duration", duration));
    if (play.getResult() != null) {
      web.startService();
      // Waits for the cover download for at most 50 × 100 ms, 5 s; with no cover there is no wait.
      for (int i = 0; i < 50 && !cover.isEmpty() && !coverShown(); i++) {
        Thread.sleep(100);
        web.idle(0);
      }
      Notification notification = web.notification();
      System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / "
        + notification.extras.get(Notification.EXTRA_TEXT) + ", cover shown: " + coverShown());
    }
    call("getStatus", new JSObject());
    call("pause", new JSObject());
    call("resume", new JSObject());
    call("seek", new JSObject().put("time", duration / 2));
    call("setVolume", new JSObject().put("volume", 0.5));
    call("stop", new JSObject().put("release", true));
    web.close();
  }

  /** Whether the notification's large icon is no longer the launcher icon, but the downloaded cover. */
  private boolean coverShown() {
    return !web.notification().getLargeIcon().getBitmap()
      .sameAs(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.mipmap.ic_launcher));
  }
}
