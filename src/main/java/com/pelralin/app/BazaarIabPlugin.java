/*
 * Exposes a Capacitor plugin registered as BazaarIab whose methods answer the web layer without
 * any store connection. getConfig resolves with available set to false, the channel, the two SKU
 * ids from BuildConfig and the app's package name. connect, purchase, consume, both
 * purchase-listing calls and openInstallPage reject with one fixed message, while disconnect
 * resolves empty and isBazaarInstalled resolves installed as false. MainActivity calls
 * dispatchActivityResult first in onActivityResult, and because it returns false, every result
 * passes on to the next handler.
 */
package com.pelralin.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stub Bazaar in-app-purchase plugin for the direct channel.
 *
 * getConfig reports `available:false`; every purchase-related method rejects.
 */
@CapacitorPlugin(name = "BazaarIab")
public class BazaarIabPlugin extends Plugin {

    @PluginMethod
    public void getConfig(PluginCall call) {
        JSObject data = new JSObject();
        data.put("available", false);
        data.put("channel", BuildConfig.STORE_CHANNEL);
        data.put("skuPro", BuildConfig.SKU_PRO);
        data.put("skuMax", BuildConfig.SKU_MAX);
        // The package name is read from the running context, so it reflects the installed
        // application id rather than a constant.
        data.put("packageName", getContext().getPackageName());
        call.resolve(data);
    }

    @PluginMethod public void connect(PluginCall call) { call.reject("پرداخت بازار فقط در نسخه کافه‌بازار فعال است"); }
    @PluginMethod public void disconnect(PluginCall call) { call.resolve(); }
    @PluginMethod public void purchase(PluginCall call) { call.reject("پرداخت بازار فقط در نسخه کافه‌بازار فعال است"); }
    @PluginMethod public void consume(PluginCall call) { call.reject("پرداخت بازار فقط در نسخه کافه‌بازار فعال است"); }
    @PluginMethod public void getPurchasedProducts(PluginCall call) { call.reject("پرداخت بازار فقط در نسخه کافه‌بازار فعال است"); }
    @PluginMethod public void getOwnedPurchases(PluginCall call) { call.reject("پرداخت بازار فقط در نسخه کافه‌بازار فعال است"); }

    @PluginMethod
    public void isBazaarInstalled(PluginCall call) {
        call.resolve(new JSObject().put("installed", false));
    }

    @PluginMethod public void openInstallPage(PluginCall call) { call.reject("پرداخت بازار فقط در نسخه کافه‌بازار فعال است"); }

    /**
     * Always false: this stub never handles an activity result.
     */
    public static boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
