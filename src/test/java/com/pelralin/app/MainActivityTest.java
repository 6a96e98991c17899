package com.pelralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebView;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.LogLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startConfiguresTrackingPluginsJobAndWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        assertEquals("direct", AdTrace.sessionCallbackParameters.get("store_channel"));
        assertEquals(LogLevel.VERBOSE, AdTrace.config.getLogLevel());

        for (String name : new String[] {"StoreChannel", "BazaarIab", "MyketIab", "MeloNative"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }

        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(MeloReminderScheduler.JOB_ID);
        assertEquals(4 * 3600 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("localStorage.setItem('melo_app_store','direct')"));

        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        String userAgent = webView.getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.endsWith(" PelraLinApp Capacitor Store/direct"));
        assertEquals(userAgent.indexOf("PelraLinApp"), userAgent.lastIndexOf("PelraLinApp"));
    }
}
