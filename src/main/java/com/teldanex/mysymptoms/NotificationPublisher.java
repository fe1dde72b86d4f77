/*
 * Broadcast receiver that posts the notification carried in the intent, unless the application
 * reports an event of the type named in the eventType extra within the last two hours.
 */
package com.teldanex.mysymptoms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationPublisher extends BroadcastReceiver {
    public static String notificationIdKey = "notification-id";
    public static String notificationKey = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cast requires the application context to be MySymptomsApplication; a recent event
        // means the reminder is dropped silently.
        if (!((MySymptomsApplication) context.getApplicationContext()).hasRecentEvent(intent.getStringExtra("eventType"))) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            Notification notification = (Notification) intent.getParcelableExtra(notificationKey);
            // 2 is DEFAULT_VIBRATE and 1 is DEFAULT_SOUND, both added to the defaults the
            // notification already has.
            notification.defaults = notification.defaults | 2;
            notification.defaults |= 1;
            // 16 is FLAG_AUTO_CANCEL, so tapping the notification dismisses it.
            notification.flags |= 16;
            // The id defaults to 0 when the extra is missing; posting again with the same id
            // replaces the earlier notification.
            notificationManager.notify(intent.getIntExtra(notificationIdKey, 0), notification);
        }
    }
}
