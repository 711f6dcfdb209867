/*
 * Broadcast receiver that posts a ready-built Notification taken from the intent extra named by
 * NOTIFICATION, under the integer id held in the NOTIFICATION_ID extra.
 */
package com.jallazo.android.hourstracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class SVGNotificationPublisher extends BroadcastReceiver {
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);

        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists does not duplicate it, so this can run on every broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing id falls back to 0. Broadcasts without an id therefore reuse the same id and
        // replace each other's notification.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        Log.d(Constants.LOG_TAG, "PENDING: " + id);
        notificationManager.notify(id, notification);
    }
}
