/*
 * Keeps the display angle in step with the remote agent. The observer fires on the main looper
 * when the rotation URI changes, and requestSync then queues a provider call on one worker thread.
 * A configured, valid angle is posted back to the UI thread for DisplayRotationPlugin. close stops
 * notifications and the worker, and the volatile flag turns late requests and queued angles into
 * no-ops.
 */
package com.ixdalix.app;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import device.AngleValidator;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Watches the agent's rotation URI and applies the angle it reports.
 */
final class RotationObserver implements AutoCloseable {
  private static final Uri ROTATION_URI =
    Uri.parse("content://com.ixdalix.remote.player-updates/rotation");

  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final MainActivity activity;
  private volatile boolean closed;
  /**
   * False when registration failed, so close does not unregister an observer that was never added.
   */
  private boolean registered;
  private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
    @Override public void onChange(boolean selfChange) {
      requestSync();
    }
  };

  RotationObserver(MainActivity activity) {
    this.activity = activity;
    try {
      activity.getContentResolver().registerContentObserver(ROTATION_URI, false, observer);
      registered = true;
    } catch (Exception ignored) {
    }
  }

  @Override public void close() {
    closed = true;
    if (registered) activity.getContentResolver().unregisterContentObserver(observer);
    worker.shutdownNow();
  }

  void requestSync() {
    if (closed) return;
    // After shutdownNow the executor rejects new work, and the flag check can race with close, so
    // the rejection is swallowed.
    try { worker.execute(this::fetchRotation); }
    catch (RejectedExecutionException ignored) {}
  }

  private void fetchRotation() {
    try {
      Bundle request = new Bundle();
      // The stored angle goes with the request, or 0 if none was saved.
      request.putInt(
        "legacyAngle",
        activity.getSharedPreferences("d24_rotation", Context.MODE_PRIVATE).getInt("angle", 0)
      );
      Bundle response = activity.getContentResolver().call(ROTATION_URI, "displayRotation", null, request);
      if (response == null || response.getInt("protocol", 0) != 1 || !response.getBoolean("configured", false)) {
        return;
      }
      final int angle = response.getInt("angle", -1);
      if (AngleValidator.isValid(angle)) activity.runOnUiThread(() -> applyAngle(angle));
    } catch (Exception ignored) {}
  }

  private void applyAngle(int angle) {
    if (closed || activity.isDestroyed()) return;
    DisplayRotationPlugin.applyAgentAngle(activity, angle);
  }
}
