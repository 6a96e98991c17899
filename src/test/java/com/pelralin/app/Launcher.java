/*
 * Starts the app under Robolectric (tools/start.sh runs it) and carries out the steps on its
 * command line through Host:
 *   Plugin.method ['{json options}']   a plugin call as the web page sends it
 *   resume                             pause and resume the activity
 *   job                                run the scheduled jobs
 *   alarms                             fire the pending alarms
 *   tap learned|later|dismiss <notifId>
 *   wait                               wait for a line on standard input (e.g. to start a server)
 * Then it prints what the host shows: toasts, notifications, jobs, alarms, the web view and what
 * the AdTrace stand-in received, and the queue of unsent responses. It is not a test; surefire does not pick it up.
 */
package com.pelralin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.JSObject;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceEvent;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Robolectric runner gives run() a simulated Android device; main runs this class through
 * JUnitCore, so one launch runs just that one test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * JUnit builds the test instance itself and cannot pass arguments, so main hands the steps
     * over in a system property. The exit code is 0 only when run() ends without failure, so a
     * calling script can test it.
     */
    public static void main(String[] args) throws Exception {
        // An autoflushing UTF-8 stream on the process's own descriptor prints non-ASCII toast and
        // notification text intact, and each line appears as soon as it is printed.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        // run() splits on the same newline, so an argument that contains a newline becomes two
        // steps.
        System.setProperty("launcher.steps", String.join("\n", args));
        Result result = new JUnitCore().run(Launcher.class);
        // JUnitCore reports nothing by itself, so each failure's stack trace is printed here.
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        // Read before any step runs, because every later plugin call replaces the last evaluated
        // JavaScript with a fromNative answer; this is the script the app evaluated at start.
        String pageScript = shadowOf(webView).getLastEvaluatedJavascript();
        System.out.println("started MainActivity");

        String[] steps = System.getProperty("launcher.steps").split("\n");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            // With no arguments the joined property is "", which splits into one empty step that
            // is skipped.
            if (step.isEmpty()) continue;
            if (step.equals("resume")) {
                Host.resume(controller);
                System.out.println("resume: paused and resumed");
            } else if (step.equals("job")) {
                System.out.println("job: ran " + Host.runJobs(activity));
            } else if (step.equals("alarms")) {
                for (ScheduledAlarm alarm : Host.fireAlarms(activity)) {
                    System.out.println("alarms: fired " + describe(alarm));
                }
            } else if (step.equals("wait")) {
                System.out.println("wait: press Enter to go on");
                new BufferedReader(new InputStreamReader(System.in)).readLine();
            } else if (step.equals("tap")) {
                // tap reads the next two arguments, moving i past them: for "tap later w3" the
                // button is later and the notifId w3.
                Host.tap(activity, steps[++i], steps[++i]);
                // After both increments, i points at the notifId and i - 1 at the button.
                System.out.println("tap: " + steps[i - 1] + " " + steps[i]);
            } else {
                // Any other step is a plugin call. The next argument is taken as its options only
                // if it starts with "{"; otherwise the options are "{}" and that argument is read
                // as the next step. For example, MeloNative.saveAuthToken followed by
                // '{"token":"t1"}' uses up both arguments.
                String options = i + 1 < steps.length && steps[i + 1].startsWith("{") ? steps[++i] : "{}";
                // Splitting with a limit of 2 cuts only at the first dot, into plugin id and
                // method name, so the step must contain a dot.
                String[] name = step.split("\\.", 2);
                JSObject answer = Host.call(activity, name[0], name[1], options);
                // A resolved call prints its data, or "{}" when the plugin resolved without data;
                // a rejected call prints the error message.
                System.out.println(step + " " + options + " -> " + (answer.getBool("success")
                    ? "resolved " + answer.getJSObject("data", new JSObject())
                    : "rejected: " + answer.getJSObject("error").getString("message")));
            }
        }

        System.out.println("\ntoasts:");
        for (Toast toast : shadowOf(activity.getApplication()).getShownToasts()) {
            // The toast's text is read from the shadow's text field by reflection.
            System.out.println("  " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        System.out.println("notifications:");
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            List<CharSequence> actions = new ArrayList<>();
            // actions is null for a notification posted without action buttons, hence the guard.
            if (n.actions != null) for (Notification.Action action : n.actions) actions.add(action.title);
            System.out.println("  #" + posted.getId() + " [" + n.getChannelId() + "] "
                + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " actions " + actions);
        }
        System.out.println("jobs:");
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("  " + job.getId() + " every " + job.getIntervalMillis() + " ms, persisted " + job.isPersisted());
        }
        System.out.println("alarms:");
        for (ScheduledAlarm alarm : Host.pendingAlarms(activity)) {
            System.out.println("  " + describe(alarm));
        }
        System.out.println("web view:\n  user agent: " + webView.getSettings().getUserAgentString()
            + "\n  javascript at start: " + pageScript);
        // These AdTrace static fields hold the config, the session callback parameters and the
        // events the app passed to the SDK during this run.
        System.out.println("AdTrace:\n  config: " + AdTrace.config + "\n  session: " + AdTrace.sessionCallbackParameters);
        for (AdTraceEvent event : AdTrace.events) System.out.println("  event: " + event);
        // The pending queue's stored JSON array, or "[]" when nothing has been stored.
        System.out.println("unsent responses: "
            + activity.getSharedPreferences("melo_pending_queue", Context.MODE_PRIVATE).getString("pending_items", "[]"));
    }

    /**
     * Formats an alarm as its trigger time (an ISO-8601 UTC instant) followed by each extra of the
     * intent in its PendingIntent, as key=value separated by spaces.
     */
    private static String describe(ScheduledAlarm alarm) {
        Bundle extras = shadowOf(alarm.operation).getSavedIntent().getExtras();
        StringBuilder text = new StringBuilder(Instant.ofEpochMilli(alarm.getTriggerAtMs()).toString());
        for (String key : extras.keySet()) text.append(' ').append(key).append('=').append(extras.get(key));
        return text.toString();
    }
}
