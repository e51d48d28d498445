// Stand-in for Capacitor's Android bridge (see README): only the members this project calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The app's activity: makes and loads the registered plugins, and carries the web layer's calls
 * and listeners to them (no WebView here: the caller plays the web layer).
 */
public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final List<Plugin> plugins = new ArrayList<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : pluginClasses) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.activity = this;
        plugin.load();
        plugins.add(plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins) plugin.handleOnDestroy();
    super.onDestroy();
  }

  /** Runs the named plugin's @PluginMethod with these options; the call tells how it ended. */
  public PluginCall call(String pluginName, String methodName, JSObject options) {
    Plugin plugin = plugin(pluginName);
    PluginCall call = new PluginCall(options);
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      // Runs the method on the calling thread in this stub; Capacitor runs plugin methods on its
      // own background thread instead.
      method.invoke(plugin, call);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(pluginName + "." + methodName, e);
    }
    return call;
  }

  /** Receives each event (name and data) that the named plugin sends. */
  public void addListener(String pluginName, BiConsumer<String, JSObject> listener) {
    plugin(pluginName).listeners.add(listener);
  }

  private Plugin plugin(String name) {
    for (Plugin plugin : plugins) {
      if (plugin.getClass().getAnnotation(CapacitorPlugin.class).name().equals(name)) return plugin;
    }
    throw new IllegalArgumentException("no plugin named " + name);
  }
}
