/*
 * Forwards every broadcast it receives, with its context and intent, unchanged to
 * AppUpdater.installResult.
 */
package com.oblavo.liveui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        AppUpdater.installResult(context, intent);
    }
}
