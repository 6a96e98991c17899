/*
 * Stand-in for the AdTrace attribution SDK, which no registry here serves. It sends nothing
 * anywhere: it keeps and logs the config, the session callback parameters and each tracked event,
 * so a run can show what the app handed to it.
 */
package io.adtrace.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdTrace {
    static final String TAG = "AdTrace";

    public static AdTraceConfig config;
    public static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();
    public static final List<AdTraceEvent> events = new ArrayList<>();

    private AdTrace() {}

    public static void onCreate(AdTraceConfig adTraceConfig) {
        config = adTraceConfig;
        Log.i(TAG, "started: " + adTraceConfig + " session " + sessionCallbackParameters);
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
        Log.i(TAG, "session callback parameter " + key + "=" + value);
    }

    public static void trackEvent(AdTraceEvent event) {
        events.add(event);
        Log.i(TAG, "event " + event);
    }
}
