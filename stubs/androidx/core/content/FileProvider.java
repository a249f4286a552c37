/*
 * Unlike androidx's FileProvider, which reads its roots from XML metadata, this stub serves only
 * the app's cache folder, under the fixed path name cache.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for androidx's FileProvider (androidx is not served here): gives content URIs for files
 * in the app's cache folder and serves those files for reading.
 */
public class FileProvider extends ContentProvider {
  private static final String CACHE_ROOT = "cache";

  public static Uri getUriForFile(Context context, String authority, File file) {
    String relative = relativeToCache(context, file);
    if (relative == null) {
      throw new IllegalArgumentException("Failed to find configured root that contains " + file);
    }
    return new Uri.Builder().scheme("content").authority(authority)
      .appendPath(CACHE_ROOT).appendEncodedPath(Uri.encode(relative, "/")).build();
  }

  /** The file's path below the cache folder, or null when it lies outside it. */
  private static String relativeToCache(Context context, File file) {
    try {
      String root = context.getCacheDir().getCanonicalPath() + File.separator;
      String path = file.getCanonicalPath();
      return path.startsWith(root) ? path.substring(root.length()) : null;
    } catch (IOException exc) {
      return null;
    }
  }

  /**
   * The mode argument is ignored and every file opens read-only, whereas androidx's FileProvider
   * also honors write modes.
   */
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    String path = uri.getPath();
    String prefix = "/" + CACHE_ROOT + "/";
    File file = path == null || !path.startsWith(prefix)
      ? null : new File(getContext().getCacheDir(), path.substring(prefix.length()));
    if (file == null || relativeToCache(getContext(), file) == null) {
      throw new FileNotFoundException("No file for " + uri);
    }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
