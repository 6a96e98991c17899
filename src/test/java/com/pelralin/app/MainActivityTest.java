/*
 * Checks what MainActivity sets up at start, using Robolectric: the tracking session parameters,
 * the registered plugins, the periodic reminder job, the start-up script and the user agent. It
 * then checks that an activity result no store plugin claims still reaches its registered
 * callback. Finally it checks that the store policy web client blocks payment, download and store
 * links with a toast and leaves other links to Capacitor. The first test builds the activity
 * directly; the others use Host.start, which also waits for the app's executor threads.
 */
package com.pelralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.LogLevel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startConfiguresTrackingPluginsJobAndWebView() {
        // setup() runs create, start and resume; one idle of the main looper then runs what those
        // steps posted, without waiting for background threads as Host.start would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        // The tests run against the direct build, so the session carries store_channel "direct"
        // and the log level is verbose.
        assertEquals("direct", AdTrace.sessionCallbackParameters.get("store_channel"));
        assertEquals(LogLevel.VERBOSE, AdTrace.config.getLogLevel());

        for (String name : new String[] {"StoreChannel", "BazaarIab", "MyketIab", "MeloNative"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }

        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(MeloReminderScheduler.JOB_ID);
        // The job repeats every four hours: 4 × 3600 × 1000 = 14,400,000 ms.
        assertEquals(4 * 3600 * 1000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());

        WebView webView = activity.getBridge().getWebView();
        // The last script evaluated after start stores the channel in localStorage, so the page
        // can read it.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("localStorage.setItem('melo_app_store','direct')"));

        // Pausing and resuming runs the resume path a second time; the next check shows the user
        // agent suffix is still added only once.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        String userAgent = webView.getSettings().getUserAgentString();
        assertTrue(userAgent, userAgent.endsWith(" PelraLinApp Capacitor Store/direct"));
        // The first and last index are equal only when the marker occurs exactly once.
        assertEquals(userAgent.indexOf("PelraLinApp"), userAgent.lastIndexOf("PelraLinApp"));
    }

    @Test
    public void activityResultNoStorePluginClaimsReachesCapacitorsHandling() throws Exception {
        MainActivity activity = Host.start().get();
        AtomicReference<ActivityResult> received = new AtomicReference<>();
        // The action has no handler, so Robolectric only records the start; no store plugin takes
        // the result, and the test checks that it reaches the registry callback.
        activity.getActivityResultRegistry()
            .register("probe", new ActivityResultContracts.StartActivityForResult(), received::set)
            .launch(new Intent("com.pelralin.app.PROBE"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();

        // Sending the result back through the shadow goes through the activity's result handling,
        // just as a real returning activity would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("k", "v"));

        assertEquals(Activity.RESULT_OK, received.get().getResultCode());
        assertEquals("v", received.get().getData().getStringExtra("k"));
    }

    @Test
    public void storePolicyClientBlocksPaymentDownloadAndStoreLinks() throws Exception {
        MainActivity activity = Host.start().get();
        WebView webView = activity.getBridge().getWebView();
        // Built directly with a store name, so the test drives the client without loading pages.
        StorePolicyWebViewClient client = new StorePolicyWebViewClient(activity.getBridge(), "bazaar");
        String[] blocked = {
            "https://www.zarinpal.com/pg/StartPay/A1", "https://sep.shaparak.ir/OnlinePG", "https://pay.ir/pg/1",
            "https://idpay.ir/p/ws/1", "https://lessons.example/download/latest", "https://cdn.example/downloads/pelralin.apk",
            "bazaar://details?id=com.pelralin.app", "MARKET://details?id=x", "myket://details", "https://cafebazaar.ir/app/x",
            "https://myket.ir/app/x",
        };
        // The toast count is reset before each URL, so the latest toast is the one this URL
        // caused. The upper-case MARKET scheme is blocked too, so scheme matching ignores case.
        for (String url : blocked) {
            ShadowToast.reset();
            assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
            assertEquals(url, "پرداخت اشتراک فقط از طریق پرداخت درون‌برنامه‌ای کافه‌بازار مجاز است.", ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // The request overload blocks a subdomain of a blocked payment host, shows exactly one
        // toast and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://gateway.zarinpal.com/pay")));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Other links reach Capacitor's handling, which opens outside links in a viewer.
        ShadowToast.reset();
        // An ordinary link also returns true, because Capacitor's handling starts a viewer for it;
        // the started intent carries the URL and no toast is shown.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/news")));
        assertEquals(Uri.parse("https://example.org/news"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(0, ShadowToast.shownToastCount());

        // Finishing a page injects a script that tags the document with the client's store name.
        client.onPageFinished(webView, "http://localhost/");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("setAttribute('data-melo-store','bazaar')"));
    }

    /**
     * A main-frame GET with a user gesture and no headers, enough for the request overload of
     * shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
