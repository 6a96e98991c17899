/*
 * Handles the three notification button broadcasts. It dismisses the notification, shows a short
 * toast for learned and later, and reports the choice to the lessons API on a background thread.
 * When the POST throws or returns a non-2xx status, the response goes to PendingQueue so a later
 * flush can resend it. The auth token comes from the melo_prefs SharedPreferences, the same store
 * PendingQueue.flush reads.
 */
package com.pelralin.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String API_BASE = System.getProperty("melo.api.base", "https://lessons.example/api");
    /**
     * Only intents carrying one of these three actions are reported; any other action still
     * cancels the notification but sends nothing.
     */
    public static final String ACTION_LEARNED = "com.pelralin.app.ACTION_LEARNED";
    public static final String ACTION_LATER = "com.pelralin.app.ACTION_LATER";
    public static final String ACTION_DISMISSED = "com.pelralin.app.ACTION_DISMISSED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String notifId = intent.getStringExtra("notifId");
        // When the extra is absent, an intent cancels notification 1001.
        int notificationId = intent.getIntExtra("notificationId", 1001);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling comes before the notifId check so the notification closes even when there is
        // nothing to send.
        if (nm != null) nm.cancel(notificationId);

        if (notifId == null || notifId.isEmpty()) return;

        if (ACTION_LEARNED.equals(action)) {
            Toast.makeText(context, "✅ آفرین! این واژه ثبت شد و از درس امروز کسر گردید.", Toast.LENGTH_SHORT).show();
            sendResponseToBackend(context, notifId, "learned");
        } else if (ACTION_LATER.equals(action)) {
            Toast.makeText(context, "⏳ این واژه برای ساعاتی بعد مجدداً یادآوری خواهد شد.", Toast.LENGTH_SHORT).show();
            sendResponseToBackend(context, notifId, "later");
        } else if (ACTION_DISMISSED.equals(action)) {
            sendResponseToBackend(context, notifId, "dismissed");
        }
    }

    /**
     * Each call starts its own single-thread executor because onReceive runs on the main thread,
     * where network I/O is not allowed. If ok stays false, whether from an exception or a non-2xx
     * code, the response falls through to PendingQueue.enqueue.
     */
    private void sendResponseToBackend(final Context context, final String notifId, final String responseAction) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                boolean ok = false;
                try {
                    URL url = new URL(API_BASE + "/notifications/adhd/" + notifId + "/respond");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);

                    // اگر توکن موجود است
                    String token = context.getSharedPreferences("melo_prefs", Context.MODE_PRIVATE).getString("auth_token", null);
                    // The Authorization header is optional here, unlike PendingQueue.flush, which
                    // sends nothing without a token.
                    if (token != null && !token.isEmpty()) {
                        conn.setRequestProperty("Authorization", "Bearer " + token);
                    }

                    // The body is built by concatenation, e.g. {"action":"learned"}; onReceive
                    // only ever passes one of three fixed literals.
                    String body = "{\"action\":\"" + responseAction + "\"}";
                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = body.getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }

                    // getResponseCode performs the exchange, and ok is true only for codes 200
                    // through 299.
                    int code = conn.getResponseCode();
                    ok = code >= 200 && code < 300;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) conn.disconnect();
                }
                if (!ok) {
                    // Queue را تغذیه کن
                    PendingQueue.enqueue(context, notifId, responseAction);
                }
            }
        });
        executor.shutdown();
    }
}
