/*
 * Hosts the Capacitor web view and prepares the native side around it. It registers the update and
 * GPS plugins, installs Firebase App Check with the Play Integrity provider, and keeps nine
 * notification channels present with sound and high importance. It also asks to be exempted from
 * battery optimization on each creation. Launch and re-launch intents are scanned for the target
 * URL that the FCM service puts into each notification's tap intent. That URL reaches the page
 * through storage, a global, an event and an optional navigate function, while the back key walks
 * web history before leaving.
 */
package com.dalvinia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

/**
 * MainActivity
 * Point d'entrée de l'application Native Android (Capacitor Wrapper).
 */
public class MainActivity extends BridgeActivity {

    /**
     * Time of the last back press that showed the exit toast; because it starts at 0, the first
     * press always shows the toast instead of leaving.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enregistrer les plugins de mise à jour et de suivi GPS
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(GpsTrackingPlugin.class);

        // Initialiser Firebase + App Check — TRÈS TÔT dans le cycle de vie
        try {
            // Firebase and App Check setup share one try, so a failure in either only logs and the
            // activity keeps starting.
            FirebaseApp.initializeApp(this);
            FirebaseAppCheck firebaseAppCheck = FirebaseAppCheck.getInstance();
            firebaseAppCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance()
            );
        } catch (Exception e) {
            Log.e("MainActivity", "AppCheck init error: " + e.getMessage());
        }

        // Runs before the battery prompt and intent handling, so the channels exist before
        // anything else in startup.
        setupNotificationChannels();

        // Demander l'exemption d'optimisation de la batterie
        requestBatteryOptimizationExemption();

        // Vérifier si l'application a été lancée depuis une notification native
        handleNotificationIntent(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated on every return to the foreground, so channels whose sound was removed or whose
        // importance was lowered in system settings are deleted and recreated here.
        setupNotificationChannels();
    }

    @Override
    public void onBackPressed() {
        // Web history comes first: while the web view can go back, the key never leaves the page.
        if (getBridge() != null && getBridge().getWebView() != null && getBridge().getWebView().canGoBack()) {
            getBridge().getWebView().goBack();
        } else {
            long currentTime = System.currentTimeMillis();
            // Two presses under 2000 ms apart send the task to the background without finishing
            // the activity. Presses at 10000 and 11500 ms background the app, while 10000 then
            // 12500 shows the toast again and restarts the window.
            if (currentTime - lastBackPressTime < 2000) {
                moveTaskToBack(true);
            } else {
                lastBackPressTime = currentTime;
                Toast.makeText(this, "Appuyez encore une fois pour quitter", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this tap's intent rather than the one that
        // first launched the activity.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    /**
     * Intercepte et exécute les redirections de deep linking depuis la notification
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String actionUrl = null;
                // Only the first present key is read, in the same order the FCM service uses. If
                // that value is not a string, getString yields null and later keys are not
                // consulted.
                if (extras.containsKey("actionUrl")) {
                    actionUrl = extras.getString("actionUrl");
                } else if (extras.containsKey("href")) {
                    actionUrl = extras.getString("href");
                } else if (extras.containsKey("url")) {
                    actionUrl = extras.getString("url");
                } else if (extras.containsKey("targetUrl")) {
                    actionUrl = extras.getString("targetUrl");
                }

                // Whitespace-only values are ignored; the trimmed URL is held in a final local for
                // the Runnable.
                if (actionUrl != null && !actionUrl.trim().isEmpty()) {
                    final String finalUrl = actionUrl.trim();
                    Log.i("MainActivity", "Notification clicked with target URL: " + finalUrl);
                    
                    // With no bridge or web view yet, nothing is done for this intent.
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        // Posting queues the script on the web view's UI thread, where
                        // evaluateJavascript must run, behind work already queued there.
                        getBridge().getWebView().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Échapper l'URL pour l'insérer dans une chaîne JS entre apostrophes
                                    String safeUrl = finalUrl.replace("\\", "\\\\")
                                            .replace("'", "\\'")
                                            .replace("\n", "\\n")
                                            .replace("\r", "\\r")
                                            .replace("\u2028", "\\u2028")
                                            .replace("\u2029", "\\u2029");
                                    // Backslashes are escaped before quotes and line breaks, so
                                    // the backslashes added for those are not doubled; an input
                                    // it's becomes it\'s. The URL is passed on four ways: both
                                    // storages under one key (storage errors ignored), the
                                    // __tc_cold_start_url global, a tc_notification_navigate
                                    // event, and __tc_navigate when the page defines it.
                                    String js = "(function(){" +
                                        "try { " +
                                        " localStorage.setItem('tc_pending_notification_redirect', '" + safeUrl + "');" +
                                        " sessionStorage.setItem('tc_pending_notification_redirect', '" + safeUrl + "'); " +
                                        "} catch(e){}" +
                                        "window.__tc_cold_start_url = '" + safeUrl + "';" +
                                        "window.dispatchEvent(new CustomEvent('tc_notification_navigate', { detail: { url: '" + safeUrl + "' } }));" +
                                        "if (typeof window.__tc_navigate === 'function') { window.__tc_navigate('" + safeUrl + "'); }" +
                                        "})();";
                                    // The null callback discards the script's result.
                                    getBridge().getWebView().evaluateJavascript(js, null);
                                } catch (Exception execEx) {
                                    Log.w("MainActivity", "Error evaluating deep link JS: " + execEx.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Runs on every onCreate: while the app is not exempt, the system prompt opens each time, and
     * a failure to start it is only logged.
     */
    private void requestBatteryOptimizationExemption() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            String packageName = getPackageName();
            if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.w("MainActivity", "Battery exemption request note: " + e.getMessage());
        }
    }

    /**
     * Runs from both onCreate and onResume and only on Android 8.0 and later; it sets up the same
     * nine ids as the FCM service with identical settings.
     */
    private void setupNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                long[] longVibration = { 0, 350, 200, 350 };

                // Supprimer les canaux existants sans son ou à importance insuffisante
                String[] channelIds = { "urgent", "messages", "transport", "delivery", "payments", "documents", "general", "fcm_fallback_notification_channel", "default" };
                // A channel is deleted when it has no sound or an importance below
                // IMPORTANCE_HIGH. The per-id try keeps one failing lookup or delete from stopping
                // the rest of the loop.
                for (String id : channelIds) {
                    try {
                        NotificationChannel existing = nm.getNotificationChannel(id);
                        if (existing != null) {
                            if (existing.getSound() == null || existing.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
                                nm.deleteNotificationChannel(id);
                            }
                        }
                    } catch (Exception ignored) {}
                }

                createChannel(nm, "urgent", "Urgences & Incidents", "Alertes critiques, pannes, urgences de sécurité",
                        NotificationManager.IMPORTANCE_HIGH, Color.RED, defaultSoundUri, audioAttributes, longVibration);

                createChannel(nm, "messages", "Messages & Conversations", "Messagerie instantanée, contacts conducteurs et dispatchers",
                        NotificationManager.IMPORTANCE_HIGH, Color.BLUE, defaultSoundUri, audioAttributes, longVibration);

                createChannel(nm, "transport", "Transports & Missions", "Attributions de fret, départs de convois, alertes missions",
                        NotificationManager.IMPORTANCE_HIGH, Color.rgb(249, 115, 22), defaultSoundUri, audioAttributes, longVibration);

                createChannel(nm, "delivery", "Livraisons & Colis", "Suivi de livraison, preuves de dépôt, confirmations réceptions",
                        NotificationManager.IMPORTANCE_HIGH, Color.rgb(16, 185, 129), defaultSoundUri, audioAttributes, longVibration);

                createChannel(nm, "payments", "Paiements & Transactions", "Versements, séquestres débloqués, facturation",
                        NotificationManager.IMPORTANCE_HIGH, Color.rgb(139, 92, 246), defaultSoundUri, audioAttributes, longVibration);

                createChannel(nm, "documents", "Documents & Validation", "Validation de pièces administratives, renouvellements licences",
                        NotificationManager.IMPORTANCE_HIGH, Color.rgb(99, 102, 241), defaultSoundUri, audioAttributes, longVibration);

                createChannel(nm, "general", "Informations Générales", "Notifications système et annonces",
                        NotificationManager.IMPORTANCE_HIGH, Color.rgb(245, 158, 11), defaultSoundUri, audioAttributes, longVibration);

                createChannel(nm, "fcm_fallback_notification_channel", "DalviNia Alertes", "Notifications et alertes d'arrière-plan DalviNia",
                        NotificationManager.IMPORTANCE_HIGH, Color.rgb(245, 158, 11), defaultSoundUri, audioAttributes, longVibration);
                createChannel(nm, "default", "DalviNia", "Notifications DalviNia",
                        NotificationManager.IMPORTANCE_HIGH, Color.rgb(245, 158, 11), defaultSoundUri, audioAttributes, longVibration);
            }
        }
    }

    private void createChannel(NotificationManager nm, String id, String name, String desc, int importance, int color, Uri soundUri, AudioAttributes audioAttributes, long[] longVibration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A second per-id check before creating the channel: a channel that has a sound stays
            // in place, and the create call below refreshes only its name and description.
            NotificationChannel existing = nm.getNotificationChannel(id);
            if (existing != null && existing.getSound() == null) {
                try {
                    nm.deleteNotificationChannel(id);
                } catch (Exception ignored) {}
            }

            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(desc);
            channel.enableLights(true);
            channel.setLightColor(color);
            channel.enableVibration(true);
            channel.setVibrationPattern(longVibration);
            channel.setSound(soundUri, audioAttributes);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            // For a new id this registers the full settings; for an existing id the sound,
            // vibration and lights stay as the system already holds them.
            nm.createNotificationChannel(channel);
        }
    }
}
