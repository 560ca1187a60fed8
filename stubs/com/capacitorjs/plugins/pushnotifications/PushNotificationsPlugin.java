// Stand-in for the Capacitor push-notifications plugin (not served here): relays the push token
// and the received messages of the app's messaging service to the web side, through the instance
// that the running bridge registered.
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {

    private static volatile PushNotificationsPlugin instance;

    @Override
    protected void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (instance == this) {
            instance = null;
        }
    }

    public static void onNewToken(String token) {
        PushNotificationsPlugin plugin = instance;
        if (plugin != null) {
            plugin.notifyListeners("registration", new JSObject().put("value", token));
        }
    }

    public static void sendRemoteMessage(RemoteMessage message) {
        PushNotificationsPlugin plugin = instance;
        if (plugin == null) {
            return;
        }
        JSObject data = new JSObject();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        JSObject notification = new JSObject().put("id", message.getMessageId()).put("data", data);
        RemoteMessage.Notification block = message.getNotification();
        if (block != null) {
            notification.put("title", block.getTitle()).put("body", block.getBody());
        }
        plugin.notifyListeners("pushNotificationReceived", notification);
    }
}
