/*
 * Tests the player's self-update flow end to end against a local HTTP server that serves the
 * catalog JSON and an APK built with aapt. Before each test, setUp clears the PlayerUpdater
 * singleton, turns off install permission and signs the installed player. It then starts the
 * server and points the catalog property at it before launching MainActivity. Tests drive
 * PlayerUpdates through the bridge and answer for the package installer with broadcasts to
 * PlayerInstallReceiver. They follow progress through the "operation" object in status. tearDown
 * releases a held download, stops the server and clears the property.
 */
package com.ixdalix.app;

import static com.ixdalix.app.PlayerStart.call;
import static com.ixdalix.app.PlayerStart.idleUntil;
import static com.ixdalix.app.PlayerStart.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerUpdatesPluginTest {
  private HttpServer server;
  /**
   * The server's handler threads read catalog, apk and apkGate while the test thread replaces
   * them, so these fields are volatile.
   */
  private volatile String catalog;
  private volatile byte[] apk;
  /**
   * A latch with count 0 lets await return at once, so by default the whole APK is sent without a
   * pause.
   */
  private volatile CountDownLatch apkGate = new CountDownLatch(0);
  private MainActivity activity;
  private PackageManager packageManager;

  @Before
  public void setUp() throws Exception {
    // The singleton is cleared before launch, so the activity launched below works with a fresh
    // updater.
    PlayerStartTest.resetPlayerUpdater();
    packageManager = RuntimeEnvironment.getApplication().getPackageManager();
    // Robolectric keeps this setting from one test to the next.
    shadowOf(packageManager).setCanRequestPackageInstalls(false);
    PlayerStart.signPlayer();
    // Port 0 lets the system choose a free port; the chosen port is read back below for the
    // catalog address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/latest.json", exchange -> {
      // A null catalog gives a 404 with no body (length -1), which fetchLatest reads as nothing
      // published.
      byte[] body = catalog == null ? new byte[0] : catalog.getBytes("UTF-8");
      exchange.sendResponseHeaders(catalog == null ? 404 : 200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.createContext("/player.apk", exchange -> {
      // Content-Length is the full size. The handler sends the first half, flushes, then waits on
      // apkGate before sending the rest, so a test can hold a download halfway through.
      exchange.sendResponseHeaders(200, apk.length);
      OutputStream body = exchange.getResponseBody();
      body.write(apk, 0, apk.length / 2);
      body.flush();
      try {
        apkGate.await();
      } catch (InterruptedException ignored) {
      }
      body.write(apk, apk.length / 2, apk.length - apk.length / 2);
      exchange.close();
    });
    server.start();
    // UpdateSource.fetchLatest reads this property on every check, so each test's server is used
    // without other changes.
    System.setProperty(UpdateSource.CATALOG_PROPERTY,
      "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json");
    activity = PlayerStart.launch(new Intent()).get();
  }

  @After
  public void tearDown() {
    // Counting down frees a handler stuck at await, so stop(0) does not leave it waiting.
    apkGate.countDown();
    server.stop(0);
    System.clearProperty(UpdateSource.CATALOG_PROPERTY);
  }

  @Test
  public void checkReportsEachCatalogState() throws Exception {
    assertTrue(updates("status").getBoolean("stale"));
    // No catalog has been published yet, so the server answers 404 and the state is notPublished.
    assertEquals("notPublished", check().getJSONObject("player").getString("state"));
    // Against the installed 1.0 build 1, version 1.1 build 2 is available. With version 1.0 in
    // both later checks, only the build number moves the state from current to ahead.
    publish("1.1", 2, null);
    JSONObject available = check();
    assertEquals("available", available.getJSONObject("player").getString("state"));
    assertEquals(false, available.getBoolean("stale"));
    publish("1.0", 1, null);
    assertEquals("current", check().getJSONObject("player").getString("state"));
    publish("1.0", 0, null);
    assertEquals("ahead", check().getJSONObject("player").getString("state"));
    // With the server stopped the check cannot connect. status still resolves and carries a
    // non-empty checkError.
    server.stop(0);
    assertNotEquals("", check().getString("checkError"));
  }

  @Test
  public void compareVersionsReadsPartsAsNumbers() {
    // The parts are compared as numbers, so 10 > 9 even though "1.10" sorts before "1.9" as text.
    // "1" equals "1.0" because a missing part counts as 0.
    assertTrue(UpdateSource.compareVersions("1.10", "1.9") > 0);
    assertEquals(0, UpdateSource.compareVersions("1.0", "1"));
    assertTrue(UpdateSource.compareVersions("1.2", "1.2.1") < 0);
  }

  @Test
  public void installWithoutPermissionOpensUnknownSourcesAndReports() throws Exception {
    // Without install permission the call stays pending while the unknown-sources screen is open
    // for a result. A RESULT_CANCELED answer turns it into a rejection.
    PluginCall install = call(activity, "PlayerUpdates.install", "{}");
    ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.intent.getAction());
    assertEquals("package:com.ixdalix.app", opened.intent.getDataString());
    shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
    assertEquals("Для обновления разрешите установку приложений из Panelo Player.",
      settle(install).getRejected());
  }

  @Test
  public void installConfirmsThroughFocusedActivityAndCompletes() throws Exception {
    int session = commitUpdate();
    // Once the session is committed, cancel is refused because Android already owns the install.
    assertEquals("Android уже начал установку", settle(call(activity, "PlayerUpdates.cancel", "{}")).getRejected());
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // STATUS_PENDING_USER_ACTION carries the confirm intent in EXTRA_INTENT, and the activity
    // starts it. STATUS_SUCCESS then completes the operation and starts MainActivity again.
    installerAnswers(session, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    installerAnswers(session, PackageInstaller.STATUS_SUCCESS, null);
    assertEquals("completed", operation().optString("phase"));
    assertEquals(MainActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void verificationRefusesForeignKeyOtherVersionAndWrongSize() throws Exception {
    allowInstalls();
    // A signer of {9} differs from PLAYER_KEY, so verification refuses the APK.
    publish("1.1", 2, new Signature(new byte[] {9}));
    assertEquals("Подпись APK отличается от подписи установленного плеера", failedInstall());
    publish("1.1", 2, PlayerStart.PLAYER_KEY);
    // The catalog now says 1.2 while the APK's manifest says 1.1, so the version check fails.
    catalog = catalog.replace("\"1.1\"", "\"1.2\"");
    assertEquals("Приложение или версия внутри APK не совпадает с каталогом", failedInstall());
    publish("1.1", 2, PlayerStart.PLAYER_KEY);
    // Puts a 1 before the size digits, so a 1234 becomes 11234. The download reaches the end of
    // the stream short of that, and the size check fails.
    catalog = catalog.replace("\"size\":", "\"size\":1");
    assertEquals("Размер APK не совпадает с каталогом", failedInstall());
  }

  @Test
  public void cancelStopsDownloadAndWaitingSession() throws Exception {
    allowInstalls();
    publish("1.1", 2, PlayerStart.PLAYER_KEY);
    check();
    // With the gate closed the server stops after half the APK, which keeps the download in
    // progress.
    apkGate = new CountDownLatch(1);
    settle(call(activity, "PlayerUpdates.install", "{}"));
    assertTrue(idleUntil(() -> operation().optLong("downloadedBytes") > 0, 5_000));
    // cancel answers at once with a message while the download is still running. Releasing the
    // gate lets the next read return, and the download loop then sees it was cancelled.
    assertEquals("Отменяем загрузку…", updates("cancel").optJSONObject("operation").optString("message"));
    apkGate.countDown();
    assertTrue(idleUntil(() -> phase().equals("cancelled"), 5_000));

    // Second case: a committed session waiting for the user's confirmation. Cancelling it reports
    // cancelled, and the installer no longer knows the session.
    int session = commitUpdate();
    installerAnswers(session, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm"));
    assertEquals("cancelled", updates("cancel").optJSONObject("operation").optString("phase"));
    assertNull(packageManager.getPackageInstaller().getSessionInfo(session));
  }

  @Test
  public void openInstallerServesApkThroughFileProviderAndReportsCancel() throws Exception {
    // After the user-action answer, openInstaller hands the APK to the system installer through a
    // FileProvider content URI. The bytes served there must equal the published APK.
    installerAnswers(commitUpdate(), PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("confirm"));
    PluginCall open = call(activity, "PlayerUpdates.openInstaller", "{}");
    ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("content://com.ixdalix.app.fileprovider/cache/player-update.apk",
      installer.intent.getDataString());
    try (InputStream served = activity.getContentResolver().openInputStream(installer.intent.getData())) {
      assertArrayEquals(apk, served.readAllBytes());
    }
    shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
    assertEquals("cancelled", settle(open).getResolved().getJSONObject("operation").getString("phase"));
  }

  @Test
  public void restartAfterPackageReplacedCompletesAndRelaunches() throws Exception {
    // Saves update state as if an install had been under way before a restart. commit() writes it
    // synchronously, before the singleton is cleared, so the next updater must rebuild its state
    // from these preferences.
    activity.getSharedPreferences("player-update", Context.MODE_PRIVATE).edit()
      .putInt("session", 7).putLong("build", 1).putString("version", "1.0")
      .putBoolean("fileInstaller", true).commit();
    PlayerStartTest.resetPlayerUpdater();
    // The package-replaced broadcast goes to resumePendingInstall. That both starts MainActivity
    // again and marks the operation completed.
    activity.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(activity, PlayerInstallReceiver.class));
    idleUntil(() -> false, 0);
    assertEquals(MainActivity.class.getName(),
      shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertEquals("completed", operation().optString("phase"));
  }

  /** Publishes an aapt-built APK; Android reads its signer as key (Robolectric can't read one). */
  private void publish(String version, long build, Signature key) throws Exception {
    // Writes a minimal manifest with the given versionCode and versionName and packages it with
    // aapt against the framework resources at a fixed path. aapt must be on the PATH and exit with
    // 0.
    File folder = Files.createTempDirectory("apk").toFile();
    File manifest = new File(folder, "AndroidManifest.xml");
    Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
      + " package=\"com.ixdalix.app\" android:versionCode=\"" + build + "\" android:versionName=\"" + version
      + "\"><uses-sdk android:minSdkVersion=\"24\"/><application/></manifest>");
    File file = new File(folder, "player.apk");
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
      "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", file.getPath()).inheritIO().start();
    assertEquals(0, aapt.waitFor());
    apk = Files.readAllBytes(file.toPath());
    // The relative url "player.apk" resolves against the catalog address to the server's
    // /player.apk. The size is the built APK's exact length.
    catalog = new JSONObject().put("version", version).put("build", build)
      .put("size", apk.length).put("url", "player.apk").toString();
    // signUpdate registers the signed archive info under the cache path player-update.apk.part,
    // where the archive is read. With a null key no signer is registered.
    if (key != null) PlayerStart.signUpdate(file, key);
  }

  private void allowInstalls() {
    shadowOf(packageManager).setCanRequestPackageInstalls(true);
  }

  /** Downloads, verifies and commits version 1.1 build 2; gives the installer session's id. */
  private int commitUpdate() throws Exception {
    allowInstalls();
    publish("1.1", 2, PlayerStart.PLAYER_KEY);
    check();
    settle(call(activity, "PlayerUpdates.install", "{}"));
    // The saved session id is -1 until the updater stores one, so a value of 0 or more means the
    // session is committed.
    assertTrue(idleUntil(() -> activity.getSharedPreferences("player-update", Context.MODE_PRIVATE).getInt("session", -1) >= 0, 5_000));
    assertEquals("installing", operation().optString("phase"));
    return activity.getSharedPreferences("player-update", Context.MODE_PRIVATE).getInt("session", -1);
  }

  private String failedInstall() throws Exception {
    check();
    settle(call(activity, "PlayerUpdates.install", "{}"));
    assertTrue(idleUntil(() -> phase().equals("failed"), 5_000));
    return operation().optString("message");
  }

  /** The package installer's answer, as Android sends it to the commit's receiver. */
  private void installerAnswers(int session, int status, Intent confirm) {
    // An explicit intent to the receiver with the install-result action, session id and status.
    // Running the looper once delivers the broadcast.
    activity.sendBroadcast(new Intent(activity, PlayerInstallReceiver.class)
      .setAction("com.ixdalix.app.INSTALL_RESULT")
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
      .putExtra(PackageInstaller.EXTRA_STATUS, status)
      .putExtra(Intent.EXTRA_INTENT, confirm));
    idleUntil(() -> false, 0);
  }

  /**
   * A check runs in the background, so status is polled until "checking" turns false.
   */
  private JSONObject check() {
    updates("check");
    assertTrue(idleUntil(() -> !updates("status").optBoolean("checking"), 5_000));
    return updates("status");
  }

  private JSONObject updates(String method) {
    // Any rejection fails the test at once; these calls are expected to resolve.
    PluginCall call = settle(call(activity, "PlayerUpdates." + method, "{}"));
    assertNull(call.getRejected());
    return call.getResolved();
  }

  private JSONObject operation() {
    return updates("status").optJSONObject("operation");
  }

  /**
   * Returns an empty string while no operation exists, so polling on the phase never meets a null.
   */
  private String phase() {
    return operation() == null ? "" : operation().optString("phase");
  }
}
