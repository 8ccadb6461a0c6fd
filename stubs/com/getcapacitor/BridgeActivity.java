/*
 * Stand-in for Capacitor's BridgeActivity (the real Android library cannot be built here). onCreate
 * calls load(), which builds the Bridge from config (the bundled default when a subclass set none)
 * and shows its WebView.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    protected CapConfig config;
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    public void load() {
        if (config == null) {
            config = CapConfig.loadDefault(this);
        }
        bridge = new Bridge(this, config);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
