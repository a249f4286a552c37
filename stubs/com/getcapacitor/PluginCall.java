package com.getcapacitor;

/**
 * Stand-in for Capacitor's PluginCall: the JSON data of one call from the web page and its
 * outcome, which the first resolve or reject settles and the caller reads.
 */
public class PluginCall {
  private final JSObject data;
  private volatile boolean settled;
  private volatile JSObject resolved;
  private volatile String rejected;

  public PluginCall(JSObject data) {
    this.data = data;
  }

  public String getString(String name, String defaultValue) {
    Object value = data.opt(name);
    return value instanceof String ? (String) value : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object value = data.opt(name);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public synchronized void resolve(JSObject value) {
    if (settled) return;
    resolved = value;
    settled = true;
  }

  public synchronized void reject(String message) {
    if (settled) return;
    rejected = message;
    settled = true;
  }

  public boolean isSettled() {
    return settled;
  }

  /** The resolved data, or null when the call was rejected or is still open. */
  public JSObject getResolved() {
    return resolved;
  }

  /** The rejection message, or null when the call was resolved or is still open. */
  public String getRejected() {
    return rejected;
  }
}
