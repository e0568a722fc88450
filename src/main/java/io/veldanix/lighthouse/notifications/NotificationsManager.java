/*
 * Posts an ongoing notification for an event and later cancels it, using the event id cast to int
 * as both the notification id and the PendingIntent request code. Tapping the notification starts
 * LighthouseService with NOTIFICATION_ACTION and the event and beacon ids as extras, and the
 * service reads them back through the same constants. handleEvent stamps the trigger time before
 * showing the notification, and dismissEventNotification removes it by the same id.
 */
package io.veldanix.lighthouse.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import io.veldanix.lighthouse.R;
import io.veldanix.lighthouse.model.Beacon;
import io.veldanix.lighthouse.model.Event;
import io.veldanix.lighthouse.service.LighthouseService;
import io.veldanix.lighthouse.utils.AppUtils;

import java.util.Date;

public class NotificationsManager {

    /**
     * LighthouseService reads the extras and matches the action through these same constants, so a
     * change here changes both the sending and the receiving side.
     */
    public final static String EVENT_ID_KEY = "eventId";
    public final static String BEACON_ID_KEY = "beaconId";

    public final static String NOTIFICATION_ACTION = "LighthouseNotification";

    private Context mContext;

    public NotificationsManager(Context context) {
        this.mContext = context;
    }

    public void handleEvent(Event event, Beacon beacon) {
        // The trigger time is set only once, so an event that already has a time keeps it.
        if (event.getTriggeredAt() == null) {
            event.setTriggeredAt(new Date());
        }

        showNotification(event, beacon);
    }

    private void showNotification(Event event, Beacon beacon) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(mContext, LighthouseService.class);
        intent.setAction(NOTIFICATION_ACTION);
        intent.putExtra(EVENT_ID_KEY, event.getId());
        intent.putExtra(BEACON_ID_KEY, beacon.getId());

        // Using the event id as the request code keeps the pending intents of different events
        // apart, and FLAG_ONE_SHOT lets each one be sent only once.
        PendingIntent pendingIntent = PendingIntent.getService(
                mContext,
                (int) event.getId(),
                intent,
                PendingIntent.FLAG_ONE_SHOT
        );

        int iconResId = getIconResId();
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), iconResId);

        // An ongoing notification cannot be swiped away, so it stays until
        // dismissEventNotification cancels it.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext)
                        .setOngoing(true)
                        .setSmallIcon(iconResId)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(AppUtils.getName(mContext))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(event.getNotificationMessage()))
                        .setContentText(event.getNotificationMessage());
        builder.setContentIntent(pendingIntent);

        // dismissEventNotification must cancel with the same int cast of the event id for the
        // cancel to match this notification.
        notificationManager.notify((int) event.getId(), builder.build());
    }

    public void dismissEventNotification(Event event) {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel((int) event.getId());
    }

    /**
     * Looks up "ic_launcher" in the host app's package, first as a mipmap and then as a drawable.
     * getIdentifier returns 0 when nothing is found, so the library's own drawable is the last
     * fallback.
     */
    private int getIconResId() {
        // try first using common ic_launchers to see if the app has set one
        int largeIconResIdentifier = mContext.getResources().getIdentifier("ic_launcher", "mipmap", mContext.getPackageName());
        if (largeIconResIdentifier <= 0) {
            largeIconResIdentifier = mContext.getResources().getIdentifier("ic_launcher", "drawable", mContext.getPackageName());
        }
        if (largeIconResIdentifier <= 0) {
            largeIconResIdentifier = R.drawable.veldanix;
        }
        return largeIconResIdentifier;
    }
}
