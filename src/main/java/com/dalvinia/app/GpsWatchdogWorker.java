package com.dalvinia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WATCHDOG GPS
 *
 * Worker exécuté par WorkManager.
 *
 * Si GpsTrackingService est mort → redémarre immédiatement.
 * Si GpsTrackingService est vivant → ne fait rien.
 */
public class GpsWatchdogWorker extends Worker {

    private static final String TAG = "GpsWatchdogWorker";

    /**
     * These keys must match the input Data set when the work is enqueued. The intent extra names
     * are separate: GpsTrackingService.startIntent sets them.
     */
    public static final String KEY_SHIPMENT_ID = "shipment_id";
    public static final String KEY_REQUEST_ID  = "request_id";
    public static final String KEY_UPDATE_URL  = "update_url";

    public GpsWatchdogWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        // Lire les paramètres depuis les données d'entrée du Worker
        String shipmentId = getInputData().getString(KEY_SHIPMENT_ID);
        String requestId  = getInputData().getString(KEY_REQUEST_ID);
        String updateUrl  = getInputData().getString(KEY_UPDATE_URL);

        // A missing or blank shipment id returns success, not failure, so WorkManager neither
        // retries nor backs off.
        if (shipmentId == null || shipmentId.trim().isEmpty()) {
            Log.d(TAG, "Watchdog: No active shipment — nothing to do");
            return Result.success(); // Pas de mission active, rien à faire
        }

        // Vérifier si le service GPS est vivant
        if (GpsTrackingService.isServiceRunning()) {
            Log.d(TAG, "Watchdog: GpsTrackingService is alive — OK");
            return Result.success();
        }

        // Le service est mort → le redémarrer
        Log.w(TAG, "Watchdog: GpsTrackingService was killed — restarting for shipment: " + shipmentId);

        Intent serviceIntent = GpsTrackingService.startIntent(context, shipmentId, requestId, updateUrl);

        try {
            // From Android O, starting the service from the background must use
            // startForegroundService. The service must then call startForeground promptly or the
            // system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.i(TAG, "Watchdog: GpsTrackingService restarted successfully");
        } catch (Exception e) {
            // Returning retry lets WorkManager run the worker again later with its backoff. The
            // system can refuse a foreground start from the background.
            Log.e(TAG, "Watchdog: Failed to restart GpsTrackingService: " + e.getMessage());
            // Demander à WorkManager de réessayer plus tard
            return Result.retry();
        }

        return Result.success();
    }
}
