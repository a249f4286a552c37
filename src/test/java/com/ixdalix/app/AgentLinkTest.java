/*
 * Checks the player's link to the remote agent app. It covers RemoteUpdates calls made through the
 * bridge, the player-control provider guarded by the caller's UID, and display angles set by the
 * agent. Each test launches a fresh MainActivity and installs the agent partway through, so it can
 * compare behaviour before and after. RemoteAgentProvider keeps its protocol and last health in
 * static fields, so tearDown resets them; otherwise a changed protocol would carry into the next
 * test.
 */
package com.ixdalix.app;

import static com.ixdalix.app.PlayerStart.call;
import static com.ixdalix.app.PlayerStart.idleUntil;
import static com.ixdalix.app.PlayerStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixdalix.remote.RemoteAgentProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentLinkTest {
  private MainActivity activity;

  @Before
  public void setUp() {
    activity = PlayerStart.launch(new Intent()).get();
  }

  @After
  public void tearDown() {
    RemoteAgentProvider.reset();
  }

  @Test
  public void statusTellsMissingUnsupportedAndTheAgentsOwn() throws Exception {
    // Three states are checked in turn. With no agent the call resolves with reason "missing".
    // With an agent that has no provider it resolves with "unsupported". With a provider it
    // resolves with the agent's own fields.
    assertEquals("missing", status().getResolved().getString("reason"));
    PlayerStart.installAgent(false);
    assertEquals("unsupported", status().getResolved().getString("reason"));
    PlayerStart.installAgent(true);
    JSONObject own = status().getResolved();
    assertEquals(1, own.getInt("protocol"));
    assertTrue(own.getBoolean("agentInstalled"));
    // Protocol 0 is treated as incompatible. getStatus then rejects with a message instead of
    // resolving with a reason.
    RemoteAgentProvider.protocol = 0;
    assertEquals("Не удалось получить сведения от агента: Несовместимый протокол агента", status().getRejected());
  }

  @Test
  public void openUpdatesSendsTheAgentsIntent() throws Exception {
    PlayerStart.installAgent(true);
    // The agent's updates screen is started through the application, so the started intent is read
    // from the application's shadow rather than the activity's.
    assertNull(settle(call(activity, "RemoteUpdates.openUpdates", "{}")).getRejected());
    assertEquals(RemoteAgentProvider.ACTION_UPDATES, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    RemoteAgentProvider.protocol = 0;
    assertEquals("Не удалось открыть обновления агента: Обновите агент Panelo",
      settle(call(activity, "RemoteUpdates.openUpdates", "{}")).getRejected());
  }

  @Test
  public void healthReachesTheAgent() throws Exception {
    String health = "{\"visible\":true,\"mode\":\"web\",\"contentReady\":true}";
    // Reporting health with no agent installed still resolves, so a missing agent is not an error
    // for this call.
    assertNull(settle(call(activity, "RemoteUpdates.reportHealth", health)).getRejected());
    PlayerStart.installAgent(true);
    assertNull(settle(call(activity, "RemoteUpdates.reportHealth", health)).getRejected());
    Bundle got = RemoteAgentProvider.getLastHealth();
    assertTrue(got.getBoolean("visible"));
    assertEquals("web", got.getString("mode"));
    // "loading" is absent from the JSON sent, and it reaches the agent as false.
    assertFalse(got.getBoolean("loading"));
    assertTrue(got.getBoolean("contentReady"));
    // Protocol 2 makes the agent refuse the health report, and the call rejects.
    RemoteAgentProvider.protocol = 2;
    assertEquals("Агент не принял состояние плеера", settle(call(activity, "RemoteUpdates.reportHealth", health)).getRejected());
  }

  @Test
  public void onlyTheAgentClosesThePlayer() {
    PlayerStart.installAgent(true);
    // A caller whose UID is one off from the agent's gets a SecurityException. The agent's UID
    // with an unknown command gets an IllegalArgumentException. Neither finishes the activity.
    assertThrows(SecurityException.class, () -> PlayerStart.closeFromAgent(PlayerStart.AGENT_UID + 1, "close"));
    assertThrows(IllegalArgumentException.class, () -> PlayerStart.closeFromAgent(PlayerStart.AGENT_UID, "reboot"));
    assertFalse(activity.isFinishing());
    assertTrue(PlayerStart.closeFromAgent(PlayerStart.AGENT_UID, "close").getBoolean("closed"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void agentAngleTurnsTheContentAndOthersAreIgnored() {
    PlayerStart.installAgent(true);
    ViewGroup frame = activity.findViewById(android.R.id.content);
    View content = frame.getChildAt(0);
    RemoteAgentProvider.setAngle(activity, 90);
    // The angle reaches the content view asynchronously, so the main looper is run for up to 5
    // seconds until the rotation shows 90.
    assertTrue(idleUntil(() -> content.getRotation() == 90f, 5_000));
    // At 90 degrees the content's width and height are the frame's height and width, swapped.
    assertEquals(frame.getHeight(), content.getLayoutParams().width);
    assertEquals(frame.getWidth(), content.getLayoutParams().height);
    // 45 is not one of 0, 90, 180 or 270. After 300 ms the rotation is still 90, so the invalid
    // angle changed nothing.
    RemoteAgentProvider.setAngle(activity, 45);
    idleUntil(() -> false, 300);
    assertEquals(90f, content.getRotation(), 0f);
  }

  private com.getcapacitor.PluginCall status() throws Exception {
    return settle(call(activity, "RemoteUpdates.getStatus", "{}"));
  }
}
