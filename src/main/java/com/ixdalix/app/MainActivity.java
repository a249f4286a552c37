/*
 * Hosts the web player in a Capacitor bridge activity. It registers four plugins before the bridge
 * starts, hands itself to PlayerControlProvider and keeps a RotationObserver for its whole life.
 * It records an "openSettings" request from the launch intent or any later intent, and
 * consumeSettingsRequest hands that request out once. Resume asks the observer to sync, gaining
 * focus lets PlayerUpdater start a pending intent, and destroy releases the observer and the
 * provider link before the bridge is torn down.
 */
package com.ixdalix.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private RotationObserver rotationObserver;
  /** Set by a start or new intent with the boolean extra "openSettings"; read once by the web page. */
  private boolean settingsRequested;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor builds the bridge inside super.onCreate, so plugins are registered first; one
    // registered afterwards would not be reachable from the web page.
    registerPlugin(DeviceDiagnosticsPlugin.class);
    registerPlugin(PlayerUpdatesPlugin.class);
    registerPlugin(RemoteUpdatesPlugin.class);
    registerPlugin(DisplayRotationPlugin.class);
    super.onCreate(savedInstanceState);
    PlayerControlProvider.setActivity(this);
    rotationObserver = new RotationObserver(this);
    keepSettingsRequest(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest intent rather than the launch one.
    setIntent(intent);
    keepSettingsRequest(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    rotationObserver.requestSync();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // The pending intent is started only once the window has focus. The install test checks that
    // the installer's confirm screen is started this way.
    if (hasFocus) PlayerUpdater.getInstance(this).launchPendingIntent(this);
  }

  @Override
  public void onDestroy() {
    // The observer and the provider link are released before super.onDestroy, while the activity
    // is still whole.
    rotationObserver.close();
    PlayerControlProvider.clearActivity(this);
    super.onDestroy();
  }

  /**
   * Reads and clears the flag under the same lock as keepSettingsRequest. A request that arrives
   * at the same time is either returned now or kept for the next call. A second call returns false
   * until another intent sets the flag.
   */
  synchronized boolean consumeSettingsRequest() {
    boolean requested = settingsRequested;
    settingsRequested = false;
    return requested;
  }

  private synchronized void keepSettingsRequest(Intent intent) {
    // The flag is only ever set here, never cleared, so an intent without the extra leaves an
    // earlier unconsumed request standing.
    if (intent != null && intent.getBooleanExtra("openSettings", false)) settingsRequested = true;
  }
}
