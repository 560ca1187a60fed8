/*
 * Drives MainActivity through Robolectric and checks what its lifecycle leaves in the app: bridge
 * plugins, a Firebase app, notification channels, started activities and the script evaluated in
 * the bridge's WebView. Each test builds a fresh activity with setup(), which runs create, start
 * and resume. Tests idle the main looper before reading evaluated script, so that work posted to
 * it has run.
 */
package com.dalvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;


import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchStartsBridgeFirebaseChannelsAndHandsNotificationUrl() {
        // The app's own launcher intent, carrying an actionUrl extra that must come back to the
        // page as the cold-start URL.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.dalvinia.app");
        launch.putExtra("actionUrl", "https://dalvinia.app/missions/42");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(activity.getBridge().getPlugins().keySet().containsAll(
                java.util.Arrays.asList("AppUpdatePlugin", "GpsTrackingPlugin", "PushNotifications")));
        assertFalse(FirebaseApp.getApps(activity).isEmpty());
        // Exactly nine channels must exist after one launch, so adding or dropping a channel in
        // the activity breaks this count.
        assertEquals(9, context.getSystemService(NotificationManager.class).getNotificationChannels().size());

        // getNextStartedActivity takes the oldest started intent not yet read, so the
        // battery-optimization request must be the first activity the launch started.
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:com.dalvinia.app", asked.getDataString());

        // getLastEvaluatedJavascript keeps only the latest script, so the cold-start assignment
        // must be in the last script evaluated once the queue drains.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__tc_cold_start_url = 'https://dalvinia.app/missions/42';"));
    }

    @Test
    public void resumeMakesLostChannelAgainWithSoundAndHighImportance() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // The channel is deleted behind the activity's back. The pause and resume below must
        // recreate it, so the repair cannot happen only at creation.
        nm.deleteNotificationChannel("transport");

        controller.pause().resume();

        NotificationChannel repaired = nm.getNotificationChannel("transport");
        assertNotNull(repaired.getSound());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, repaired.getImportance());
    }

    @Test
    public void backWalksHistoryThenNeedsTwoPressesToLeave() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // With history, a press goes back once in the WebView and shows no toast, so walking the
        // history does not arm the exit.
        webView.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertNull(ShadowToast.getLatestToast());

        // Without history, the first press only shows the exit toast and keeps the task. The
        // second press moves the task to the back rather than finishing the activity.
        webView.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("Appuyez encore une fois pour quitter", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void notificationTapHandsEscapedUrlToRunningPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView webView = shadowOf(controller.get().getBridge().getWebView());

        // A blank href evaluates nothing. The null also shows that the plain launch by setup()
        // evaluated no script.
        controller.newIntent(new Intent().putExtra("href", " "));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(webView.getLastEvaluatedJavascript());

        // Worked example: the href l'\entrepôt, a line break, then fin must reach the JavaScript
        // string as l\'\\entrepôt\nfin. The quote and the backslash are each escaped, the newline
        // becomes \n and ô is kept. The same script must also fire the event, call __tc_navigate
        // and store the URL in localStorage.
        controller.newIntent(new Intent().putExtra("href", "/suivi?nom=l'\\entrep\u00f4t\nfin"));
        shadowOf(Looper.getMainLooper()).idle();
        String js = webView.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__tc_cold_start_url = '/suivi?nom=l\\'\\\\entrep\u00f4t\\nfin';"));
        assertTrue(js, js.contains("new CustomEvent('tc_notification_navigate'"));
        assertTrue(js, js.contains("window.__tc_navigate('/suivi"));
        assertTrue(js, js.contains("localStorage.setItem('tc_pending_notification_redirect'"));

        // With both extras present, actionUrl wins, so /a is handed over and not /b.
        controller.newIntent(new Intent().putExtra("href", "/b").putExtra("actionUrl", "/a"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(webView.getLastEvaluatedJavascript().contains("__tc_cold_start_url = '/a'"));
    }
}
