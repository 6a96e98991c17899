/*
 * Extends the bridge's WebView client to stop navigation to listed payment, download and app-store
 * URLs, and marks each finished page as running inside the app. A blocked URL is never loaded;
 * MainActivity.toastStoreOnly is called with the channel instead. Both shouldOverrideUrlLoading
 * overloads go through shouldBlock, so the string form and the request form apply the same list.
 */
package com.pelralin.app;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

public class StorePolicyWebViewClient extends BridgeWebViewClient {

    private final Bridge meloBridge;
    private final String channel;

    public StorePolicyWebViewClient(Bridge bridge, String channel) {
        super(bridge);
        this.meloBridge = bridge;
        // A null channel defaults to "bazaar", so channel is never null when onPageFinished calls
        // replace on it.
        this.channel = channel == null ? "bazaar" : channel;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request != null && request.getUrl() != null && shouldBlock(request.getUrl().toString())) {
            toast();
            // Returning true cancels the load; URLs that are not blocked fall through to the
            // bridge's own handling.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (shouldBlock(url)) {
            toast();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Single quotes are removed because the value is placed inside single-quoted literals in
        // the injected script; "a'b" becomes "ab".
        String safeChannel = channel.replace("'", "");
        // Sets two localStorage keys plus a data attribute and a class on the root element; the
        // inner try/catch keeps storage errors inside the script.
        view.evaluateJavascript(
            "(function(){try{localStorage.setItem('melo_app_store','" + safeChannel + "');localStorage.setItem('melo_is_app','true');document.documentElement.setAttribute('data-melo-store','" + safeChannel + "');document.documentElement.classList.add('melo-app');}catch(e){}})();",
            null
        );
    }

    private boolean shouldBlock(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        return (
            u.contains("zarinpal.com") ||
            u.contains("payment.zarinpal") ||
            u.contains("gateway.zarinpal") ||
            u.contains("sep.shaparak.ir") ||
            u.contains("pep.shaparak.ir") ||
            u.contains("asd.shaparak.ir") ||
            u.contains("ikc.shaparak.ir") ||
            u.contains("bpm.shaparak.ir") ||
            u.contains("pay.ir") ||
            u.contains("idpay.ir") ||
            u.contains("lessons.example/download") ||
            u.contains("/downloads/pelralin") ||
            u.contains("pelralin-direct") ||
            u.contains("pelralin.apk") ||
            u.startsWith("bazaar:") ||
            u.startsWith("myket:") ||
            u.startsWith("market:") ||
            u.contains("cafebazaar.ir") ||
            u.contains("myket.ir")
        );
    }

    private void toast() {
        // The message appears only when the hosting activity is MainActivity; otherwise the
        // navigation is still blocked, with no message.
        if (meloBridge != null && meloBridge.getActivity() instanceof MainActivity) {
            ((MainActivity) meloBridge.getActivity()).toastStoreOnly(channel);
        }
    }
}
