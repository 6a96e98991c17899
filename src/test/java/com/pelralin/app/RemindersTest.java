/*
 * Runs the reminder flow against a MockWebServer listening on the port taken from the
 * melo.api.base system property, so the app's HTTP calls reach it. The dispatcher answers from the
 * answers map by path prefix, and requests() drains the server into a running list that tests
 * filter by method and path. Tests drive the app through Host: the reminder job, which flushes the
 * pending queue and then pulls the schedule into alarms; firing those alarms into notifications;
 * and tapping notification actions, which send a response or queue it. The stored pending queue is
 * read straight from shared preferences.
 */
package com.pelralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** The reminder jobs against a mock API server on the port the build points the app at. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * The schedule pull path with its query string; the dispatcher and requests() match by prefix,
     * so the query must match too.
     */
    private static final String SCHEDULE = "/api/notifications/reminders/schedule?hours=24";
    /**
     * The toasts shown after tapping the learned and later actions.
     */
    private static final String LEARNED_TOAST = "✅ آفرین! این واژه ثبت شد و از درس امروز کسر گردید.";
    private static final String LATER_TOAST = "⏳ این واژه برای ساعاتی بعد مجدداً یادآوری خواهد شد.";

    /**
     * Started in start() and shut down in stop(); one test shuts it down early to make requests
     * fail.
     */
    private final MockWebServer server = new MockWebServer();
    /** Answers by path prefix; other requests get 200 {"success":true}. */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * takeRequest removes each request from the server, so requests seen in earlier calls are kept
     * here, and later calls still find them.
     */
    private final List<RecordedRequest> requests = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Each request is answered from the first answers key that prefixes its path; since map
        // iteration order is not fixed, keys should not prefix one another.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, MockResponse> answer : answers.entrySet()) {
                    if (request.getPath().startsWith(answer.getKey())) return answer.getValue();
                }
                return new MockResponse().setBody("{\"success\":true}");
            }
        });
        // The port comes from melo.api.base, the same base the app sends to, so the server must
        // start before the activity makes any call.
        server.start(URI.create(System.getProperty("melo.api.base")).getPort());
        activity = Host.start().get();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private List<RecordedRequest> requests(String method, String path) throws InterruptedException {
        // Collects everything the server received, stopping after 100 ms with no new request, and
        // then filters the whole list; a slower request is missed.
        for (RecordedRequest r; (r = server.takeRequest(100, TimeUnit.MILLISECONDS)) != null; ) requests.add(r);
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest r : requests) if (r.getMethod().equals(method) && r.getPath().startsWith(path)) found.add(r);
        return found;
    }

    private String queue() {
        return activity.getSharedPreferences("melo_pending_queue", Context.MODE_PRIVATE).getString("pending_items", "[]");
    }

    private void saveToken() throws Exception {
        Host.call(activity, "MeloNative", "saveAuthToken", "{\"token\":\"t1\"}");
    }

    /**
     * Formats to whole seconds in UTC without a zone suffix; callers append "Z" or a fraction plus
     * "Z".
     */
    private static String iso(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    @Test
    public void jobFlushesQueueThenSetsAlarmsThatPostReminders() throws Exception {
        // Rounds the time down to a whole second and adds an hour, so the second-precision fireAt
        // string maps to exactly this millisecond value: with the clock at 5,123 ms, this gives (5
        // + 3600) × 1000 = 3,605,000.
        long soon = (System.currentTimeMillis() / 1000 + 3600) * 1000;
        // Five entries: r1 with every field, r2 with a .250 fraction and no text, one in the past,
        // one with an unreadable time, and one with no id.
        answers.put(SCHEDULE, new MockResponse().setBody("{\"success\":true,\"schedule\":["
            + "{\"id\":\"r1\",\"fireAt\":\"" + iso(soon) + "Z\",\"title\":\"Word\",\"body\":\"ephemeral\",\"url\":\"/lesson/1\"},"
            + "{\"id\":\"r2\",\"fireAt\":\"" + iso(soon + 3600_000) + ".250Z\"},"
            + "{\"id\":\"old\",\"fireAt\":\"2020-01-01T00:00:00Z\"},{\"id\":\"bad\",\"fireAt\":\"tomorrow\"},"
            + "{\"fireAt\":\"" + iso(soon + 7200_000) + "Z\"}]}"));
        // The queued response is added before the token is saved, so it is the job that has to
        // send it.
        PendingQueue.enqueue(activity, "q1", "later");
        saveToken();
        Host.runJobs(activity);

        RecordedRequest flushed = requests("POST", "/api/notifications/adhd/q1/respond").get(0);
        assertEquals("Bearer t1", flushed.getHeader("Authorization"));
        assertEquals("{\"action\":\"later\"}", flushed.getBody().readUtf8());
        assertEquals("[]", queue());
        List<RecordedRequest> pulls = requests("GET", SCHEDULE);
        assertEquals("Bearer t1", pulls.get(pulls.size() - 1).getHeader("Authorization"));
        // The queued response is sent before the schedule is pulled.
        assertTrue(requests.indexOf(flushed) < requests.indexOf(pulls.get(pulls.size() - 1)));

        List<ScheduledAlarm> alarms = Host.pendingAlarms(activity);
        // Three alarms remain: the past and unreadable entries are dropped, while the entry
        // without an id is kept.
        assertEquals(3, alarms.size());
        assertEquals(soon, alarms.get(0).getTriggerAtMs());
        // Each alarm's PendingIntent request code is the id's hashCode, so different ids get
        // separate alarms.
        assertEquals("r1".hashCode(), shadowOf(alarms.get(0).operation).getRequestCode());
        Bundle r1 = shadowOf(alarms.get(0).operation).getSavedIntent().getExtras();
        assertEquals("r1 Word ephemeral /lesson/1", r1.getString("id") + " " + r1.getString("title") + " " + r1.getString("body") + " " + r1.getString("url"));
        // r2's .250 fraction does not move the trigger, which stays on the whole second.
        assertEquals(soon + 3600_000, alarms.get(1).getTriggerAtMs());
        Bundle r2 = shadowOf(alarms.get(1).operation).getSavedIntent().getExtras();
        // r2 had no title, body or url, so the alarm carries the default texts and the /program
        // path.
        assertEquals("ملو تیچ 🎯|یک تلنگر کوتاه آموزشی برای امروزت!|/program", r2.getString("title") + "|" + r2.getString("body") + "|" + r2.getString("url"));
        // The entry without an id gets request code 0.
        assertEquals(0, shadowOf(alarms.get(2).operation).getRequestCode());

        // The entry without an id fires too, and posts nothing.
        Host.fireAlarms(activity);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Three alarms fired but only two notifications were posted.
        assertEquals(2, manager.getActiveNotifications().length);
        // The order of active notifications is not fixed, so r1's notification is picked by its
        // id, "r1".hashCode().
        Notification word = manager.getActiveNotifications()[0].getId() == "r1".hashCode()
            ? manager.getActiveNotifications()[0].getNotification() : manager.getActiveNotifications()[1].getNotification();
        assertEquals("Word", word.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ephemeral", word.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, word.actions.length);
    }

    @Test
    public void noAlarmWithoutTokenOrWithABadAnswer() throws Exception {
        String future = "{\"id\":\"r1\",\"fireAt\":\"" + iso(System.currentTimeMillis() + 3600_000) + "Z\"}";
        answers.put(SCHEDULE, new MockResponse().setBody("{\"success\":true,\"schedule\":[" + future + "]}"));
        // Without a token the job pulls nothing.
        Host.runJobs(activity);
        assertEquals(0, requests("GET", SCHEDULE).size());

        // One pull answered with HTTP 503 and one with success false, both with a valid future
        // entry; neither may set an alarm.
        answers.put(SCHEDULE, new MockResponse().setResponseCode(503).setBody("{\"success\":true,\"schedule\":[" + future + "]}"));
        saveToken();
        Host.runJobs(activity);
        answers.put(SCHEDULE, new MockResponse().setBody("{\"success\":false,\"schedule\":[" + future + "]}"));
        Host.runJobs(activity);

        // Each of these pulls reached the server, yet none of them set an alarm.
        assertEquals(3, requests("GET", SCHEDULE).size());
        assertEquals(0, Host.pendingAlarms(activity).size());
    }

    @Test
    public void notificationActionsCancelToastAndReportOrQueue() throws Exception {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Five notifications are posted directly through the helper, one for each tap case below.
        for (String id : new String[] {"w1", "w2", "w3", "w4", "w5"}) MeloNotificationHelper.showMicroNudge(activity, id, "Word", id);
        saveToken();

        // With a token, learned shows its toast and posts the response with the bearer header.
        Host.tap(activity, "learned", "w1");
        assertEquals(LEARNED_TOAST, ShadowToast.getTextOfLatestToast());
        RecordedRequest learned = requests("POST", "/api/notifications/adhd/w1/respond").get(0);
        assertEquals("{\"action\":\"learned\"}", learned.getBody().readUtf8());
        assertEquals("Bearer t1", learned.getHeader("Authorization"));

        // After the token is cleared, a dismiss is still sent, without Authorization; it shows no
        // toast and is not queued.
        Host.call(activity, "MeloNative", "clearAuthToken", "{}");
        ShadowToast.reset();
        Host.tap(activity, "dismiss", "w2");
        RecordedRequest dismissed = requests("POST", "/api/notifications/adhd/w2/respond").get(0);
        assertEquals("{\"action\":\"dismissed\"}", dismissed.getBody().readUtf8());
        assertNull(dismissed.getHeader("Authorization"));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("[]", queue());

        // A 500 for w3 keeps its later response in the queue, though the toast is still shown.
        answers.put("/api/notifications/adhd/w3/", new MockResponse().setResponseCode(500));
        Host.tap(activity, "later", "w3");
        assertEquals(LATER_TOAST, ShadowToast.getTextOfLatestToast());
        // With the server down, w4's request cannot connect and is queued after w3, in tap order.
        server.shutdown();
        Host.tap(activity, "learned", "w4");
        assertTrue(queue(), queue().matches("\\[\\{\"id\":\"w3\",\"action\":\"later\",\"ts\":\\d+},\\{\"id\":\"w4\",\"action\":\"learned\",\"ts\":\\d+}]"));

        // Without a notifId the notification is only cancelled.
        ShadowToast.reset();
        // The broadcast carries only a notificationId, with no notifId, so the receiver cancels
        // that notification and does nothing else.
        activity.sendBroadcast(new Intent(activity, NotificationActionReceiver.class)
            .setAction(NotificationActionReceiver.ACTION_LEARNED).putExtra("notificationId", "w5".hashCode()));
        // This broadcast does not go through Host.tap, so the test waits for background work
        // itself.
        Host.awaitBackgroundWork();
        assertEquals(0, manager.getActiveNotifications().length);
        assertEquals(0, ShadowToast.shownToastCount());
        // Counts the "id" keys: splitting on them yields one more piece than there are entries, so
        // 3 pieces mean the queue still holds two.
        assertEquals(2, queue().split("\"id\"").length - 1);
    }

    @Test
    public void queueFlushSendsWithTokenAndKeepsFailuresInOrder() throws Exception {
        // Flushing with no token stored sends nothing.
        PendingQueue.enqueue(activity, "a", "learned");
        PendingQueue.enqueue(activity, "b", "later");
        PendingQueue.enqueue(activity, "c", "dismissed");
        PendingQueue.flush(activity);
        assertEquals(0, requests("POST", "/api/").size());

        // The token is written straight to preferences, bypassing the plugin.
        activity.getSharedPreferences("melo_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", "t1").apply();
        // a gets a 500 and c a 404, while b uses the default 200 answer.
        answers.put("/api/notifications/adhd/a/", new MockResponse().setResponseCode(500));
        answers.put("/api/notifications/adhd/c/", new MockResponse().setResponseCode(404));
        PendingQueue.flush(activity);

        List<RecordedRequest> sent = requests("POST", "/api/");
        // All three are sent in queue order, with b second.
        assertEquals(3, sent.size());
        assertEquals("/api/notifications/adhd/b/respond", sent.get(1).getPath());
        assertEquals("Bearer t1", sent.get(1).getHeader("Authorization"));
        // Only b is removed; a and c stay queued in their original order, whichever error each one
        // got.
        assertTrue(queue(), queue().matches("\\[\\{\"id\":\"a\",\"action\":\"learned\",\"ts\":\\d+},\\{\"id\":\"c\",\"action\":\"dismissed\",\"ts\":\\d+}]"));
    }
}
