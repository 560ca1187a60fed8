package com.dalvinia.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SERVICE GPS
 *
 * Service de premier plan qui suit la position GPS d'une expédition et envoie
 * chaque position au serveur (updateUrl). Redémarré par GpsWatchdogWorker s'il meurt.
 */
public class GpsTrackingService extends Service implements LocationListener {

    private static final String TAG = "GpsTrackingService";

    public static final String ACTION_START_GPS = "com.dalvinia.app.action.START_GPS";
    public static final String ACTION_STOP_GPS  = "com.dalvinia.app.action.STOP_GPS";

    public static final String EXTRA_SHIPMENT_ID = "extra_shipment_id";
    public static final String EXTRA_REQUEST_ID  = "extra_request_id";
    public static final String EXTRA_UPDATE_URL  = "extra_update_url";

    private static final int NOTIFICATION_ID = 7301;
    // Une position toutes les 10 secondes ou tous les 10 mètres
    private static final long MIN_TIME_MS = 10000L;
    private static final float MIN_DISTANCE_M = 10f;

    /**
     * Read by the watchdog from a WorkManager thread, so volatile.
     */
    private static volatile boolean running = false;

    private volatile String shipmentId;
    private volatile String requestId;
    private volatile String updateUrl;

    private LocationManager locationManager;
    private ExecutorService sender;

    public static boolean isServiceRunning() {
        return running;
    }

    /**
     * Intent de démarrage, pour le plugin comme pour le watchdog. A null request id or update URL
     * is left out of the intent rather than sent as an empty extra.
     */
    static Intent startIntent(Context context, String shipmentId, String requestId, String updateUrl) {
        Intent intent = new Intent(context, GpsTrackingService.class);
        intent.setAction(ACTION_START_GPS);
        intent.putExtra(EXTRA_SHIPMENT_ID, shipmentId);
        if (requestId != null) intent.putExtra(EXTRA_REQUEST_ID, requestId);
        if (updateUrl != null) intent.putExtra(EXTRA_UPDATE_URL, updateUrl);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        sender = Executors.newSingleThreadExecutor();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP_GPS.equals(intent.getAction())) {
            Log.i(TAG, "Arrêt du suivi GPS demandé");
            stopSelf();
            return START_NOT_STICKY;
        }

        if (intent != null) {
            shipmentId = intent.getStringExtra(EXTRA_SHIPMENT_ID);
            requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
            updateUrl = intent.getStringExtra(EXTRA_UPDATE_URL);
        }

        // startForeground must follow startForegroundService promptly, or the system stops the
        // service, so it comes before anything else.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        Log.i(TAG, "Suivi GPS démarré pour l'expédition : " + shipmentId);

        startLocationUpdates();

        // Le système redémarre le service avec le même intent s'il le tue
        return START_REDELIVER_INTENT;
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, "transport")
                .setSmallIcon(R.drawable.ic_stat_dalvinia)
                .setContentTitle("Suivi GPS actif")
                .setContentText("Expédition " + (shipmentId != null ? shipmentId : "") + " : position partagée")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    private void startLocationUpdates() {
        if (locationManager == null) {
            Log.e(TAG, "LocationManager indisponible");
            return;
        }
        try {
            // A restart for another shipment replaces the earlier registration.
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "Permission de localisation manquante : " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Erreur démarrage localisation : " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        final String url = updateUrl;
        // Without an update URL the position is not sent anywhere.
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        try {
            final JSONObject payload = new JSONObject();
            payload.put("shipmentId", shipmentId);
            payload.put("requestId", requestId);
            payload.put("latitude", location.getLatitude());
            payload.put("longitude", location.getLongitude());
            payload.put("accuracy", location.getAccuracy());
            payload.put("timestamp", location.getTime());
            // The network call runs on the sender thread, never on the main thread.
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    sendPosition(url.trim(), payload);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Position non envoyée : " + e.getMessage());
        }
    }

    private void sendPosition(String url, JSONObject payload) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
            }
            int responseCode = connection.getResponseCode();
            // A refused position is only logged. Tracking goes on with the next one.
            if (responseCode < 200 || responseCode >= 300) {
                Log.w(TAG, "Position refusée par le serveur : HTTP " + responseCode);
            }
        } catch (Exception e) {
            Log.w(TAG, "Erreur réseau envoi position : " + e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (sender != null) {
            sender.shutdown();
        }
        Log.i(TAG, "Suivi GPS arrêté");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
