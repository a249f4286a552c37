/*
 * Exposes device diagnostics and launch actions to the web layer as a Capacitor plugin. Info and
 * state come from DeviceInfoCollector as JSON and pass straight to the caller, and any exception
 * rejects with its message. Launches go through a shared helper that starts an activity on the UI
 * thread and rejects with a per-action message when no handler exists or permission is denied.
 */
package com.ixdalix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import device.DeviceInfoCollector;

@CapacitorPlugin(name = "DeviceDiagnostics")
public final class DeviceDiagnosticsPlugin extends Plugin {

  @PluginMethod
  public void canOpenRemote(PluginCall call) {
    call.resolve(new JSObject().put("available", remoteIntent() != null));
  }

  @PluginMethod
  public void openHomeSettings(PluginCall call) {
    open(
      call,
      new Intent(Settings.ACTION_HOME_SETTINGS),
      "Откройте настройки домашнего экрана устройства с пульта."
    );
  }

  @PluginMethod
  public void getInfo(PluginCall call) {
    try {
      call.resolve(JSObject.fromJSONObject(DeviceInfoCollector.collectInfo(getContext(), getActivity())));
    } catch (Exception exc) {
      call.reject(exc.getMessage());
    }
  }

  @PluginMethod
  public void getState(PluginCall call) {
    try {
      call.resolve(JSObject.fromJSONObject(DeviceInfoCollector.collectState(getContext(), getActivity())));
    } catch (Exception exc) {
      call.reject(exc.getMessage());
    }
  }

  @PluginMethod
  public void openRemote(PluginCall call) {
    // A null launch intent means the agent package is absent or has no launcher activity, so the
    // call is rejected before open runs.
    Intent remote = remoteIntent();
    if (remote == null) {
      call.reject("Panelo Remote недоступен для запуска.");
      return;
    }
    open(
      call,
      remote,
      "Не удалось открыть Panelo Remote."
    );
  }

  private Intent remoteIntent() {
    return getContext().getPackageManager().getLaunchIntentForPackage("com.ixdalix.remote");
  }

  private void open(PluginCall call, Intent intent, String errorMessage) {
    // startActivity must run on the UI thread; the call is settled inside the posted block, so it
    // resolves only after the launch returns.
    getActivity().runOnUiThread(() -> {
      try {
        getActivity().startActivity(intent);
        call.resolve();
      } catch (ActivityNotFoundException | SecurityException exc) {
        call.reject(errorMessage);
      }
    });
  }
}
