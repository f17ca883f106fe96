/*
 * Restarts the notification service after a device boot or an app update, but only when a
 * persistent session is stored.
 */
package ru.veldalio.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent counts as an empty action and matches neither action.
        String action = intent == null ? "" : intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
            || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
        ) if (new SessionStore(context).hasPersistentSession()) NotificationService.start(context);
    }
}
