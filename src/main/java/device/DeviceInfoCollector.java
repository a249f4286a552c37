/*
 * Builds the two JSON objects that the device diagnostics return. collectInfo holds facts that
 * stay fixed while the app runs: maker, model, Android release and SDK, the app's version and
 * build, and the screen size and density. collectState holds values that change: display rotation,
 * memory, free and total storage, and uptime. Both take the activity for display values and the
 * context for package, memory and storage lookups.
 */
package device;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/** What the device diagnostics report: what the device and app are, and what changes as it runs. */
public final class DeviceInfoCollector {
  private DeviceInfoCollector() {}

  /**
   * Declared to throw Exception because getPackageInfo can throw a NameNotFoundException. The
   * lookup uses the app's own package name.
   */
  public static JSONObject collectInfo(Context context, Activity activity) throws Exception {
    PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // The metrics come from the activity's resources, so width and height follow the activity's
    // current configuration.
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // From Android P the long version code is used. Older releases only have the deprecated int
    // versionCode.
    return new JSONObject()
      .put("manufacturer", Build.MANUFACTURER)
      .put("model", Build.MODEL)
      .put("androidVersion", Build.VERSION.RELEASE)
      .put("sdk", Build.VERSION.SDK_INT)
      .put("appVersion", app.versionName)
      .put("appBuild", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? app.getLongVersionCode() : app.versionCode)
      .put("screenWidth", metrics.widthPixels)
      .put("screenHeight", metrics.heightPixels)
      .put("density", metrics.density);
  }

  public static JSONObject collectState(Context context, Activity activity) throws JSONException {
    ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
    context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
    // StatFs is opened on the files directory, so the storage figures describe the volume that
    // holds the app's data.
    StatFs storage = new StatFs(context.getFilesDir().getAbsolutePath());
    // getRotation returns a Surface constant from 0 to 3, so multiplying by 90 gives degrees;
    // ROTATION_270 = 3 gives 270. elapsedRealtime is milliseconds since boot, counting deep sleep.
    return new JSONObject()
      .put("rotation", 90 * activity.getWindowManager().getDefaultDisplay().getRotation())
      .put("memoryAvailable", memory.availMem)
      .put("memoryTotal", memory.totalMem)
      .put("lowMemory", memory.lowMemory)
      .put("storageFree", storage.getAvailableBytes())
      .put("storageTotal", storage.getTotalBytes())
      .put("uptime", SystemClock.elapsedRealtime());
  }
}
