package com.dalvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchStartsBridgeFirebaseChannelsAndHandsNotificationUrl() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.dalvinia.app");
        launch.putExtra("actionUrl", "https://dalvinia.app/missions/42");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.getBridge().getPlugins().keySet().containsAll(
                java.util.Arrays.asList("AppUpdatePlugin", "GpsTrackingPlugin", "PushNotifications")));
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        assertEquals(9, context.getSystemService(NotificationManager.class).getNotificationChannels().size());

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.dalvinia.app", asked.getDataString());

        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__tc_cold_start_url = 'https://dalvinia.app/missions/42';"));
    }
}
