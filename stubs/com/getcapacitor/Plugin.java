package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Stand-in for Capacitor's Plugin: what a plugin reaches through the bridge that created it. */
public class Plugin {
  Bridge bridge;

  public Context getContext() {
    return bridge.getActivity();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  /** Starts the intent; its result goes to the @ActivityCallback method named callbackName. */
  protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startActivityForResult(this, call, intent, callbackName);
  }

  protected void handleOnDestroy() {}
}
