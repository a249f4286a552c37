package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Capacitor's Bridge: creates the registered plugins, calls a @PluginMethod by plugin
 * and method name as the web page would, and routes activity results to @ActivityCallback methods.
 */
public class Bridge {
  private final Activity activity;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<Integer, Object[]> pendingResults = new HashMap<>();
  private int nextRequestCode = 1;

  Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    for (Class<? extends Plugin> type : pluginClasses) {
      try {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException exc) {
        throw new IllegalStateException("Cannot create plugin " + type.getName(), exc);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  /** Calls pluginName.methodName(data); the returned call settles when the plugin settles it. */
  public PluginCall callPluginMethod(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    Plugin plugin = plugins.get(pluginName);
    Method method = null;
    for (Method candidate : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
      if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
        method = candidate;
      }
    }
    if (method == null) {
      call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
      return call;
    }
    try {
      // Capacitor runs plugin methods on its own background thread, but this stub invokes them
      // directly on the calling thread, so the call may already be settled when it returns.
      method.invoke(plugin, call);
    } catch (InvocationTargetException exc) {
      call.reject(String.valueOf(exc.getCause().getMessage()));
    } catch (IllegalAccessException exc) {
      throw new IllegalStateException(exc);
    }
    return call;
  }

  /**
   * Results are matched by request codes through the activity's legacy startActivityForResult,
   * whereas Capacitor delivers them through activity result launchers.
   */
  void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
    int requestCode = nextRequestCode++;
    activity.startActivityForResult(intent, requestCode);
    pendingResults.put(requestCode, new Object[] {plugin, call, callbackName});
  }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    Object[] pending = pendingResults.remove(requestCode);
    if (pending == null) return;
    try {
      Method callback = pending[0].getClass()
        .getDeclaredMethod((String) pending[2], PluginCall.class, ActivityResult.class);
      if (!callback.isAnnotationPresent(ActivityCallback.class)) return;
      callback.setAccessible(true);
      callback.invoke(pending[0], pending[1], new ActivityResult(resultCode, data));
    } catch (ReflectiveOperationException exc) {
      throw new IllegalStateException("Cannot deliver the activity result", exc);
    }
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
