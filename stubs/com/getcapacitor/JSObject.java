package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Capacitor's JSObject (its Android library is not served here): a JSONObject whose
 * put returns this JSObject and throws nothing checked.
 */
public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  public static JSObject fromJSONObject(JSONObject object) throws JSONException {
    return new JSObject(object.toString());
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException exc) {
      throw new IllegalArgumentException(exc);
    }
    return this;
  }
}
