package com.ixdalix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes the package installer's answers and the package-replaced broadcast for PlayerUpdater. */
public class PlayerInstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      PlayerUpdater.resumePendingInstall(context);
    } else {
      PlayerUpdater.getInstance(context).onInstallResult(intent);
    }
  }
}
