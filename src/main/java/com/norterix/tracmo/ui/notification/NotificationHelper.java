/*
 * Builds and posts app notifications in several shapes on top of NotificationCompat.
 * buildNotification makes the shared base (icon, expandable text, optional title) and, when given
 * a tag, turns it into either an ongoing service notification or a dismissable one with "later"
 * and "retry" actions. The show methods add a channel, sound and tap intent as needed and post
 * under a caller-chosen id or a running counter. sendNotification builds its own notification,
 * posts it under a fixed id and briefly wakes the screen.
 */
package com.norterix.tracmo.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.bluetooth.UpgradeService;

/**
 * Helper class to quickly send notifications with desired flags.
 */
public class NotificationHelper {

    /**
     * These private final fields are initialised with literals, so they are compile-time
     * constants; that is what lets priorityToChannelLevel use them as switch case labels.
     */
    private final String minPriority = "MIN";
    private final String emptyValue = "";
    private final String maxPriority = "MAX";
    private final String highPriority = "HIGH";
    private final String defaultPriority = "DEFAULT";
    /**
     * Default notification sound, used by the retry-style tagged notifications and by
     * showPendingNotification.
     */
    private Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    private PendingIntent buildMainIntent(Context context) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front, closing
        // activities above it, instead of starting a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Creates a base notification to be built upon.
     *
     * @param context   - Context
     * @param title     - Notification title
     * @param content   - Notification content
     * @param extraData - Identifier for optional action to take upon notification click.
     * @return Notification builder object.
     */
    public NotificationCompat.Builder buildNotification(Context context, String title, String content, String extraData) {
        // No channel is set here; the extraData branch below or the calling show method adds one
        // on Android O and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentText(content);

        //this allows for content to be shown in full if it is long
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(content);
        builder.setStyle(style);

        if (title != null) {
            builder.setContentTitle(title);
        }

        // A null extraData leaves a plain base notification; "TracService" makes an ongoing,
        // non-dismissable notification stamped with the current time; any other value makes a
        // sounding, auto-cancelling notification whose retry action carries that value.
        if (extraData != null) {
            if (extraData.equals("TracService")) {
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(false);
                builder.setOngoing(true);
                builder.setPriority(priorityToChannelLevel(emptyValue));
                builder.setContentIntent(buildMainIntent(context));
            }else {
                // The "later" action only broadcasts this action string with an extra; whichever
                // receiver is registered for it decides what happens.
                Intent upgradeService = new Intent("com.norterix.tracmo.clear.notification");
                upgradeService.putExtra("extra", 10002);
                PendingIntent laterPendingIntent = PendingIntent.getBroadcast(context, 0 , upgradeService, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // "Retry" starts UpgradeService with the same action and the caller's extraData as
                // extra_id, so the service can tell which item to retry.
                Intent retryIntent = new Intent("com.norterix.tracmo.clear.notification", null, context, UpgradeService.class);
                upgradeService.putExtra("extra", 10002);
                retryIntent.putExtra("extra_id", extraData);
                // The request code is fixed at 0, so all retry notifications share one
                // PendingIntent; FLAG_UPDATE_CURRENT keeps it and replaces its extras with the
                // newest extra_id.
                PendingIntent pendingIntent = PendingIntent.getService(context, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                builder.setSound(ringtoneUri);
                builder.setAutoCancel(true);
                builder.addAction(0, context.getString(R.string.later), laterPendingIntent);
                builder.addAction(0, context.getString(R.string.retry), pendingIntent);
                builder.setPriority(priorityToChannelLevel(emptyValue));
                builder.setContentIntent(buildMainIntent(context));
            }

            // Both tagged shapes post on channel_service; with a null extraData no channel is set
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("channel_service");
            }
        }

        return builder;
    }


    /**
     * Builds its notification directly rather than through buildNotification. The same
     * PendingIntent fires on tap and on swipe-away, and the fixed id 1002 means each call replaces
     * the previous notification before waking the screen.
     */
    public void sendNotification(Context context, String title, String content, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "channel1");
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setDeleteIntent(pendingIntent);
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1002, notification);
        acquireWakeLock(context);
    }

    /**
     * notifyId is both the notification id and the PendingIntent request code, so alerts with
     * different ids keep separate tap intents, while reusing an id replaces the notification and,
     * through FLAG_CANCEL_CURRENT, its old intent.
     */
    public void showAlertNotification(Context context, String title, String content, int notifyId, boolean sound, Intent notificationIntent) {
        NotificationCompat.Builder builder = buildNotification(context, title, content, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel1");
        }
        if(sound){
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (notificationIntent != null) {
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, builder.build());
    }


    /**
     * Same as showAlertNotification but never sets a sound.
     */
    public void showIntentNotification(Context context, String title, String content, int notifyId, Intent notificationIntent) {
        NotificationCompat.Builder builder = buildNotification(context, title, content, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel1");
        }
        if (notificationIntent != null) {
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notifyId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, builder.build());
    }

    /**
     * The channel, sound and tap intent come only from buildNotification's handling of extraData.
     */
    public void showTaggedNotification(Context context, String title, String content, int notifyId, String extraData) {
        NotificationCompat.Builder builder = buildNotification(context, title, content, extraData);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, builder.build());
    }

    public void showPendingNotification(Context context, String title, String content, PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = buildNotification(context, title, content, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel1");
        }
        builder.setSound(ringtoneUri);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shared counter is incremented on every call, so each of these notifications gets a
        // new id and they stack instead of replacing one another.
        notificationManager.notify(TracMoApp.sessionCount++, builder.build());
    }

    /**
     * SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken;
     * the timeout given to acquire releases it after 1000 ms, so there is no release call.
     */
    private void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
        wl.acquire(1000);
    }

    /**
     * Maps a priority name to a pre-O priority or an O-and-later importance constant; the default
     * label shares the first branch in each switch. For example "HIGH" gives PRIORITY_HIGH before
     * O and IMPORTANCE_HIGH after; an empty or unknown name gives PRIORITY_DEFAULT before O and
     * IMPORTANCE_NONE after. The callers shown here pass only the empty value, and a null name
     * would throw NullPointerException at the switch.
     */
    private int priorityToChannelLevel(String string) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            switch (string) {
                default:
                case defaultPriority:
                    return Notification.PRIORITY_DEFAULT;
                case emptyValue:
                    return Notification.PRIORITY_DEFAULT;
                case "LOW":
                    return Notification.PRIORITY_LOW;
                case highPriority:
                    return Notification.PRIORITY_HIGH;
                case maxPriority:
                    return Notification.PRIORITY_MAX;
                case minPriority:
                    return Notification.PRIORITY_MIN;
            }
        } else {
            switch (string) {
                default:
                case emptyValue:
                    return NotificationManager.IMPORTANCE_NONE;
                case defaultPriority:
                    return NotificationManager.IMPORTANCE_DEFAULT;
                case "LOW":
                    return NotificationManager.IMPORTANCE_LOW;
                case highPriority:
                    return NotificationManager.IMPORTANCE_HIGH;
                case maxPriority:
                    return NotificationManager.IMPORTANCE_MAX;
                case minPriority:
                    return NotificationManager.IMPORTANCE_MIN;
            }
        }
    }
}
