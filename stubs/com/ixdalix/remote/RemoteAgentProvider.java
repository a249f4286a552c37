package com.ixdalix.remote;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Panelo Remote agent app (package com.ixdalix.remote), which can't be had here:
 * its player-updates provider, answering the player's calls from the state it holds (the protocol
 * it speaks, the display angle it was given, the last health report it got).
 */
public class RemoteAgentProvider extends ContentProvider {
  public static final String AUTHORITY = "com.ixdalix.remote.player-updates";
  public static final Uri ROTATION_URI = Uri.parse("content://" + AUTHORITY + "/rotation");
  /** The agent's updates screen, started by the PendingIntent that openUpdates gives. */
  public static final String ACTION_UPDATES = "com.ixdalix.remote.action.UPDATES";

  /** An agent older than protocol 1 offers no updates screen. */
  public static volatile int protocol = 1;
  private static volatile Integer angle;
  private static volatile Bundle lastHealth;

  /** Sets the display angle, as the agent's own screen would, and tells its observers. */
  public static void setAngle(Context context, int value) {
    angle = value;
    context.getContentResolver().notifyChange(ROTATION_URI, null);
  }

  public static Bundle getLastHealth() {
    return lastHealth;
  }

  /** Back to a new agent: protocol 1, no angle set, no health report. */
  public static void reset() {
    protocol = 1;
    angle = null;
    lastHealth = null;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle reply = new Bundle();
    switch (method) {
      case "status":
        try {
          reply.putString("status", new JSONObject()
            .put("protocol", protocol)
            .put("agentInstalled", true)
            .put("rotationConfigured", angle != null)
            .put("playerReported", lastHealth != null)
            .toString());
        } catch (JSONException exc) {
          throw new IllegalStateException(exc);
        }
        return reply;
      case "openUpdates":
        if (protocol >= 1) {
          Intent updates = new Intent(ACTION_UPDATES).setPackage("com.ixdalix.remote");
          reply.putParcelable("intent",
            PendingIntent.getActivity(getContext(), 0, updates, PendingIntent.FLAG_IMMUTABLE));
        }
        return reply;
      case "health":
        lastHealth = extras;
        reply.putInt("protocol", protocol);
        return reply;
      case "displayRotation":
        Integer current = angle;
        reply.putInt("protocol", protocol);
        reply.putBoolean("configured", current != null);
        if (current != null) reply.putInt("angle", current);
        return reply;
      default:
        throw new IllegalArgumentException("Unknown agent call: " + method);
    }
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
