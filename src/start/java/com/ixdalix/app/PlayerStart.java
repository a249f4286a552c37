package com.ixdalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.ixdalix.remote.RemoteAgentProvider;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBinder;

/**
 * The player's start: Android (Robolectric, the device here) launches MainActivity from the
 * project's manifest, then each step given on the command line runs in order:
 * <pre>
 *   Plugin.method [JSON]   a call from the web page through the bridge; prints its outcome
 *   agent.install          installs the Panelo Remote agent stand-in (com.ixdalix.remote)
 *   agent.rotate ANGLE     the agent sets its display angle; prints the content view's rotation
 *   agent.close            the agent's close command to PlayerControlProvider
 *   player.openSettings    Android hands MainActivity a new intent with "openSettings"
 *   device.allowInstalls   Android grants the player the install permission
 *   device.signUpdate      Android reads the catalog's APK as signed with the player's key
 *   activity.result CODE  the screen a plugin opened for a result returns CODE (-1 OK, 0 cancelled)
 *   wait MILLIS            lets background work (an update check, a download) go on
 * </pre>
 * The update catalog is the Java system property panelo.updates.catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
  static final String AGENT = "com.ixdalix.remote";
  static final int AGENT_UID = 10_123;
  static final Signature PLAYER_KEY = new Signature(new byte[] {1, 2, 3});
  private static final String STEPS = "panelo.start.steps";

  public static void main(String[] args) {
    // Robolectric loads this class again in its sandbox: the steps reach it as a system property.
    System.setProperty(STEPS, String.join("\n", args));
    Result result = new JUnitCore().run(PlayerStart.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    // Robolectric leaves a non-daemon thread behind.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    signPlayer();
    ActivityController<MainActivity> controller = launch(new Intent());
    MainActivity activity = controller.get();
    System.out.println("MainActivity started: " + !activity.isFinishing());
    String steps = System.getProperty(STEPS, "");
    List<String> args = steps.isEmpty() ? List.of() : Arrays.asList(steps.split("\n"));
    Map<PluginCall, String> pending = new LinkedHashMap<>();
    for (int index = 0; index < args.size(); index++) {
      String step = args.get(index);
      switch (step) {
        case "agent.install":
          installAgent(true);
          System.out.println("agent installed");
          break;
        case "agent.rotate":
          RemoteAgentProvider.setAngle(activity, Integer.parseInt(args.get(++index)));
          idleUntil(() -> false, 500);
          ViewGroup content = activity.findViewById(android.R.id.content);
          System.out.println("content rotation: " + content.getChildAt(0).getRotation());
          break;
        case "agent.close":
          System.out.println("close -> " + closeFromAgent(AGENT_UID, "close"));
          System.out.println("MainActivity finishing: " + activity.isFinishing());
          break;
        case "player.openSettings":
          controller.newIntent(new Intent().putExtra("openSettings", true));
          break;
        case "device.allowInstalls":
          shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
          break;
        case "device.signUpdate":
          UpdateSource.UpdateInfo update = UpdateSource.fetchLatest();
          File apk = File.createTempFile("update", ".apk");
          UpdateSource.download(update, apk, () -> false, bytes -> {});
          signUpdate(apk, PLAYER_KEY);
          break;
        case "wait":
          idleUntil(() -> false, Long.parseLong(args.get(++index)));
          break;
        case "activity.result":
          Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
          shadowOf(activity).receiveResult(opened, Integer.parseInt(args.get(++index)), null);
          break;
        default:
          boolean hasData = index + 1 < args.size() && args.get(index + 1).startsWith("{");
          PluginCall call = call(activity, step, hasData ? args.get(++index) : "{}");
          if (!idleUntil(call::isSettled, 5_000)) System.out.println(step + " -> pending");
          pending.put(call, step);
      }
      idleUntil(() -> false, 0);
      pending.entrySet().removeIf(entry -> {
        PluginCall call = entry.getKey();
        if (!call.isSettled()) return false;
        System.out.println(entry.getValue() + " -> " + (call.getRejected() == null
          ? call.getResolved() : "rejected: " + call.getRejected()));
        return true;
      });
    }
  }

  /** Calls "Plugin.method" with JSON data through MainActivity's bridge, as the web page does. */
  static PluginCall call(MainActivity activity, String step, String json) {
    String[] name = step.split("\\.", 2);
    try {
      return activity.getBridge().callPluginMethod(name[0], name.length > 1 ? name[1] : "", new JSObject(json));
    } catch (JSONException exc) {
      throw new IllegalArgumentException("Not JSON data: " + json, exc);
    }
  }

  /** Launches MainActivity as Android does from the launcher, up to a focused window. */
  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
  }

  /** Installs the agent app: launchable, with its player-updates provider when withProvider. */
  static void installAgent(boolean withProvider) {
    Context context = RuntimeEnvironment.getApplication();
    PackageInfo agent = new PackageInfo();
    agent.packageName = AGENT;
    agent.applicationInfo = new ApplicationInfo();
    agent.applicationInfo.packageName = AGENT;
    agent.applicationInfo.uid = AGENT_UID;
    if (withProvider) {
      ProviderInfo provider = new ProviderInfo();
      provider.authority = RemoteAgentProvider.AUTHORITY;
      provider.name = RemoteAgentProvider.class.getName();
      provider.packageName = AGENT;
      provider.applicationInfo = agent.applicationInfo;
      provider.exported = true;
      agent.providers = new ProviderInfo[] {provider};
    }
    shadowOf(context.getPackageManager()).installPackage(agent);
    ComponentName launcher = new ComponentName(AGENT, AGENT + ".MainActivity");
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
  }

  /** Robolectric gives installed apps no signer: the player gets PLAYER_KEY. */
  static void signPlayer() {
    PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    sign(shadowOf(packageManager).getInternalMutablePackageInfo("com.ixdalix.app"), PLAYER_KEY);
  }

  /**
   * Robolectric can't read an APK's signer: Android reads apk, once downloaded as the player's
   * update, as signed with key.
   */
  static void signUpdate(File apk, Signature key) {
    Context context = RuntimeEnvironment.getApplication();
    PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
    sign(archive, key);
    shadowOf(context.getPackageManager()).setPackageArchiveInfo(
      new File(context.getCacheDir(), "player-update.apk.part").getPath(), archive);
  }

  private static void sign(PackageInfo info, Signature key) {
    info.signingInfo = new SigningInfo();
    shadowOf(info.signingInfo).setSignatures(new Signature[] {key});
    info.signatures = new Signature[] {key};
  }

  /** Calls the player's control provider as the app with that UID would. */
  static Bundle closeFromAgent(int uid, String command) {
    ShadowBinder.setCallingUid(uid);
    try {
      return RuntimeEnvironment.getApplication().getContentResolver()
        .call(Uri.parse("content://com.ixdalix.app.player-control"), command, null, null);
    } finally {
      ShadowBinder.reset();
    }
  }

  /** Runs the main looper until the call is settled, as the web page waits on its promise. */
  static PluginCall settle(PluginCall call) {
    if (!idleUntil(call::isSettled, 10_000)) throw new AssertionError("The call did not settle");
    return call;
  }

  /** Runs the main looper until done says so or millis pass; tells whether done said so. */
  static boolean idleUntil(BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return true;
      if (System.currentTimeMillis() > end) return false;
      try {
        Thread.sleep(10);
      } catch (InterruptedException exc) {
        Thread.currentThread().interrupt();
        return false;
      }
    }
  }
}
