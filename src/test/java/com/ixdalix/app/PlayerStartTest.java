/*
 * Checks what a plain launch gives the web page: all four plugins can be found on the bridge, and
 * getInfo reports the app's version, build and screen width. It also checks that an "openSettings"
 * request is handed out once per intent that carries it. resetPlayerUpdater is shared with other
 * test classes so that each test starts with no PlayerUpdater.
 */
package com.ixdalix.app;

import static com.ixdalix.app.PlayerStart.call;
import static com.ixdalix.app.PlayerStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {

  /** PlayerUpdater is a process-wide singleton, which lives on from test to test. */
  static void resetPlayerUpdater() throws Exception {
    // Clears the private static field "instance" by reflection, so the next getInstance builds a
    // fresh updater. A rename of that field makes this throw NoSuchFieldException.
    Field instance = PlayerUpdater.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @Test
  public void startRegistersEveryPluginAndReportsTheApp() throws Exception {
    MainActivity activity = PlayerStart.launch(new Intent()).get();
    for (String plugin : new String[] {"DeviceDiagnostics", "PlayerUpdates", "RemoteUpdates", "DisplayRotation"}) {
      assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
    }
    JSONObject info = settle(call(activity, "DeviceDiagnostics.getInfo", "{}")).getResolved();
    // Version name "1.0" and build 1 are the values this test expects for the app under test.
    assertEquals("1.0", info.getString("appVersion"));
    assertEquals(1, info.getLong("appBuild"));
    assertEquals(activity.getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));
  }

  @Test
  public void settingsRequestIsConsumedOnceAfterEachIntent() throws Exception {
    ActivityController<MainActivity> controller = PlayerStart.launch(new Intent().putExtra("openSettings", true));
    // The launch intent sets the request, so the first call returns true and the second false. A
    // new intent with the extra sets it again.
    assertTrue(requested(controller.get()));
    assertFalse(requested(controller.get()));
    controller.newIntent(new Intent().putExtra("openSettings", true));
    assertTrue(requested(controller.get()));
  }

  private static boolean requested(MainActivity activity) throws Exception {
    return settle(call(activity, "RemoteUpdates.consumeSettingsRequest", "{}")).getResolved().getBoolean("requested");
  }
}
