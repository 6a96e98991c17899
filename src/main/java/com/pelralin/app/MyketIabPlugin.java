/*
 * Exposes a JavaScript plugin registered as MyketIab whose methods all report that in-app billing
 * is unavailable. getConfig and isMyketInstalled resolve with fixed values and disconnect resolves
 * empty. connect, purchase, consume and getPurchasedProducts always reject with the same message.
 */
package com.pelralin.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "MyketIab")
public class MyketIabPlugin extends Plugin {

    @PluginMethod
    public void getConfig(PluginCall call) {
        // The channel and SKU values match what StoreChannelPlugin.getInfo returns; packageName is
        // the only value read at runtime.
        JSObject result = new JSObject();
        result.put("available", false);
        result.put("channel", BuildConfig.STORE_CHANNEL);
        result.put("skuPro", BuildConfig.SKU_PRO);
        result.put("skuMax", BuildConfig.SKU_MAX);
        result.put("packageName", getContext().getPackageName());
        call.resolve(result);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        call.reject("پرداخت مایکت فقط در نسخه مایکت فعال است");
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        call.reject("پرداخت مایکت فقط در نسخه مایکت فعال است");
    }

    @PluginMethod
    public void consume(PluginCall call) {
        call.reject("پرداخت مایکت فقط در نسخه مایکت فعال است");
    }

    @PluginMethod
    public void getPurchasedProducts(PluginCall call) {
        call.reject("پرداخت مایکت فقط در نسخه مایکت فعال است");
    }

    @PluginMethod
    public void isMyketInstalled(PluginCall call) {
        call.resolve(new JSObject().put("installed", false));
    }

    /**
     * Always returns false, so no activity result is ever consumed here and callers must handle
     * every result themselves.
     */
    public static boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
