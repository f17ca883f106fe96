/*
 * Checks under Robolectric that the background notification service runs only for a remembered
 * session, and that an order action posted to the stub server comes back as a notification that
 * opens that order. Each test begins with Stub.signIn, which clears the shared session store and
 * then saves the new sign-in with the given remember flag. Because of that reset, no test relies
 * on the session another test left behind.
 */
package ru.veldalio.crm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * getNextStartedService removes the start it returns from Robolectric's queue, so each
     * assertion sees only the start caused by the broadcast just before it.
     */
    @Test public void bootReceiverStartsServiceOnlyWithRememberedSession() throws Exception {
        Stub.signIn("manager", false);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
        Stub.signIn("manager", true);
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            new BootReceiver().onReceive(app, new Intent(action));
            assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void serviceStopsWithoutRememberedSession() throws Exception {
        Stub.signIn("admin", false);
        // startCommand(0, 1) delivers one start with flags 0 and start id 1. Because the admin
        // session was signed in without remember, the service is expected to stop itself.
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test public void adminActionBecomesNotificationThatOpensOrder() throws Exception {
        ApiClient api = Stub.signIn("admin", true);
        // The status text posted here is the value the test later looks for as the notification
        // body.
        api.adminRequest("POST", "/v1/unified/admin/action", new JSONObject().put("order_id", 1).put("status", "Отправлен"));
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification[] found = new Notification[1];
        // The notification appears outside the test's own call chain, so waitFor keeps idling the
        // main looper until it shows up. found is a one-element array because the lambda can only
        // write through an effectively final holder.
        Stub.waitFor(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) if ("Отправлен".equals(n.extras.getString(Notification.EXTRA_TEXT))) found[0] = n;
            return found[0] != null;
        });
        assertEquals("Заказ №1", found[0].extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one wrapped by the notification's PendingIntent, so it shows
        // what a tap opens.
        Intent tap = shadowOf(found[0].contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Uri.parse("https://gateway.example/app/orders/1"), tap.getData());
        // The default of 0 means nothing was stored, so a positive last_id shows the service
        // recorded the event it handled.
        assertTrue(app.getSharedPreferences("notifications", 0).getLong("last_id", 0) > 0);
        controller.destroy();
    }
}
