/*
 * Posts one nudge notification per string id. Tapping it opens MainActivity, and it also has two
 * buttons and a delete intent. Each of those three sends a distinct action to
 * NotificationActionReceiver, carrying both the string id and the integer notification id. The
 * integer id is the string's hashCode, so posting the same string id again replaces the earlier
 * notification, and the receiver can use the carried integer to cancel it. On Android O and later,
 * the notification is tied to a high-importance channel that is created on every call.
 */
package com.pelralin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

/**
 * Builds and shows a micro-lesson nudge notification with "learned" and
 * "later" actions.
 */
public class MeloNotificationHelper {

    public static final String CHANNEL_ID   = "melo_micro_learning";
    public static final String CHANNEL_NAME = "یادگیری خرد روزانه";

    public static void showMicroNudge(Context context, String notifId, String title, String body) {
        if (context == null || notifId == null) return;

        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Re-creating a channel with an existing id does not add a second one, so this step runs
        // before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("اعلان‌های کلمات کلیدی و نکات آموزشی کوتاه ملو تیچ");
            ch.enableLights(true);
            ch.setLightColor(Color.BLUE);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }

        // The same notifId always yields the same int, so its notification and action intents
        // overwrite earlier ones instead of piling up.
        int notifInt = notifId.hashCode();

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every nudge, and FLAG_UPDATE_CURRENT makes all of them reuse
        // one pending intent for opening the app.
        PendingIntent contentPi = PendingIntent.getActivity(
            context, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent learnedIntent = new Intent(context, NotificationActionReceiver.class);
        learnedIntent.setAction(NotificationActionReceiver.ACTION_LEARNED);
        learnedIntent.putExtra("notifId", notifId);
        learnedIntent.putExtra("notificationId", notifInt);
        // Offsets 1, 2 and 3 give the three broadcast pending intents of one notification
        // different request codes; the int addition wraps on overflow instead of failing.
        PendingIntent learnedPi = PendingIntent.getBroadcast(
            context, notifInt + 1, learnedIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent laterIntent = new Intent(context, NotificationActionReceiver.class);
        laterIntent.setAction(NotificationActionReceiver.ACTION_LATER);
        laterIntent.putExtra("notifId", notifId);
        laterIntent.putExtra("notificationId", notifInt);
        PendingIntent laterPi = PendingIntent.getBroadcast(
            context, notifInt + 2, laterIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent dismissIntent = new Intent(context, NotificationActionReceiver.class);
        dismissIntent.setAction(NotificationActionReceiver.ACTION_DISMISSED);
        dismissIntent.putExtra("notifId", notifId);
        dismissIntent.putExtra("notificationId", notifInt);
        PendingIntent dismissPi = PendingIntent.getBroadcast(
            context, notifInt + 3, dismissIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }

        builder.setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_stat_melo_owl)
            .setContentIntent(contentPi)
            .setDeleteIntent(dismissPi)
            .setAutoCancel(true);

        // Below O, the priority decides heads-up display; from O on, the channel's importance
        // takes over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Action aLearned = new Notification.Action.Builder(
                R.drawable.ic_stat_melo_owl, "✅ یاد گرفتم", learnedPi
            ).build();
            Notification.Action aLater = new Notification.Action.Builder(
                R.drawable.ic_stat_melo_owl, "⏳ بعداً می‌خونم", laterPi
            ).build();
            builder.addAction(aLearned);
            builder.addAction(aLater);
        }

        // Posting under notifInt ties the notification to the same id that the action intents
        // carry.
        nm.notify(notifInt, builder.build());
    }
}
