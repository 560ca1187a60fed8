package com.dalvinia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: launches MainActivity as the Android launcher does, Robolectric being the
 * host, and prints what the app did. -DactionUrl=... makes the launch carry that URL, as a tapped
 * notification does. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String actionUrl = System.getProperty("actionUrl");
        if (actionUrl != null) {
            launch.putExtra("actionUrl", actionUrl);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Plugins on the bridge: " + activity.getBridge().getPlugins().keySet());
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel: " + channel.getId() + " - " + channel.getName());
        }
        Intent asked = shadowOf(activity).getNextStartedActivity();
        System.out.println("Asked the system to start: " + asked.getAction() + " " + asked.getDataString());
        System.out.println("Script handed to the web page: "
                + shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }
}
