/*
 * Foreground location service that, while started, receives high-accuracy location updates and
 * posts each one as a one-point batch for the current trip. It also stores an on/off tracking flag
 * locally and sends it to the server. Both start and stop deliver an intent to onStartCommand,
 * which branches on its action. Repeated starts are harmless because startTracking keeps a single
 * callback. Each network call runs on a new thread and ignores every exception, so uploads do not
 * report success or failure back here.
 */
package com.garmetix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackService extends Service {
    /**
     * onStartCommand compares against these; any action other than ACTION_STOP starts tracking.
     */
    public static final String ACTION_START = "com.garmetix.app.TRACK_START";
    public static final String ACTION_STOP = "com.garmetix.app.TRACK_STOP";
    private static final String CH = "sjzd_track";
    /**
     * startForeground always reuses this id, so repeated starts update one notification instead of
     * adding new ones.
     */
    private static final int NID = 1001;

    private FusedLocationProviderClient fused;
    private LocationCallback callback;
    /**
     * Previous accepted location, used only to derive speed when the next one reports none;
     * updated only for locations that pass the trip check.
     */
    private Location last;

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, TrackService.class);
        i.setAction(ACTION_START);
        // From Android O an app in the background must use startForegroundService, and the service
        // must then call startForeground promptly, which onStartCommand does before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    public static void stop(Context ctx) {
        Intent i = new Intent(ctx, TrackService.class);
        i.setAction(ACTION_STOP);
        // Stopping also goes through onStartCommand instead of stopService, so stopTracking clears
        // the flag and tells the server before stopSelf.
        ctx.startService(i);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a START_STICKY service, so treating
        // null as start resumes tracking after the process is killed.
        String action = intent != null ? intent.getAction() : ACTION_START;
        if (ACTION_STOP.equals(action)) {
            stopTracking();
            stopSelf();
            return START_NOT_STICKY;
        }
        startForegroundCompat();
        startTracking();
        SessionStore.setTracking(true);
        notifyServerTracking(true);
        return START_STICKY;
    }

    private void startForegroundCompat() {
        createChannel();
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, CH)
                .setContentTitle("自驾账本正在记录轨迹")
                .setContentText("家人可实时看到位置与车速")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        // From Android 14 a location foreground service must pass its service type to
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NID, n);
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CH, "轨迹记录", NotificationManager.IMPORTANCE_LOW);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private void startTracking() {
        if (fused == null) fused = LocationServices.getFusedLocationProviderClient(this);
        // A second start returns here with the existing callback, so updates are never registered
        // twice.
        if (callback != null) return;
        // Asks for a reading about every 4 s, never more often than every 2 s, and only after the
        // device has moved at least 8 m.
        LocationRequest req = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 4000)
                .setMinUpdateIntervalMillis(2000)
                .setMinUpdateDistanceMeters(8f)
                .build();
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location loc = result.getLastLocation();
                if (loc != null) upload(loc);
            }
        };
        try {
            // Callbacks are delivered on the main looper, so upload and last are only ever used
            // from the main thread.
            fused.requestLocationUpdates(req, callback, Looper.getMainLooper());
        } catch (SecurityException ignored) {
        }
    }

    private void stopTracking() {
        // This runs from both the stop intent and onDestroy; setting callback to null lets the
        // second run skip removeLocationUpdates.
        SessionStore.setTracking(false);
        notifyServerTracking(false);
        if (fused != null && callback != null) {
            fused.removeLocationUpdates(callback);
            callback = null;
        }
        // true also removes the ongoing notification.
        stopForeground(true);
    }

    private void notifyServerTracking(boolean on) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                // The trip id is read when the thread runs, not when tracking was toggled.
                body.put("trip_id", SessionStore.tripId());
                body.put("on", on);
                ApiClient.postApiSync("tracking", body);
            } catch (Exception ignored) {}
        }).start();
    }

    private void upload(Location loc) {
        int tripId = SessionStore.tripId();
        // Without a joined trip the reading is dropped and last is not updated.
        if (tripId <= 0) return;
        float speedMs = loc.hasSpeed() ? loc.getSpeed() : 0f;
        // Without a reported speed, derive it from the previous fix
        if (speedMs <= 0f && last != null) {
            float dist = loc.distanceTo(last);
            float dt = (loc.getTime() - last.getTime()) / 1000f;
            // Example: no reported speed, 50 m moved since a reading 5 s earlier gives 10 m/s,
            // later 36.0 km/h. Gaps of 0.5 s or less leave speed at 0.
            if (dt > 0.5f) speedMs = dist / dt;
        }
        // Example of the rounding below: 36.04 km/h becomes 360.4, rounds to 360, and is sent as
        // 36.0.
        double speedKmh = Math.max(0, speedMs * 3.6);
        last = loc;
        // loc and tripId are captured as effectively final values, so the thread sends what was
        // read on the main thread.
        new Thread(() -> {
            try {
                JSONObject p = new JSONObject();
                p.put("lat", loc.getLatitude());
                p.put("lng", loc.getLongitude());
                p.put("speed_kmh", Math.round(speedKmh * 10) / 10.0);
                // Missing accuracy or bearing is sent as JSON null rather than 0.
                p.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : JSONObject.NULL);
                p.put("heading", loc.hasBearing() ? loc.getBearing() : JSONObject.NULL);
                // Time of the reading in milliseconds since the epoch, not the upload time.
                p.put("recorded_at", loc.getTime());
                JSONArray arr = new JSONArray();
                arr.put(p);
                JSONObject body = new JSONObject();
                body.put("trip_id", tripId);
                body.put("points", arr);
                ApiClient.postApiSync("track_batch", body);
            } catch (Exception ignored) {}
        }).start();
    }

    @Override
    public void onDestroy() {
        stopTracking();
        super.onDestroy();
    }
}
