/*
 * Hosts the Capacitor web view, registers the four native plugins, keeps the reminder scheduler
 * running and tags the page with the store channel. onCreate and onResume both schedule the
 * periodic job and run injectStoreAndGuard. That method sets the user agent, writes the channel
 * into localStorage, a root attribute and a window global, and may install a store policy web view
 * client. onActivityResult offers each result to the two store plugins before falling back to the
 * default handling.
 */
package com.pelralin.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Set once the policy client is installed, so later resumes do not replace it again.
     */
    private boolean storeGuardAttached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before the bridge is built by load(), which only picks up plugins
        // registered by then; Capacitor 3 would otherwise build it only in onStart.
        registerPlugin(StoreChannelPlugin.class);
        registerPlugin(BazaarIabPlugin.class);
        registerPlugin(MyketIabPlugin.class);
        registerPlugin(MeloNativePlugin.class);
        super.onCreate(savedInstanceState);
        load();
        MeloReminderScheduler.schedulePeriodicJob(this, MeloReminderScheduler.DEFAULT_PULL_HOURS);
        // Posting to the web view's message queue defers the injection until after the view has
        // been set up.
        getBridge().getWebView().post(this::injectStoreAndGuard);
    }

    private String storeChannel() {
        // Single quotes are removed because the channel is spliced into single-quoted JavaScript
        // literals below, where a quote would end the literal early.
        return BuildConfig.STORE_CHANNEL.replace("'", "");
    }

    private void applyAppUserAgent(WebView webView) {
        if (webView == null) return;
        String channel = storeChannel();
        String existing = webView.getSettings().getUserAgentString();
        if (existing == null) existing = "";
        // The marker check stops repeated calls from onResume from appending the suffix a second
        // time.
        if (!existing.contains("PelraLinApp")) {
            webView.getSettings().setUserAgentString(existing + " PelraLinApp Capacitor Store/" + channel);
        }
    }

    private void injectStoreAndGuard() {
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) return;

        applyAppUserAgent(webView);
        String channel = storeChannel();

        webView.evaluateJavascript(
            "(function(){try{" +
            "localStorage.setItem('melo_app_store','" + channel + "');" +
            "localStorage.setItem('melo_is_app','true');" +
            "document.documentElement.setAttribute('data-melo-store','" + channel + "');" +
            "document.documentElement.classList.add('melo-app');" +
            "window.__MELO_STORE__='" + channel + "';" +
            "}catch(e){}})();",
            null
        );

        if (!storeGuardAttached && ("bazaar".equalsIgnoreCase(channel) || "myket".equalsIgnoreCase(channel))) {
            storeGuardAttached = true;
            webView.setWebViewClient(new StorePolicyWebViewClient(getBridge(), channel));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (BazaarIabPlugin.dispatchActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (MyketIabPlugin.dispatchActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        MeloReminderScheduler.schedulePeriodicJob(this, MeloReminderScheduler.DEFAULT_PULL_HOURS);
        MeloReminderScheduler.triggerImmediatePull(this);
        injectStoreAndGuard();
    }

    void toastStoreOnly(String channel) {
        Toast.makeText(this,
            "پرداخت اشتراک فقط از طریق پرداخت درون‌برنامه‌ای " +
            ("myket".equalsIgnoreCase(channel) ? "مایکت" : "کافه‌بازار") + " مجاز است.",
            Toast.LENGTH_LONG
        ).show();
    }
}
