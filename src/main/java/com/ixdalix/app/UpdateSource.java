package com.ixdalix.app;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update catalog: a JSON object with the newest published version, build, size and the APK's
 * url (relative to the catalog address).
 */
final class UpdateSource {
  /** The Java system property that points the player at another catalog, such as a local one. */
  static final String CATALOG_PROPERTY = "panelo.updates.catalog";
  static final String CATALOG_URL = "https://updates.ixdalix.com/panelo-player/android/latest.json";

  private UpdateSource() {}

  static final class UpdateInfo {
    private final String version;
    private final long build;
    private final long size;
    private final URL url;

    private UpdateInfo(String version, long build, long size, URL url) {
      this.version = version;
      this.build = build;
      this.size = size;
      this.url = url;
    }

    String getVersion() { return version; }
    long getBuild() { return build; }
    long getSize() { return size; }
  }

  /** The published update, or null when none is published (404 or no entry). */
  static UpdateInfo fetchLatest() throws IOException, JSONException {
    URL catalog = new URL(System.getProperty(CATALOG_PROPERTY, CATALOG_URL));
    HttpURLConnection connection = open(catalog);
    try {
      if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) return null;
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Каталог обновлений ответил HTTP " + connection.getResponseCode());
      }
      String body;
      try (InputStream input = connection.getInputStream()) {
        body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      }
      JSONObject entry = new JSONObject(body);
      if (!entry.has("version")) return null;
      return new UpdateInfo(
        entry.getString("version"),
        entry.getLong("build"),
        entry.getLong("size"),
        new URL(catalog, entry.getString("url"))
      );
    } finally {
      connection.disconnect();
    }
  }

  /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
  static int compareVersions(String left, String right) {
    String[] leftParts = left.split("\\.");
    String[] rightParts = right.split("\\.");
    for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
      long leftPart = index < leftParts.length ? Long.parseLong(leftParts[index]) : 0L;
      long rightPart = index < rightParts.length ? Long.parseLong(rightParts[index]) : 0L;
      if (leftPart != rightPart) return Long.compare(leftPart, rightPart);
    }
    return 0;
  }

  /**
   * Streams the update's APK into file, reporting the bytes written; stops when cancelled says so,
   * and fails when the length differs from the catalog's size.
   */
  static void download(UpdateInfo update, File file, BooleanSupplier cancelled, LongConsumer progress)
      throws IOException {
    HttpURLConnection connection = open(update.url);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Сервер обновлений ответил HTTP " + connection.getResponseCode());
      }
      long written = 0L;
      try (InputStream input = connection.getInputStream();
           OutputStream output = new FileOutputStream(file)) {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) != -1) {
          if (cancelled.getAsBoolean()) throw new IOException("Загрузка отменена");
          output.write(buffer, 0, count);
          written += count;
          if (written > update.size) break;
          progress.accept(written);
        }
      }
      if (written != update.size) {
        throw new IOException("Размер APK не совпадает с каталогом");
      }
    } finally {
      connection.disconnect();
    }
  }

  private static HttpURLConnection open(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    return connection;
  }
}
