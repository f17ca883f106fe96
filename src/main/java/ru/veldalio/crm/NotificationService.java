/*
 * A foreground service that, while a remembered session exists, polls the server for new
 * notifications about once a minute on its own thread and posts each as an Android notification
 * whose tap opens MainActivity with the item's url. The last id seen is kept across restarts.
 */
package ru.veldalio.crm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationService extends Service {
    private static final String CHANNEL = "notifications";
    private Thread poller;

    static void start(Context context) { context.startForegroundService(new Intent(context, NotificationService.class)); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, AppLanguage.t("Уведомления"), NotificationManager.IMPORTANCE_DEFAULT));
        // startForeground comes first, as a service started with startForegroundService must call it.
        startForeground(1, new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(AppLanguage.t("Проверка уведомлений")).build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        if (!new SessionStore(this).hasPersistentSession()) { stopSelf(); return START_NOT_STICKY; }
        if (poller == null) { poller = new Thread(this::poll); poller.start(); }
        return START_STICKY;
    }

    private void poll() {
        ApiClient api = new ApiClient(new SessionStore(this));
        SharedPreferences state = getSharedPreferences("notifications", MODE_PRIVATE);
        NotificationManager manager = getSystemService(NotificationManager.class);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                JSONArray items = api.request("GET", "/v1/unified/notifications?after=" + state.getLong("last_id", 0), null).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    int id = item.getInt("id");
                    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("url")), this, MainActivity.class);
                    // Item ids start at 1, which the foreground notification holds.
                    manager.notify(id + 1, new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(item.optString("title")).setContentText(item.optString("text")).setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
                    state.edit().putLong("last_id", Math.max(id, state.getLong("last_id", 0))).apply();
                }
            } catch (Exception ignored) {
                // The next round tries again.
            }
            try { Thread.sleep(60_000); } catch (InterruptedException e) { break; }
        }
        api.close();
    }

    @Override public void onDestroy() {
        if (poller != null) poller.interrupt();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
