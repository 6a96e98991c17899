/*
 * Gives the web app native calls for the auth token, local nudges, version data and AdTrace
 * events. The token is kept under auth_token in the melo_prefs file, the same place
 * MeloReminderJobService reads it from. For that reason, saving the token starts an immediate
 * reminder pull, and clearing it cancels reminders through MeloReminderScheduler. showMicroNudge
 * hands its arguments to MeloNotificationHelper. trackAdTraceEvent builds an AdTraceEvent from the
 * call's fields and tags it with the store channel.
 */
package com.pelralin.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.adtrace.sdk.AdTrace;
import io.adtrace.sdk.AdTraceEvent;

import java.util.Iterator;

/**
 * Generic bridge from the web app into native Android services.
 * Auth token is stored in SharedPreferences for background reminder pulls.
 */
@CapacitorPlugin(name = "MeloNative")
public class MeloNativePlugin extends Plugin {

    /**
     * Must match the file name MeloReminderJobService opens, or background pulls will find no
     * token.
     */
    private static final String PREFS = "melo_prefs";

    @PluginMethod
    public void saveAuthToken(PluginCall call) {
        String token = call.getString("token", "");
        // An empty or missing token is rejected, so the pull below never starts without
        // credentials.
        if (token == null || token.isEmpty()) {
            call.reject("token required");
            return;
        }
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("auth_token", token)
            .apply();

        // apply updates the in-memory preferences at once, so the pull started here can already
        // read the new token before the disk write finishes.
        MeloReminderScheduler.triggerImmediatePull(getContext());

        JSObject ret = new JSObject();
        ret.put("saved", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void clearAuthToken(PluginCall call) {
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("auth_token")
            .apply();
        // Removing the token also stops later background pulls, since the job service exits early
        // when auth_token is absent.
        MeloReminderScheduler.cancelAll(getContext());
        call.resolve();
    }

    /**
     * Shows a local micro-lesson nudge notification.
     */
    @PluginMethod
    public void showMicroNudge(PluginCall call) {
        String notifId = call.getString("notifId", "");
        String title   = call.getString("title",   "ملو تیچ");
        String body    = call.getString("body",     "");
        if (notifId == null || notifId.isEmpty()) {
            call.reject("notifId required");
            return;
        }
        MeloNotificationHelper.showMicroNudge(getContext(), notifId, title, body);
        call.resolve();
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("versionName", BuildConfig.VERSION_NAME);
        ret.put("versionCode", BuildConfig.VERSION_CODE);
        ret.put("channel", BuildConfig.STORE_CHANNEL);
        call.resolve(ret);
    }

    @PluginMethod
    public void getAuthToken(PluginCall call) {
        SharedPreferences prefs =
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        ret.put("token", prefs.getString("auth_token", null));
        call.resolve(ret);
    }

    /**
     * Forwards a web event to the AdTrace SDK, with optional revenue, order id
     * and callback parameters, tagged with the store channel.
     */
    @PluginMethod
    public void trackAdTraceEvent(PluginCall call) {
        String eventToken = call.getString("eventToken", "");
        if (eventToken == null || eventToken.trim().isEmpty()) {
            call.reject("eventToken required");
            return;
        }

        AdTraceEvent event = new AdTraceEvent(eventToken.trim());

        Double revenue = call.getDouble("revenue");
        String currency = call.getString("currency", "IRR");
        // Revenue is attached only when it is positive; a zero, negative or absent value leaves
        // the event without revenue, and the currency falls back to IRR.
        if (revenue != null && revenue > 0) {
            event.setRevenue(revenue, currency != null ? currency : "IRR");
        }

        String orderId = call.getString("orderId", null);
        if (orderId != null && !orderId.trim().isEmpty()) {
            event.setOrderId(orderId.trim());
        }

        JSObject params = call.getObject("params");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only entries for which getString returns a value become callback parameters; the
                // others are skipped without error.
                String value = params.getString(key, null);
                if (value != null) {
                    event.addCallbackParameter(key, value);
                }
            }
        }

        // Added after the caller's params, so every tracked event carries the channel.
        event.addCallbackParameter("store_channel", BuildConfig.STORE_CHANNEL);

        AdTrace.trackEvent(event);

        JSObject ret = new JSObject();
        ret.put("tracked", true);
        call.resolve(ret);
    }
}
