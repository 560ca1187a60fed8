package com.dalvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DalviNiaFirebaseMessagingServiceTest {

    private Bridge bridge;
    private DalviNiaFirebaseMessagingService service;

    @Before
    public void startAppAndService() {
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        service = Robolectric.setupService(DalviNiaFirebaseMessagingService.class);
    }

    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void messageIsRelayedAndShownOnItsChannelWithItsUrl() throws Exception {
        PluginCall listener = WebSide.listen(bridge, "PushNotifications", "pushNotificationReceived");
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        service.onMessageReceived(message("google.message_id", "m1", "gcm.n.e", "1",
                "gcm.n.title", "Nouvelle mission", "gcm.n.body", "Fret Dakar - Thiès",
                "channelId", "transport", "href", "/missions/7", "notificationId", "mission-7"));

        assertNotNull(ShadowPowerManager.getLatestWakeLock());
        JSONObject relayed = WebSide.data(WebSide.await(listener, 1).get(0));
        assertEquals("Nouvelle mission", relayed.getString("title"));
        assertEquals("/missions/7", relayed.getJSONObject("data").getString("href"));

        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("transport", notification.getChannelId());
        assertEquals("Nouvelle mission", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fret Dakar - Thiès", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/missions/7", tap.getStringExtra("actionUrl"));
        assertEquals("/missions/7", tap.getStringExtra("targetUrl"));
        assertEquals("mission-7", tap.getStringExtra("notificationId"));

        // Data alone, same notificationId: the body comes from "message" and replaces the first.
        service.onMessageReceived(message("title", "Paiement reçu", "message", "Versement de 500 €",
                "channelId", "payments", "url", "/paiements", "notificationId", "mission-7"));
        shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("payments", shown.get(0).getChannelId());
        assertEquals("Versement de 500 €", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/paiements", shadowOf(shown.get(0).contentIntent).getSavedIntent().getStringExtra("href"));

        // Blank title and no body: the fallbacks, on the general channel.
        service.onMessageReceived(message("title", " ", "notificationId", "autre"));
        shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        Notification fallback = shown.get(0).getChannelId().equals("general") ? shown.get(0) : shown.get(1);
        assertEquals("DalviNia", fallback.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vous avez une nouvelle notification.", fallback.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenReachesRegistrationListener() throws Exception {
        PluginCall listener = WebSide.listen(bridge, "PushNotifications", "registration");

        service.onNewToken("jeton-fcm-123");

        assertEquals("jeton-fcm-123", WebSide.data(WebSide.await(listener, 1).get(0)).getString("value"));
    }
}
