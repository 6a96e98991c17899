/*
 * Schedules, triggers and cancels a background pull handled by MeloReminderJobService. It can set
 * up a persisted periodic job under the fixed JOB_ID, run the static pullAndSchedule once on a new
 * worker thread, or cancel that job. Every entry point returns quietly on a null context or a
 * missing scheduler, and it prints exceptions and then swallows them, so callers never get a
 * failure signal.
 */
package com.pelralin.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MeloReminderScheduler {
    /**
     * Shared by schedulePeriodicJob and cancelAll; scheduling again with the same id replaces the
     * existing job instead of adding a second one.
     */
    public static final int JOB_ID = 8841;
    public static final int DEFAULT_PULL_HOURS = 4;

    /**
     * زمان‌بندی تکرارشونده برای Pull منظم queue
     */
    public static void schedulePeriodicJob(Context context, int hours) {
        try {
            if (context == null) return;
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;

            ComponentName serviceName = new ComponentName(context, MeloReminderJobService.class);

            // Enforces the platform's 15-minute minimum period: 4 hours gives 14,400,000 ms, while
            // 0 or a negative value gives 900,000 ms.
            long periodMs = Math.max(15 * 60 * 1000L, hours * 3600 * 1000L); // حداقل هر 15 دقیقه
            // The job needs any network connection and survives reboots, and the 15-minute flex
            // lets each run fall within the last quarter hour of its period.
            JobInfo jobInfo = new JobInfo.Builder(JOB_ID, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setPeriodic(periodMs, 15 * 60 * 1000L)
                    .build();

            scheduler.schedule(jobInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * اجرای سریع واکشی و برنامه‌ریزی یادآورها در یک ترد جدا
     */
    public static void triggerImmediatePull(Context context) {
        if (context == null) return;
        // Runs pullAndSchedule off the calling thread so the caller never waits for it; any
        // exception is only printed.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MeloReminderJobService.pullAndSchedule(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.shutdown();
    }

    /**
     * لغو Job زمان‌بندی‌شده
     */
    public static void cancelAll(Context context) {
        try {
            if (context == null) return;
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                scheduler.cancel(JOB_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
