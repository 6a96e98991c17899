/*
 * Calls each plugin method through Host.call, exactly as the web page's JavaScript would, and
 * checks the resolved data or the rejection message against the direct build. Each test starts a
 * fresh MainActivity. The helpers data and rejection assert the outcome and return the part worth
 * comparing. Side effects are checked where the app leaves them: shared preferences, the job
 * scheduler, the notification manager and AdTrace's recorded events. Most comparisons use the JSON
 * string form, so key order matters as well as the values.
 */
package com.pelralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.getcapacitor.JSObject;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each plugin job, called through the bridge as the web page calls it. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {
    /**
     * The exact messages the two store billing plugins reject with when the build is not theirs.
     */
    private static final String BAZAAR_ONLY = "پرداخت بازار فقط در نسخه کافه‌بازار فعال است";
    private static final String MYKET_ONLY = "پرداخت مایکت فقط در نسخه مایکت فعال است";

    private MainActivity activity;

    /**
     * Runs before each test, so no test sees an activity another test has used.
     */
    @Before
    public void start() throws Exception {
        activity = Host.start().get();
    }

    /**
     * Fails with the whole answer in the message when the call was rejected; a call that resolves
     * without data returns an empty object.
     */
    private JSObject data(String plugin, String method, String options) throws Exception {
        JSObject answer = Host.call(activity, plugin, method, options);
        assertTrue(plugin + "." + method + " " + answer, answer.getBool("success"));
        return answer.getJSObject("data", new JSObject());
    }

    /**
     * Returns the error message the plugin rejected with, after asserting the call did not
     * succeed.
     */
    private String rejection(String plugin, String method, String options) throws Exception {
        JSObject answer = Host.call(activity, plugin, method, options);
        assertFalse(plugin + "." + method, answer.getBool("success"));
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void storeChannelGetInfo() throws Exception {
        // versionName 1.0.25 and versionCode 25 come from the build under test, so this string
        // changes whenever the version does.
        assertEquals("{\"channel\":\"direct\",\"skuPro\":\"pro\",\"skuMax\":\"max\",\"applicationId\":\"com.pelralin.app\","
            + "\"versionName\":\"1.0.25\",\"versionCode\":25}", data("StoreChannel", "getInfo", "{}").toString());
    }

    @Test
    public void storeBillingPluginsAnswerWithoutBillingInTheDirectBuild() throws Exception {
        // Both billing plugins report the same configuration, with available false, in the direct
        // build.
        String config = "{\"available\":false,\"channel\":\"direct\",\"skuPro\":\"pro\",\"skuMax\":\"max\",\"packageName\":\"com.pelralin.app\"}";
        assertEquals(config, data("BazaarIab", "getConfig", "{}").toString());
        assertEquals(config, data("MyketIab", "getConfig", "{}").toString());
        assertEquals("{\"installed\":false}", data("BazaarIab", "isBazaarInstalled", "{}").toString());
        assertEquals("{\"installed\":false}", data("MyketIab", "isMyketInstalled", "{}").toString());
        assertEquals("{}", data("BazaarIab", "disconnect", "{}").toString());
        assertEquals("{}", data("MyketIab", "disconnect", "{}").toString());
        // Every billing method is rejected with the store-specific message, even though the
        // options carry a sku, so the rejection comes from the build channel and not from a
        // missing argument.
        for (String method : new String[] {"connect", "purchase", "consume", "getPurchasedProducts", "getOwnedPurchases", "openInstallPage"}) {
            assertEquals(method, BAZAAR_ONLY, rejection("BazaarIab", method, "{\"sku\":\"pro\"}"));
        }
        for (String method : new String[] {"connect", "purchase", "consume", "getPurchasedProducts"}) {
            assertEquals(method, MYKET_ONLY, rejection("MyketIab", method, "{\"sku\":\"pro\"}"));
        }
    }

    @Test
    public void authTokenIsSavedReadAndClearedWithTheReminderJob() throws Exception {
        // An empty token and a missing token are rejected the same way.
        assertEquals("token required", rejection("MeloNative", "saveAuthToken", "{\"token\":\"\"}"));
        assertEquals("token required", rejection("MeloNative", "saveAuthToken", "{}"));

        // The token is written to melo_prefs under auth_token, and getAuthToken reads back the
        // same value.
        assertEquals("{\"saved\":true}", data("MeloNative", "saveAuthToken", "{\"token\":\"t1\"}").toString());
        assertEquals("t1", activity.getSharedPreferences("melo_prefs", Context.MODE_PRIVATE).getString("auth_token", null));
        assertEquals("t1", data("MeloNative", "getAuthToken", "{}").getString("token"));

        // Clearing the token removes the preference key and also cancels the periodic reminder
        // job.
        data("MeloNative", "clearAuthToken", "{}");
        assertFalse(activity.getSharedPreferences("melo_prefs", Context.MODE_PRIVATE).contains("auth_token"));
        assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(MeloReminderScheduler.JOB_ID));
    }

    @Test
    public void microNudgeIsPostedWithItsActionsAndDefaultTitle() throws Exception {
        // A notifId is required even when a title is given.
        assertEquals("notifId required", rejection("MeloNative", "showMicroNudge", "{\"title\":\"t\"}"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals(0, manager.getActiveNotifications().length);

        // No title is passed, so the posted notification falls back to the default title; the body
        // becomes the text.
        data("MeloNative", "showMicroNudge", "{\"notifId\":\"w1\",\"body\":\"word\"}");
        Notification posted = manager.getActiveNotifications()[0].getNotification();
        assertEquals("melo_micro_learning", posted.getChannelId());
        assertEquals("ملو تیچ", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("word", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("✅ یاد گرفتم", posted.actions[0].title);
        assertEquals("⏳ بعداً می‌خونم", posted.actions[1].title);
    }

    @Test
    public void appVersion() throws Exception {
        assertEquals("{\"versionName\":\"1.0.25\",\"versionCode\":25,\"channel\":\"direct\"}",
            data("MeloNative", "getAppVersion", "{}").toString());
    }

    @Test
    public void adTraceEventCarriesRevenueOrderParamsAndChannel() throws Exception {
        // AdTrace.events is a static list, so the test records its size first and indexes the new
        // events from that point.
        int before = AdTrace.events.size();
        // A token made only of spaces counts as missing, and nothing is recorded.
        assertEquals("eventToken required", rejection("MeloNative", "trackAdTraceEvent", "{\"eventToken\":\"  \"}"));
        assertEquals(before, AdTrace.events.size());

        // The token and orderId arrive trimmed; revenue without a currency is recorded as IRR, and
        // the store_channel parameter is added after the caller's params.
        assertEquals("{\"tracked\":true}", data("MeloNative", "trackAdTraceEvent",
            "{\"eventToken\":\" buy \",\"revenue\":49000,\"orderId\":\" o-7 \",\"params\":{\"plan\":\"pro\"}}").toString());
        // With revenue 0 the event carries no revenue, and an orderId of only spaces leaves
        // orderId unset.
        data("MeloNative", "trackAdTraceEvent", "{\"eventToken\":\"open\",\"revenue\":0,\"currency\":\"USD\",\"orderId\":\" \"}");

        AdTraceEvent buy = AdTrace.events.get(before);
        assertEquals("buy", buy.eventToken);
        assertEquals(49000.0, buy.revenue, 0);
        assertEquals("IRR", buy.currency);
        assertEquals("o-7", buy.orderId);
        assertEquals("{plan=pro, store_channel=direct}", buy.callbackParameters.toString());
        AdTraceEvent open = AdTrace.events.get(before + 1);
        assertNull(open.revenue);
        assertNull(open.orderId);
        assertEquals("{store_channel=direct}", open.callbackParameters.toString());
    }
}
