/*
 * Exposes a JavaScript plugin registered as StoreChannel whose getInfo resolves with the channel,
 * the two SKU identifiers, the runtime package name and fixed version fields.
 */
package com.pelralin.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "StoreChannel")
public class StoreChannelPlugin extends Plugin {

    @PluginMethod
    public void getInfo(PluginCall call) {
        JSObject result = new JSObject();
        result.put("channel", BuildConfig.STORE_CHANNEL);
        result.put("skuPro", BuildConfig.SKU_PRO);
        result.put("skuMax", BuildConfig.SKU_MAX);
        result.put("applicationId", getContext().getPackageName());
        // Both version fields come from BuildConfig and are not read from the installed package.
        result.put("versionName", BuildConfig.VERSION_NAME);
        result.put("versionCode", BuildConfig.VERSION_CODE);
        call.resolve(result);
    }
}
