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
        result.put("channel", "direct");
        result.put("skuPro", "pro");
        result.put("skuMax", "max");
        result.put("applicationId", getContext().getPackageName());
        // Both version fields are literals and are not read from the installed package.
        result.put("versionName", "1.0.25");
        result.put("versionCode", 25);
        call.resolve(result);
    }
}
