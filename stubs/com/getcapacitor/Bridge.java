/*
 * Stand-in for Capacitor's Bridge (the real Android library cannot be built here). Creates the
 * WebView with JavaScript enabled, applies the configured user agent and loads the config's
 * server URL.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Bridge {
    private final WebView webView;
    private final String serverUrl;

    public Bridge(Activity activity, CapConfig config) {
        this.serverUrl = config.getServerUrl();
        this.webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        String userAgent = config.getOverriddenUserAgentString();
        if (userAgent == null && config.getAppendedUserAgentString() != null) {
            userAgent = settings.getUserAgentString() + " " + config.getAppendedUserAgentString();
        }
        if (userAgent != null) {
            settings.setUserAgentString(userAgent);
        }
        webView.setWebViewClient(new WebViewClient());
        if (serverUrl != null) {
            webView.loadUrl(serverUrl);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
