/*
 * Receives Firebase Cloud Messaging events, hands each one to the Capacitor push plugin and also
 * shows it as a sounding system notification. Each incoming message takes a three-second partial
 * wake lock and is relayed to the plugin. It is then turned into a notification whose title, body,
 * channel and tap target come from the FCM notification block first and the data map second. The
 * tap target and every data entry travel as extras on an intent to MainActivity, which reads them
 * back to steer the web view. The nine channel ids are registered when the service starts and
 * again before each post.
 */
package com.dalvinia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * DalviNiaFirebaseMessagingService
 *
 * Service d'écoute des notifications FCM.
 * Affiche nativement la notification dans la barre système Android.
 */
public class DalviNiaFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Log tag for every line this service writes, so filtering logcat on it shows token, wake-lock
     * and notification events together.
     */
    private static final String TAG = "DalviNiaFCM";

    /**
     * Runs once per service instance before any callback, so a message handled right after process
     * start already finds the channels registered on Android 8.0 and later.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // S'assurer que les canaux de notifications sont instanciés au démarrage du service
        createNotificationChannels();
    }

    /**
     * Déclenché quand Firebase rafraîchit ou génère le jeton FCM.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.i(TAG, "Nouveau jeton FCM généré: " + token);

        // Propager le jeton au plugin Capacitor pour qu'il soit transmis au front-end
        try {
            // Static relay into the Capacitor push plugin; the catch keeps a plugin failure from
            // breaking token refresh, after which the token is only logged.
            PushNotificationsPlugin.onNewToken(token);
        } catch (Exception e) {
            Log.w(TAG, "Erreur relaying token to Capacitor plugin: " + e.getMessage());
        }
    }

    /**
     * Déclenché quand un message FCM arrive.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.i(TAG, "Message FCM reçu. From: " + remoteMessage.getFrom());

        // Réveiller brièvement l'appareil
        wakeDeviceUp();

        // 1. Transférer les données de la notification au plugin Capacitor
        try {
            // The plugin relay runs before the native display and has its own catch, so the system
            // notification is still shown when the plugin throws.
            PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
        } catch (Exception e) {
            Log.w(TAG, "Erreur relaying message to Capacitor plugin: " + e.getMessage());
        }

        // 2. Afficher nativement la notification sonore sur la tablette/téléphone Android
        displaySystemNotification(remoteMessage);
    }

    /**
     * Maintient brièvement le processeur éveillé pour traiter la notification
     */
    private void wakeDeviceUp() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // Crée un PARTIAL_WAKE_LOCK pendant 3 secondes
                PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DalviNia:FCMWakeLock");
                // The timed acquire releases itself after 3000 ms, so no release call is needed; a
                // second message inside that window creates and takes a separate lock.
                wakeLock.acquire(3000L);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so the relay and display steps still run.
            Log.w(TAG, "WakeLock warning: " + e.getMessage());
        }
    }

    /**
     * Extrait les champs du message pour configurer et déclencher la notification système
     */
    private void displaySystemNotification(RemoteMessage remoteMessage) {
        // The whole build-and-post sequence sits in one try, so an unexpected exception drops this
        // one notification with an error log instead of ending the service.
        try {
            Map<String, String> data = remoteMessage.getData();
            RemoteMessage.Notification fcmNotif = remoteMessage.getNotification();

            // Priorité 1 : Balises de haut niveau FCM Notification (si le backend utilise "notification")
            // Priorité 2 : Contenu du payload "data"
            String title = null;
            String body = null;

            // Notification-block fields win; a data value is looked up only when the matching
            // field is still null.
            if (fcmNotif != null) {
                title = fcmNotif.getTitle();
                body = fcmNotif.getBody();
            }

            // A blank but non-null notification title blocks the data lookup: a notification title
            // "" with data title "Hello" leaves "", which the fallback below turns into
            // "DalviNia".
            if (title == null && data != null) {
                title = data.get("title");
            }
            // The body falls back to data "body" and then "message", so a data map holding only
            // message "Hi" gives body "Hi".
            if (body == null && data != null) {
                body = data.get("body");
                if (body == null) {
                    body = data.get("message");
                }
            }

            // Valeurs de repli si l'émetteur n'a pas inclus les balises textuelles
            if (title == null || title.trim().isEmpty()) {
                title = "DalviNia";
            }
            if (body == null || body.trim().isEmpty()) {
                body = "Vous avez une nouvelle notification.";
            }

            // ID du canal (par défaut "general")
            String channelId = "general";
            // A data channelId beats the notification block's channel id. An id that matches none
            // of the nine channels registered below gets no channel, and Android 8.0 and later
            // then do not display the notification.
            if (data != null && data.containsKey("channelId")) {
                channelId = data.get("channelId");
            } else if (fcmNotif != null && fcmNotif.getChannelId() != null) {
                channelId = fcmNotif.getChannelId();
            }

            // URL pour la redirection
            String targetUrl = "";
            // Keys are checked in the same order MainActivity reads extras back: actionUrl, href,
            // url, targetUrl. Only the first present key is used, and targetUrl stays "" when none
            // is present.
            if (data != null) {
                if (data.containsKey("actionUrl")) {
                    targetUrl = data.get("actionUrl");
                } else if (data.containsKey("href")) {
                    targetUrl = data.get("href");
                } else if (data.containsKey("url")) {
                    targetUrl = data.get("url");
                } else if (data.containsKey("targetUrl")) {
                    targetUrl = data.get("targetUrl");
                }
            }

            // Re-registering before each post restores channels that MainActivity deleted since
            // onCreate. For an id that already exists, createNotificationChannel only refreshes
            // its name and description.
            createNotificationChannels();

            // Intent de retour immédiat dans l'application sur appui de la notification
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP hands the tap to a running MainActivity through
            // onNewIntent instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The chosen URL is written under all three names MainActivity checks, whichever name
            // the sender used.
            if (!targetUrl.isEmpty()) {
                intent.putExtra("actionUrl", targetUrl);
                intent.putExtra("targetUrl", targetUrl);
                intent.putExtra("href", targetUrl);
            }
            // Data entries are copied afterwards and overwrite same-named extras set above. Data
            // with actionUrl "/a" and href "/b" gives extras actionUrl "/a", targetUrl "/a" and
            // href "/b", and MainActivity still reads actionUrl first.
            if (data != null) {
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }

            // The request code is the clock modulo 100000; a clock value ending in 123456 gives
            // 23456. Extras do not count toward PendingIntent identity, so differing codes keep
            // FLAG_UPDATE_CURRENT from rewriting an earlier notification's extras. FLAG_IMMUTABLE
            // supplies the mutability flag Android 12 requires.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % 100000L),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Sound, vibration and priority set on this builder take effect before Android 8.0;
            // from 8.0 the channel's own settings apply instead.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Construction de la notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_dalvinia)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_MAX) // Priorité maximale
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Visible même écran verrouillé
                    .setAutoCancel(true) // Disparaît au clic
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{0, 350, 200, 350})
                    .setColor(Color.parseColor("#F59E0B"))
                    .setContentIntent(pendingIntent);

            // Utiliser l'icône de l'application comme grande icône
            try {
                // The launcher bitmap is optional: a null decode or any exception leaves only the
                // small icon.
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);
                }
            } catch (Exception ignored) {}

            // The default id is the clock modulo Integer.MAX_VALUE, non-negative for a positive
            // time, so each message normally becomes a new notification.
            int notifId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            // A sender-supplied notificationId becomes the absolute value of its string hash, so
            // repeats of one id replace the shown notification: "42" hashes to 52*31+50 = 1662.
            if (data != null && data.containsKey("notificationId")) {
                try {
                    // Utilise l'ID fourni pour remplacer une notification déjà affichée avec le même ID
                    notifId = Math.abs(data.get("notificationId").hashCode());
                } catch (Exception ignored) {}
            }

            NotificationManagerCompat.from(this).notify(notifId, builder.build());
            Log.i(TAG, "Notification système affichée avec succès : " + title + " [" + channelId + "]");

        } catch (Exception e) {
            Log.e(TAG, "Erreur affichage notification système: " + e.getMessage(), e);
        }
    }

    /**
     * Crée les catégories de notifications (Channels) pour Android 8.0+.
     */
    private void createNotificationChannels() {
        // Channels exist only from Android 8.0 (API 26); on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // Milliseconds: no delay, 350 on, 200 off, 350 on, matching the builder's
                // setVibrate pattern.
                long[] longVibration = { 0, 350, 200, 350 };

                // All nine channels use IMPORTANCE_HIGH and the default notification sound and
                // differ only in texts and light colour; "general" is also the fallback id used
                // when building notifications.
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

    /**
     * Builds one channel with lights, vibration, sound and public lock-screen visibility. Android
     * keeps a channel's sound and vibration once it is created, so later calls for an existing id
     * change only its name and description.
     */
    private void createChannel(NotificationManager nm, String id, String name, String desc, int importance, int color, Uri soundUri, AudioAttributes audioAttributes, long[] longVibration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(desc);
            channel.enableLights(true);
            channel.setLightColor(color);
            channel.enableVibration(true);
            channel.setVibrationPattern(longVibration);
            channel.setSound(soundUri, audioAttributes);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }
    }
}
