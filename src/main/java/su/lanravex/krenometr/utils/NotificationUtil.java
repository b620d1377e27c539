/*
 * Builds an ongoing notification whose text is the service_title string; tapping it opens
 * MainActivity. The builder depends on the API level: the platform builder from API 11 and the
 * support-library builder below it. Title and text are swapped between the two. Both mark it
 * ongoing and not auto-cancelling, so it stays until code removes it.
 */
package su.lanravex.krenometr.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import su.lanravex.krenometr.MainActivity;
import su.lanravex.krenometr.R;

public class NotificationUtil {

    @SuppressWarnings("deprecation")
    public static Notification getNotification(Context context) {

        @SuppressWarnings({ "UnnecessaryLocalVariable"})
        Notification notification;
        // Request code 0 with CANCEL_CURRENT drops any earlier matching pending intent, so each
        // call hands the tap a fresh one.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        Resources res = context.getResources();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            // The large icon is decoded from the launcher mipmap on every call.
            builder.setContentIntent(pIntent).setSmallIcon(R.drawable.ic_bg_proc)
                    .setLargeIcon(BitmapFactory.decodeResource(res, R.mipmap.ic_launcher))
                    .setTicker(context.getString(R.string.service_title))
                    .setWhen(0).setAutoCancel(false).setContentTitle("")
                    .setContentText(context.getString(R.string.service_title)).setOngoing(true);
            //noinspection IfCanBeSwitch
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Jellybean
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Honeycomb
                notification = builder.getNotification();
            } else {
                // pre Honeycomb
                notification = null;
            }

        } else {
            // Below API 11 the small icon is the launcher icon and the ticker is empty.
            notification = new NotificationCompat.Builder(context)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentTitle(context.getString(R.string.service_title))
                    .setContentText("")
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setWhen(0)
                    .setTicker("")
                    .build();
        }

        return notification;
    }
}
