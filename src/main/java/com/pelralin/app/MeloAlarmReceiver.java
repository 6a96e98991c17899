/*
 * Turns a reminder alarm broadcast into a nudge notification through MeloNotificationHelper, using
 * the id, title and body extras that MeloReminderJobService puts on the alarm intent.
 */
package com.pelralin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reminder alarm broadcast and posts a micro-nudge notification.
 */
public class MeloAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_SHOW_REMINDER = "com.pelralin.app.SHOW_REMINDER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;

        String id    = intent.getStringExtra("id");
        String title = intent.getStringExtra("title");
        String body  = intent.getStringExtra("body");

        // Without an id there is nothing to key the notification on, so the broadcast is dropped;
        // a schedule entry with no id arrives here as an empty string.
        if (id == null || id.isEmpty()) return;

        MeloNotificationHelper.showMicroNudge(
            context,
            id,
            (title != null && !title.isEmpty()) ? title : "ملو تیچ 🎯",
            (body  != null && !body.isEmpty())  ? body  : "یک تلنگر کوتاه آموزشی برای امروزت!"
        );
    }
}
