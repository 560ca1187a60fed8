// Stand-in for Capacitor's Plugin: the base of the app's native plugins. The web side listens to
// a plugin's events through its addListener method; each notifyListeners answers those calls.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Called once the bridge has created and registered the plugin. */
    protected void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /**
     * Listening calls are only added here, never removed. The stub has no removeAllListeners,
     * which Capacitor's Plugin offers to the web side.
     */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        if (eventName == null) {
            call.reject("eventName requis");
            return;
        }
        synchronized (listeners) {
            listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }

    protected void handleOnDestroy() {
    }
}
