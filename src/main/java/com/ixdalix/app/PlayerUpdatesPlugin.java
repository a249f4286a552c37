/*
 * Capacitor plugin that drives updates of this app through the PlayerUpdater singleton and answers
 * with its status JSON. Most methods act on the updater and then answer with status, so the web
 * layer gets the state after each action. On Android 8 and later, installing needs the
 * unknown-sources permission: without it the user is sent to settings, and the result callback
 * checks the permission again. openInstaller launches the install intent and feeds the result code
 * back to the updater.
 */
package com.ixdalix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PlayerUpdates")
public final class PlayerUpdatesPlugin extends Plugin {

  @PluginMethod
  public void status(PluginCall call) {
    try {
      call.resolve(JSObject.fromJSONObject(PlayerUpdater.getInstance(getContext()).getStatusJson()));
    } catch (Exception exc) {
      call.reject(exc.getMessage());
    }
  }

  @PluginMethod
  public void check(PluginCall call) {
    // checkAsync does not wait, so the status returned may still predate the check's result.
    PlayerUpdater.getInstance(getContext()).checkAsync();
    status(call);
  }

  @PluginMethod
  public void install(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
      Intent intent = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getContext().getPackageName())
      );
      // The system Settings app is tried first, then any handler of the intent.
      try {
        // new Intent(intent) makes a copy, so the package restriction does not carry over to the
        // intent reused in the fallback.
        startActivityForResult(call, new Intent(intent).setPackage("com.android.settings"), "installPermission");
      } catch (ActivityNotFoundException exc) {
        try {
          startActivityForResult(call, intent, "installPermission");
        } catch (ActivityNotFoundException fallback) {
          call.reject("Откройте настройки Android и разрешите установку приложений из Panelo Player.");
        }
      }
      return;
    }
    startUpdate(call);
  }

  @ActivityCallback
  private void installPermission(PluginCall call, ActivityResult result) {
    // With no saved call there is nothing to answer, so the permission is not rechecked.
    if (call == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
      call.reject("Для обновления разрешите установку приложений из Panelo Player.");
    } else {
      status(call);
    }
  }

  @PluginMethod
  public void openInstaller(PluginCall call) {
    PlayerUpdater updater = PlayerUpdater.getInstance(getContext());
    Intent intent;
    try {
      intent = updater.createInstallIntent();
    } catch (Exception exc) {
      call.reject(exc.getMessage());
      return;
    }
    try {
      startActivityForResult(call, intent, "fileInstallerResult");
    } catch (RuntimeException exc) {
      updater.onInstallFailed();
      status(call);
    }
  }

  @ActivityCallback
  private void fileInstallerResult(PluginCall call, ActivityResult result) {
    // The result code is forwarded even when the call is gone, so the updater learns the outcome
    // either way.
    PlayerUpdater.getInstance(getContext()).onSessionStatus(result.getResultCode());
    if (call != null) status(call);
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    try {
      PlayerUpdater.getInstance(getContext()).cancelDownload();
      status(call);
    } catch (Exception exc) {
      call.reject(exc.getMessage());
    }
  }

  private void startUpdate(PluginCall call) {
    try {
      PlayerUpdater.getInstance(getContext()).startDownload();
      status(call);
    } catch (Exception exc) {
      call.reject(exc.getMessage());
    }
  }
}
