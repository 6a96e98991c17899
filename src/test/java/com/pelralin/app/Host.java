/*
 * Does the Android host's part around the app under Robolectric, for the launcher and the tests:
 * starts MainActivity, sends plugin calls through the bridge's androidBridge interface as the web
 * page's JavaScript does, runs scheduled jobs as JobScheduler would, fires alarms and taps
 * notifications. It holds no app logic.
 */
package com.pelralin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

final class Host {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static int callbackIds;

    private Host() {}

    static ActivityController<MainActivity> start() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitBackgroundWork();
        return controller;
    }

    static void resume(ActivityController<MainActivity> controller) throws InterruptedException {
        controller.pause().resume();
        awaitBackgroundWork();
    }

    /**
     * Posts {callbackId, pluginId, methodName, options} to the bridge and returns the object the
     * bridge hands back to window.Capacitor.fromNative: success with data, or error with message.
     */
    static JSObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = "host" + (++callbackIds);
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", plugin);
        message.put("methodName", method);
        message.put("options", new JSObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(FROM_NATIVE)) {
                JSObject answer = new JSObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
                if (callbackId.equals(answer.getString("callbackId"))) {
                    awaitBackgroundWork();
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("no answer to " + plugin + "." + method);
    }

    /** Starts each pending job's service and calls onStartJob, then waits for jobFinished. */
    static List<Integer> runJobs(Context context) throws Exception {
        List<Integer> ran = new ArrayList<>();
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            JobService service = (JobService) Robolectric.buildService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null);
            if (service.onStartJob(params)) {
                for (int i = 0; i < 3000 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(10);
            }
            awaitBackgroundWork();
            ran.add(job.getId());
        }
        return ran;
    }

    /** The pending alarms in time order. */
    static List<ScheduledAlarm> pendingAlarms(Context context) {
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms());
        alarms.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
        return alarms;
    }

    /** Fires the pending alarms in time order, as AlarmManager does when the clock reaches them. */
    static List<ScheduledAlarm> fireAlarms(Context context) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        List<ScheduledAlarm> due = pendingAlarms(context);
        for (ScheduledAlarm alarm : due) {
            alarms.fireAlarm(alarm);
            awaitBackgroundWork();
        }
        return due;
    }

    /**
     * Taps the first (learned) or second (later) action button of the notification posted for
     * notifId, or swipes it away (dismiss), sending the notification's own PendingIntent.
     */
    static void tap(Context context, String button, String notifId) throws Exception {
        Notification notification = null;
        for (StatusBarNotification posted : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (notifId.equals(shadowOf(posted.getNotification().deleteIntent).getSavedIntent().getStringExtra("notifId"))) {
                notification = posted.getNotification();
            }
        }
        if (notification == null) throw new IllegalArgumentException("no notification " + notifId);
        switch (button) {
            case "learned": notification.actions[0].actionIntent.send(); break;
            case "later": notification.actions[1].actionIntent.send(); break;
            case "dismiss": notification.deleteIntent.send(); break;
            default: throw new IllegalArgumentException("tap learned|later|dismiss, not " + button);
        }
        awaitBackgroundWork();
    }

    /** Runs the main looper until the app's executor threads have nothing left to do. */
    static void awaitBackgroundWork() throws InterruptedException {
        for (int quiet = 0, i = 0; quiet < 3 && i < 3000; i++) {
            ShadowLooper.idleMainLooper();
            quiet = executorBusy() ? 0 : quiet + 1;
            Thread.sleep(5);
        }
    }

    private static boolean executorBusy() {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getName().startsWith("pool-")
            && Arrays.stream(e.getValue()).noneMatch(frame -> frame.getMethodName().equals("getTask")));
    }
}
