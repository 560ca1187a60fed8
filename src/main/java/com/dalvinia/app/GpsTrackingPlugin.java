package com.dalvinia.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

/**
 * GpsTrackingPlugin : plugin natif qui expose startTracking / stopTracking à JavaScript
 * via le bridge Capacitor.
 *
 * Démarre GpsTrackingService au premier plan pour une expédition et programme
 * GpsWatchdogWorker, qui le redémarre s'il est tué.
 */
@CapacitorPlugin(name = "GpsTrackingPlugin")
public class GpsTrackingPlugin extends Plugin {

    private static final String TAG = "GpsTrackingPlugin";

    /**
     * Unique work name: a new start replaces the earlier watchdog, and stop cancels it.
     */
    static final String WATCHDOG_WORK_NAME = "gps_watchdog";

    @PluginMethod
    public void startTracking(PluginCall call) {
        String shipmentId = call.getString("shipmentId");
        if (shipmentId == null || shipmentId.trim().isEmpty()) {
            call.reject("Identifiant d'expédition requis");
            return;
        }
        String requestId = call.getString("requestId");
        String updateUrl = call.getString("updateUrl");

        try {
            Context ctx = getContext();
            ContextCompat.startForegroundService(ctx, GpsTrackingService.startIntent(ctx, shipmentId, requestId, updateUrl));

            // Le watchdog relit ces valeurs pour redémarrer le service s'il meurt.
            // 15 minutes is the shortest period WorkManager allows.
            Data input = new Data.Builder()
                    .putString(GpsWatchdogWorker.KEY_SHIPMENT_ID, shipmentId)
                    .putString(GpsWatchdogWorker.KEY_REQUEST_ID, requestId)
                    .putString(GpsWatchdogWorker.KEY_UPDATE_URL, updateUrl)
                    .build();
            PeriodicWorkRequest watchdog = new PeriodicWorkRequest.Builder(GpsWatchdogWorker.class, 15, TimeUnit.MINUTES)
                    .setInputData(input)
                    .build();
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WATCHDOG_WORK_NAME,
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, watchdog);

            JSObject ret = new JSObject();
            ret.put("status", "started");
            ret.put("shipmentId", shipmentId);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "startTracking failed", e);
            call.reject("Impossible de démarrer le suivi GPS: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopTracking(PluginCall call) {
        try {
            Context ctx = getContext();
            ctx.stopService(new Intent(ctx, GpsTrackingService.class));
            WorkManager.getInstance(ctx).cancelUniqueWork(WATCHDOG_WORK_NAME);

            JSObject ret = new JSObject();
            ret.put("status", "stopped");
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "stopTracking failed", e);
            call.reject("Impossible d'arrêter le suivi GPS: " + e.getMessage());
        }
    }
}
