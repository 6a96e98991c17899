/*
 * Fetches the upcoming reminder schedule with the saved auth token and turns each future entry
 * into a wake-up alarm aimed at MeloAlarmReceiver. onStartJob runs the work on a new background
 * thread: it flushes PendingQueue first, then pulls only if a token is saved. The static
 * pullAndSchedule lets other code run the same fetch with any context. pullScheduleDirect does the
 * HTTP request, the JSON checks and the alarm setup, and parseIsoToMs turns each fireAt string
 * into epoch milliseconds.
 */
package com.pelralin.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduler job: pulls the next 24 hours of reminders from the backend API
 * and registers AlarmManager alarms on-device.
 */
public class MeloReminderJobService extends JobService {

    private static final String API_SCHEDULE = System.getProperty("melo.api.schedule", "https://reminders-api.example/api/notifications/reminders/schedule?hours=24");

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The work leaves the thread that delivers onStartJob and runs on its own executor, and
        // jobFinished reports when it is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The queue is flushed before the token check, so it runs even when no user is
                    // signed in.
                    PendingQueue.flush(MeloReminderJobService.this);

                    SharedPreferences prefs =
                        getSharedPreferences("melo_prefs", Context.MODE_PRIVATE);
                    String token = prefs.getString("auth_token", null);
                    if (token == null || token.isEmpty()) {
                        return;
                    }

                    pullAndSchedule(token);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    jobFinished(params, false);
                }
            }
        });
        executor.shutdown();
        return true; // async
    }

    public static void pullAndSchedule(Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("melo_prefs", Context.MODE_PRIVATE);
        String token = prefs.getString("auth_token", null);
        if (token == null || token.isEmpty()) return;
        // Runs synchronously on the caller's thread, using the given context for preferences,
        // alarms and intents.
        new MeloReminderJobService().pullScheduleDirect(context, token);
    }

    private void pullAndSchedule(String token) {
        pullScheduleDirect(this, token);
    }

    private void pullScheduleDirect(Context ctx, String token) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_SCHEDULE);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // Any status other than 200 ends the pull with no alarms changed.
            if (conn.getResponseCode() != 200) return;

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream())
            );
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            JSONObject json = new JSONObject(sb.toString());
            // The body must be a JSON object whose success flag is true and which holds a schedule
            // array; otherwise nothing is scheduled.
            if (!json.optBoolean("success", false)) return;

            JSONArray schedule = json.optJSONArray("schedule");
            if (schedule == null) return;

            AlarmManager am =
                (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;

            long nowMs = System.currentTimeMillis();

            for (int i = 0; i < schedule.length(); i++) {
                // getJSONObject throws on a malformed entry, which ends the loop, so entries after
                // it are not scheduled.
                JSONObject entry = schedule.getJSONObject(i);
                String notifId = entry.optString("id");
                String fireAt  = entry.optString("fireAt");
                String title   = entry.optString("title", "ملو تیچ 🎯");
                String body    = entry.optString("body",  "یک تلنگر کوتاه آموزشی برای امروزت!");
                String urlPath = entry.optString("url",  "/program");

                long fireMs = parseIsoToMs(fireAt);
                // An unparseable or empty fireAt becomes 0 and is skipped here along with times
                // that have already passed.
                if (fireMs <= nowMs) continue; // already past

                Intent alarmIntent = new Intent(ctx, MeloAlarmReceiver.class);
                alarmIntent.setAction(MeloAlarmReceiver.ACTION_SHOW_REMINDER);
                alarmIntent.putExtra("id",    notifId);
                alarmIntent.putExtra("title", title);
                alarmIntent.putExtra("body",  body);
                alarmIntent.putExtra("url",   urlPath);

                // Using the id's hash as the request code makes a re-pulled reminder replace its
                // earlier alarm instead of adding a second one. An entry without an id gets an
                // empty string and request code 0, and the receiver later drops it.
                PendingIntent pi = PendingIntent.getBroadcast(
                    ctx, notifId.hashCode(), alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                // From M on, setAndAllowWhileIdle lets the alarm fire during Doze.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireMs, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, fireMs, pi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static long parseIsoToMs(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        try {
            // UTC ISO-8601 timestamp; fractional seconds or a trailing Z are stripped
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Because the cut happens at the first dot, a value with a fraction loses its Z along
            // with the fraction. The rest is read in UTC to whole seconds, and anything the
            // pattern rejects yields 0, which the caller skips as past.
            String clean = iso.contains(".") ? iso.substring(0, iso.indexOf('.')) : iso.replace("Z", "");
            return sdf.parse(clean).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
