// Stand-in for Capacitor's Android bridge (see README): only the members this project calls.
package com.getcapacitor;

/** One call from the web layer: its JSON options, and how it ended. */
public class PluginCall {
  private final JSObject data;
  private JSObject result;
  private String errorMessage;

  PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Double getDouble(String name) {
    return getDouble(name, null);
  }

  public Double getDouble(String name, Double defaultValue) {
    Object value = data.opt(name);
    return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    result = data;
  }

  public void reject(String message) {
    errorMessage = message;
  }

  /** The data the call was resolved with; null until then. */
  public JSObject getResult() {
    return result;
  }

  /** The message the call was rejected with; null unless it was. */
  public String getErrorMessage() {
    return errorMessage;
  }
}
