/*
 * Starts the AdTrace SDK when the app process starts: it builds a config with verbose logging,
 * registers a store_channel session parameter, and then starts tracking.
 */
package com.pelralin.app

import android.app.Application
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.AdTraceConfig
import io.adtrace.sdk.LogLevel

class GlobalApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val appToken = "YOUR_APP_TOKEN"
        val environment = "production"
        val config = AdTraceConfig(this, appToken, environment)
        config.logLevel = LogLevel.VERBOSE
        // Apostrophes are stripped from the channel value, and an empty result skips the
        // parameter.
        val storeChannel = BuildConfig.STORE_CHANNEL.replace("'", "")
        if (storeChannel.isNotEmpty()) {
            AdTrace.addSessionCallbackParameter("store_channel", storeChannel)
        }
        AdTrace.onCreate(config)
    }
}
