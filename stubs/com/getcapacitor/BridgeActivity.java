// Stand-in for Capacitor's BridgeActivity: the activity that creates the Bridge, with a WebView as
// its content view, registers the app's plugins with it and hands its destruction to them.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView);
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        // Needs the bridge that onCreate makes, whereas Capacitor's BridgeActivity queues plugins
        // registered before super.onCreate.
        bridge.registerPlugin(pluginClass);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bridge != null) {
            bridge.onDestroy();
        }
    }
}
