/*
 * Capacitor plugin that talks to the remote agent through its content provider. It reads update
 * status, opens the agent's update screen and reports player health. Every provider call runs on
 * one single-thread executor, so calls are serialized and kept off the plugin thread. The executor
 * is shut down when the plugin is destroyed. Replies must carry protocol 1; otherwise the call is
 * rejected.
 */
package com.ixdalix.app;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "RemoteUpdates")
public class RemoteUpdatesPlugin extends Plugin {

  private static final Uri URI = Uri.parse("content://com.ixdalix.remote.player-updates");
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  @Override
  protected void handleOnDestroy() {
    worker.shutdownNow();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void consumeSettingsRequest(PluginCall call) {
    JSObject data = new JSObject();
    // The instanceof check keeps a different host activity from throwing; in that case the answer
    // is false.
    data.put("requested", getActivity() instanceof MainActivity
      && ((MainActivity) getActivity()).consumeSettingsRequest());
    call.resolve(data);
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    worker.execute(() -> {
      try {
        JSObject normalized = new JSObject();
        normalized.put("agentInstalled", installed());
        // Protocol 0 marks the local answers below, which resolve rather than reject, so the web
        // layer can tell a missing agent from one whose provider is absent.
        normalized.put("protocol", 0);
        if (!installed()) { normalized.put("reason", "missing"); call.resolve(normalized); return; }
        if (getContext().getPackageManager().resolveContentProvider(URI.getAuthority(), 0) == null) {
          normalized.put("reason", "unsupported");
          call.resolve(normalized);
          return;
        }
        Bundle bundle = getContext().getContentResolver().call(URI, "status", null, null);
        if (bundle == null || bundle.getString("status") == null) {
          throw new IllegalStateException("Агент не вернул состояние обновлений");
        }
        // The status arrives as a JSON string inside the bundle; a parse error or a protocol other
        // than 1 falls to the catch and rejects with the message appended.
        JSONObject status = new JSONObject(bundle.getString("status"));
        if (status.optInt("protocol") != 1) {
          throw new IllegalStateException("Несовместимый протокол агента");
        }
        call.resolve(JSObject.fromJSONObject(status));
      } catch (Exception exc) {
        call.reject("Не удалось получить сведения от агента: " + exc.getMessage());
      }
    });
  }

  @PluginMethod
  public void openUpdates(PluginCall call) {
    worker.execute(() -> {
      try {
        Bundle bundle = getContext().getContentResolver().call(URI, "openUpdates", null, null);
        // The agent hands back a PendingIntent, so the screen opens with the agent's own identity;
        // a missing bundle or intent is reported as an outdated agent.
        PendingIntent intent = bundle == null ? null : bundle.getParcelable("intent");
        if (intent == null) throw new IllegalStateException("Обновите агент Panelo");
        intent.send();
        call.resolve();
      } catch (Exception exc) {
        call.reject("Не удалось открыть обновления агента: " + exc.getMessage());
      }
    });
  }

  @PluginMethod
  public void reportHealth(PluginCall call) {
    worker.execute(() -> {
      try {
        // With no agent installed there is nowhere to report, so the call resolves quietly.
        if (!installed()) {
          call.resolve();
          return;
        }
        Bundle health = new Bundle();
        health.putInt("protocol", 1);
        // Boolean.TRUE.equals turns a null from getBoolean into false, so each flag is sent as a
        // plain boolean.
        health.putBoolean("visible", Boolean.TRUE.equals(call.getBoolean("visible", false)));
        health.putString("mode", call.getString("mode", "unknown"));
        health.putBoolean("loading", Boolean.TRUE.equals(call.getBoolean("loading", false)));
        health.putBoolean("contentReady", Boolean.TRUE.equals(call.getBoolean("contentReady", false)));
        Bundle response = getContext().getContentResolver().call(URI, "health", null, health);
        if (response == null || response.getInt("protocol", 0) != 1) {
          throw new IllegalStateException("Несовместимый health-протокол");
        }
        call.resolve();
      } catch (Exception exc) {
        // The cause is dropped here, and every failure gives the same message.
        call.reject("Агент не принял состояние плеера");
      }
    });
  }

  private boolean installed() {
    try {
      getContext().getPackageManager().getPackageInfo("com.ixdalix.remote", 0);
      return true;
    } catch (PackageManager.NameNotFoundException exc) {
      return false;
    }
  }
}
