/*
 * Builds and posts the app's notifications and creates their channel. buildNotification makes an
 * ongoing notification and adds a large picture when a bitmap is given. sendNotification builds a
 * notification the same way and posts it under notifyId. On Android 8 and later, the builder
 * targets the "PhotoAlarm" channel, so createChannel must run first. createChannel uses classes
 * that exist only from that release, so callers on older versions must not call it.
 */
package com.pelvavia.photoalarm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;

import lib.util.common.tools.DebugLog;

import com.pelvavia.photoalarm.R;

public class NotificationHelper {
    /**
     * tickerMsg serves as the ticker and the title, and also as the expanded title when there is a
     * picture. notifyText is the body and the picture's summary.
     */
    public static Notification buildNotification(Context context, String tickerMsg,
                                                 String notifyText, long when, Bitmap bitmap, int notifyId,
                                                 PendingIntent pendingIntent) {
        DebugLog.log(">> sendNotification " + tickerMsg);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "PhotoAlarm");
        } else {
            builder = new Notification.Builder(context);
        }

        // setOngoing stops the user from swiping the notification away, and setAutoCancel removes
        // it when its content intent is tapped.
        builder.setTicker(tickerMsg)
                .setWhen(when)
                .setContentTitle(tickerMsg)
                .setContentText(notifyText)
                .setSmallIcon(R.drawable.noti_icon)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setLights(1, 200, 200)
                .setOngoing(true)
                .setAutoCancel(true);

        // With a bitmap, the expanded view shows the picture in place of plain text.
        if (null != bitmap) {
            Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle()
                    .bigPicture(bitmap)
                    .setBigContentTitle(tickerMsg)
                    .setSummaryText(notifyText);
            builder.setStyle(bigPictureStyle);
        }

        builder.setContentIntent(pendingIntent);

        Notification notification = builder.build();

        return notification;
    }


    public static void sendNotification(Context context, String tickerMsg,
                                        String notifyText, long when, Bitmap bitmap, int notifyId,
                                        PendingIntent pendingIntent) {
        DebugLog.log(">> sendNotification " + tickerMsg);

        Notification notification = buildNotification(context, tickerMsg, notifyText, when, bitmap, notifyId, pendingIntent);

        // Posting with a notifyId already on screen replaces that notification.
        getNotificationManager(context).notify(notifyId, notification);
    }

    public static void createChannel(Context context) {
        // The group and the channel share the id "PhotoAlarm", which must match the channel id
        // given to the builder.
        NotificationChannelGroup channelGroup = new NotificationChannelGroup("PhotoAlarm", "PhotoAlarm");
        getNotificationManager(context).createNotificationChannelGroup(channelGroup);
        NotificationChannel channel = new NotificationChannel("PhotoAlarm",
                "Photo Alarm",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setGroup("PhotoAlarm");
        channel.setLightColor(Color.GREEN);
        // VISIBILITY_PRIVATE shows the notification on a secure lock screen with its contents
        // hidden.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getNotificationManager(context).createNotificationChannel(channel);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

}
