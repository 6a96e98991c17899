/*
 * Keeps notification responses that failed to send as a JSON array string in SharedPreferences and
 * later resends them one by one. enqueue appends an {id, action, ts} object. flush reads the
 * array, POSTs each item with the saved auth token and writes back only the items that failed.
 * Both methods are static synchronized on the class, so an enqueue cannot interleave with a
 * flush's read-modify-write of the same key.
 */
package com.pelralin.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingQueue {
    private static final String PREF_NAME = "melo_pending_queue";
    private static final String KEY_ITEMS = "pending_items";
    private static final String API_BASE = System.getProperty("melo.api.base", "https://lessons.example/api");

    public static synchronized void enqueue(Context context, String notifId, String action) {
        try {
            if (context == null || notifId == null || action == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // A missing key reads as "[]", so the first enqueue produces a one-element array;
            // repeated id and action pairs are stored as separate entries.
            String raw = prefs.getString(KEY_ITEMS, "[]");
            JSONArray arr = new JSONArray(raw);
            JSONObject obj = new JSONObject();
            obj.put("id", notifId);
            obj.put("action", action);
            // Epoch milliseconds at enqueue time; flush never reads this field.
            obj.put("ts", System.currentTimeMillis());
            arr.put(obj);
            // apply writes to disk asynchronously, but the in-memory value changes at once, so a
            // following flush in this process sees the new item.
            prefs.edit().putString(KEY_ITEMS, arr.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void flush(Context context) {
        try {
            if (context == null) return;
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String raw = prefs.getString(KEY_ITEMS, "[]");
            JSONArray arr = new JSONArray(raw);
            if (arr.length() == 0) return;

            String token = context.getSharedPreferences("melo_prefs", Context.MODE_PRIVATE).getString("auth_token", null);
            // Returning here leaves the stored queue untouched, so items wait until a token has
            // been saved.
            if (token == null || token.isEmpty()) return; // بدون auth نمی‌توانیم ارسال کنیم

            // Items are sent in insertion order, and only failed ones are copied to remaining,
            // keeping that order. For example, if three items are queued and only the second
            // fails, the stored array becomes that single item.
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                String id = item.optString("id");
                String act = item.optString("action");
                if (id == null || act == null) continue;
                boolean ok = sendSingle(token, id, act);
                if (!ok) remaining.put(item);
            }
            // If an exception escapes before this write, the stored array stays exactly as it was
            // read.
            prefs.edit().putString(KEY_ITEMS, remaining.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same request shape as NotificationActionReceiver, but with 8-second timeouts and a
     * required token; any exception counts as failure, so the item stays queued.
     */
    private static boolean sendSingle(String token, String notifId, String action) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API_BASE + "/notifications/adhd/" + notifId + "/respond");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);

            String body = "{\"action\":\"" + action + "\"}";
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = body.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
