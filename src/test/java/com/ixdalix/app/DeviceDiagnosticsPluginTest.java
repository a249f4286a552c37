/*
 * Drives the DeviceDiagnostics plugin through MainActivity's bridge. getState is checked against
 * memory and storage figures set on Robolectric shadows. canOpenRemote and openRemote are checked
 * before and after the agent app is installed as launchable. openHomeSettings is checked both when
 * its settings screen is started and when Robolectric is told to refuse intents that resolve to no
 * activity.
 */
package com.ixdalix.app;

import static com.ixdalix.app.PlayerStart.call;
import static com.ixdalix.app.PlayerStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiagnosticsPluginTest {
  private MainActivity activity;

  @Before
  public void setUp() {
    activity = PlayerStart.launch(new Intent()).get();
  }

  @Test
  public void stateCarriesMemoryAndStorage() throws Exception {
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    // Shifting by 20 multiplies by 1,048,576, so 300L << 20 is 314,572,800 bytes (300 MiB) and the
    // total is 2048 MiB.
    memory.availMem = 300L << 20;
    memory.totalMem = 2048L << 20;
    memory.lowMemory = true;
    shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    // Registers 1000 total, 250 free and 250 available blocks for the files directory. storageFree
    // is expected as 250 blocks times ShadowStatFs.BLOCK_SIZE, and storageTotal as 1000 times it.
    ShadowStatFs.registerStats(activity.getFilesDir(), 1000, 250, 250);
    JSONObject state = settle(call(activity, "DeviceDiagnostics.getState", "{}")).getResolved();
    assertEquals(memory.availMem, state.getLong("memoryAvailable"));
    assertEquals(memory.totalMem, state.getLong("memoryTotal"));
    assertTrue(state.getBoolean("lowMemory"));
    assertEquals(250L * ShadowStatFs.BLOCK_SIZE, state.getLong("storageFree"));
    assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, state.getLong("storageTotal"));
    // The default display is not rotated, so its Surface rotation 0 times 90 reports 0.
    assertEquals(0, state.getInt("rotation"));
  }

  @Test
  public void remoteOpensOnlyWhenTheAgentIsLaunchable() throws Exception {
    // With no agent installed, canOpenRemote says unavailable and openRemote rejects with its
    // message.
    assertFalse(available());
    assertEquals("Panelo Remote недоступен для запуска.",
      settle(call(activity, "DeviceDiagnostics.openRemote", "{}")).getRejected());
    // installAgent(false) adds the launcher activity but no provider, so a launchable agent is
    // enough for the remote to count as available.
    PlayerStart.installAgent(false);
    assertTrue(available());
    assertNull(settle(call(activity, "DeviceDiagnostics.openRemote", "{}")).getRejected());
    assertEquals(PlayerStart.AGENT, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
  }

  @Test
  public void homeSettingsOpenOrRejectWithTheirMessage() throws Exception {
    // By default Robolectric starts any intent without checking that an activity resolves it, so
    // the first call resolves.
    assertNull(settle(call(activity, "DeviceDiagnostics.openHomeSettings", "{}")).getRejected());
    assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    // checkActivities(true) makes startActivity throw when no activity matches the intent. The
    // plugin turns that into a rejection that carries its own message.
    shadowOf(activity.getApplication()).checkActivities(true);
    PluginCall refused = settle(call(activity, "DeviceDiagnostics.openHomeSettings", "{}"));
    assertEquals("Откройте настройки домашнего экрана устройства с пульта.", refused.getRejected());
  }

  private boolean available() throws Exception {
    return settle(call(activity, "DeviceDiagnostics.canOpenRemote", "{}")).getResolved().getBoolean("available");
  }
}
