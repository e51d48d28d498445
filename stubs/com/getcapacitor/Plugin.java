// Stand-in for Capacitor's Android bridge (see README): only the members this project calls.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** A native plugin, made and loaded by BridgeActivity. */
public class Plugin {
  BridgeActivity activity;
  final List<BiConsumer<String, JSObject>> listeners = new ArrayList<>();

  public void load() {}

  public Context getContext() {
    return activity;
  }

  public BridgeActivity getActivity() {
    return activity;
  }

  /** Sends an event to each listener the web layer added. */
  protected void notifyListeners(String eventName, JSObject data) {
    for (BiConsumer<String, JSObject> listener : listeners) listener.accept(eventName, data);
  }

  protected void handleOnDestroy() {}
}
