package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Capacitor's BridgeActivity (its Android library is not served here): an activity
 * showing a WebView where the web page would run, whose bridge creates the plugins registered
 * before onCreate.
 */
public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new WebView(this));
    bridge = new Bridge(this, initialPlugins);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    bridge.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    bridge.onDestroy();
    super.onDestroy();
  }
}
