package com.dalvinia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.testing.TestWorkerBuilder;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GpsTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<GpsTrackingService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Runs the service that a start asked for, as the system would. */
    private GpsTrackingService runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GpsTrackingService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(GpsTrackingService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private List<WorkInfo> watchdogWork() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(GpsTrackingPlugin.WATCHDOG_WORK_NAME).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void startTrackingRunsServiceAndWatchdogThatStopEnds() throws Exception {
        BlockingQueue<String> posted = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/positions", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                posted.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            // The app's process start creates WorkManager's start-up provider.
            app.getContentResolver().acquireContentProviderClient("com.dalvinia.app.androidx-startup").close();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
            String updateUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/positions";

            PluginCall blank = WebSide.call(bridge, "GpsTrackingPlugin", "startTracking", new JSObject().put("shipmentId", " "));
            assertTrue(WebSide.rejected(blank));
            assertNull(shadowOf(app).getNextStartedService());

            PluginCall start = WebSide.call(bridge, "GpsTrackingPlugin", "startTracking", new JSObject()
                    .put("shipmentId", "EXP-17").put("requestId", "REQ-3").put("updateUrl", updateUrl));
            assertEquals("started", WebSide.answer(start).getString("status"));

            GpsTrackingService running = runStartedService();
            assertTrue(GpsTrackingService.isServiceRunning());
            assertNotNull(shadowOf(running).getLastForegroundNotification());

            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(14.6937);
            fix.setLongitude(-17.4441);
            fix.setAccuracy(8f);
            fix.setTime(1765000000000L);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            String request = posted.poll(20, TimeUnit.SECONDS);
            assertNotNull(request);
            assertTrue(request, request.startsWith("POST "));
            JSONObject position = new JSONObject(request.substring(5));
            assertEquals("EXP-17", position.getString("shipmentId"));
            assertEquals("REQ-3", position.getString("requestId"));
            assertEquals(14.6937, position.getDouble("latitude"), 1e-9);
            assertEquals(-17.4441, position.getDouble("longitude"), 1e-9);
            assertEquals(8.0, position.getDouble("accuracy"), 1e-6);
            assertEquals(1765000000000L, position.getLong("timestamp"));

            List<WorkInfo> work = watchdogWork();
            assertEquals(1, work.size());
            assertFalse(work.get(0).getState().isFinished());
            WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                    .getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString())).get();
            assertEquals("EXP-17", spec.input.getString(GpsWatchdogWorker.KEY_SHIPMENT_ID));
            assertEquals("REQ-3", spec.input.getString(GpsWatchdogWorker.KEY_REQUEST_ID));
            assertEquals(updateUrl, spec.input.getString(GpsWatchdogWorker.KEY_UPDATE_URL));

            PluginCall stop = WebSide.call(bridge, "GpsTrackingPlugin", "stopTracking", new JSObject());
            assertEquals("stopped", WebSide.answer(stop).getString("status"));
            assertEquals(GpsTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(WorkInfo.State.CANCELLED, watchdogWork().get(0).getState());
        } finally {
            server.stop(0);
        }
    }

    private ListenableWorker.Result runWatchdog(Context context, Data input) {
        return TestWorkerBuilder.from(context, GpsWatchdogWorker.class, Executors.newSingleThreadExecutor())
                .setInputData(input).build().doWork();
    }

    @Test
    public void watchdogRestartsOnlyADeadServiceOfAShipment() {
        Data shipment = new Data.Builder()
                .putString(GpsWatchdogWorker.KEY_SHIPMENT_ID, "EXP-17")
                .putString(GpsWatchdogWorker.KEY_UPDATE_URL, "https://api.dalvinia.app/positions")
                .build();

        assertEquals(ListenableWorker.Result.success(), runWatchdog(app, Data.EMPTY));
        assertNull(shadowOf(app).getNextStartedService());

        service = Robolectric.buildService(GpsTrackingService.class).create();
        assertEquals(ListenableWorker.Result.success(), runWatchdog(app, shipment));
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
        service = null;
        assertFalse(GpsTrackingService.isServiceRunning());

        assertEquals(ListenableWorker.Result.success(), runWatchdog(app, shipment));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("com.dalvinia.app.action.START_GPS", restart.getAction());
        assertEquals("EXP-17", restart.getStringExtra("extra_shipment_id"));
        assertEquals("https://api.dalvinia.app/positions", restart.getStringExtra("extra_update_url"));
        assertFalse(restart.hasExtra("extra_request_id"));

        Context refusing = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public ComponentName startForegroundService(Intent intent) {
                throw new IllegalStateException("démarrage au premier plan refusé");
            }
        };
        assertEquals(ListenableWorker.Result.retry(), runWatchdog(refusing, shipment));
    }
}
