/*
 * Content provider that lets only the remote agent's app, matched by calling UID, close the
 * player. A "close" call runs closePlayer on the main thread as a FutureTask while the binder
 * thread waits up to four seconds for it. closePlayer finishes the activity registered through
 * setActivity and each app task, then returns a protocol-1 bundle. Every other command or provider
 * method throws, except getType, which returns null.
 */
package com.ixdalix.app;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class PlayerControlProvider extends ContentProvider {
  /**
   * Held weakly so a finished activity can be collected; clearActivity clears only when the same
   * activity is still registered, so an older activity's teardown cannot drop a newer one.
   */
  private static WeakReference<MainActivity> activityRef = new WeakReference<>(null);

  static void setActivity(MainActivity activity) {
    activityRef = new WeakReference<>(activity);
  }

  static void clearActivity(MainActivity activity) {
    if (activityRef.get() == activity) activityRef.clear();
  }

  @Override public boolean onCreate() { return true; }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    verifyCallerIsAgent();
    if (!"close".equals(method)) throw new IllegalArgumentException("Неизвестная команда плеера");
    // Closing runs on the main thread; the caller waits for it with a timeout.
    FutureTask<Bundle> task = new FutureTask<>(this::closePlayer);
    // Running inline when already on the main thread avoids blocking the main looper on its own
    // queued task, which could then only time out.
    if (Looper.myLooper() == Looper.getMainLooper()) task.run();
    else new Handler(Looper.getMainLooper()).post(task);
    try {
      return task.get(4, TimeUnit.SECONDS);
    } catch (InterruptedException exc) {
      // cancel(false) stops a posted task that has not started yet; one already running is left to
      // finish.
      task.cancel(false);
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Закрытие плеера прервано", exc);
    } catch (TimeoutException exc) {
      task.cancel(false);
      throw new IllegalStateException(
        "Плеер не отвечает на команду закрытия. Может потребоваться принудительная остановка.",
        exc
      );
    } catch (ExecutionException exc) {
      // The cause is unwrapped so the caller sees what closePlayer itself threw.
      throw new IllegalStateException("Плеер не смог закрыть своё окно", exc.getCause());
    }
  }

  private void verifyCallerIsAgent() {
    try {
      final int remoteUid = getContext().getPackageManager()
        .getApplicationInfo("com.ixdalix.remote", 0).uid;
      // The agent's UID is looked up on each call rather than cached.
      if (Binder.getCallingUid() != remoteUid) {
        throw new SecurityException("Команда доступна только агенту Panelo");
      }
    } catch (PackageManager.NameNotFoundException exc) {
      throw new SecurityException("Агент Panelo не установлен");
    }
  }

  private Bundle closePlayer() {
    final MainActivity activity = activityRef.get();
    if (activity != null && !activity.isDestroyed()) activity.finishAndRemoveTask();
    final ActivityManager manager = getContext().getSystemService(ActivityManager.class);
    if (manager != null) {
      for (ActivityManager.AppTask task : manager.getAppTasks()) task.finishAndRemoveTask();
    }
    final Bundle result = new Bundle();
    result.putInt("protocol", 1);
    result.putBoolean("closed", true);
    return result;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { throw new UnsupportedOperationException(); }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
