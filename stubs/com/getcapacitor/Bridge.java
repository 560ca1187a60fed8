// Stand-in for Capacitor's Bridge: holds the WebView and the plugins, keyed by their
// @CapacitorPlugin name, and is the web side's entry to them (callPluginMethod).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // The installed plugins are registered by the bridge itself.
        registerPlugin(PushNotificationsPlugin.class);
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        String name = annotation != null ? annotation.name() : pluginClass.getSimpleName();
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.setBridge(this);
            plugins.put(name, plugin);
            plugin.load();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Plugin " + name + " cannot be created", e);
        }
    }

    public Map<String, Plugin> getPlugins() {
        return new LinkedHashMap<>(plugins);
    }

    /** The web side's call: a plugin's method by their names, answered on the call. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("Plugin " + pluginName + " is not implemented on android");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Method " + methodName + " is not implemented by " + pluginName);
            return;
        }
        try {
            // Runs the method at once on the calling thread, whereas Capacitor's Bridge posts
            // plugin calls to its own background thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.getMessage());
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
