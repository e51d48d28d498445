// Stand-in for Capacitor's Android bridge (see README): only the members this project calls.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object whose put takes the plugin's values without a checked exception. */
public class JSObject extends JSONObject {
  @Override
  public JSObject put(String name, Object value) {
    try {
      super.put(name, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  @Override
  public JSObject put(String name, int value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, double value) {
    return put(name, (Object) value);
  }

  @Override
  public JSObject put(String name, boolean value) {
    return put(name, (Object) value);
  }
}
