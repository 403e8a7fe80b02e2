/*
 * Exposes three features to the web layer: checking or requesting notification permission,
 * counting steps with the hardware step counter, and fetching a Play Integrity token. For steps,
 * startSteps checks activity-recognition permission and may request it, then beginSteps resets the
 * session and registers a sensor listener. Each sensor event goes through addSample into the
 * samples table. stopSteps flushes the sensor, waits briefly, adds a closing row, returns all rows
 * and unregisters the listener. The session fields are shared by sensor callbacks and a
 * main-looper task, so they are read and written only under the plugin instance's lock.
 */
package fun.selvotra.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(
    name = "RunnerNative",
    permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" }),
        @Permission(alias = "activity", strings = { "android.permission.ACTIVITY_RECOGNITION" })
    }
)
public class RunnerNativePlugin extends Plugin {
    private SensorManager sensors;
    private SensorEventListener stepListener;
    // Each row is {wall-clock millis, steps since session start}, and rows are kept in time order.
    private final List<long[]> samples = new ArrayList<>();
    // The step counter reports a running total, so the first reading becomes the zero point; -1
    // means no reading has arrived yet.
    private long baseline = -1;
    private long lastSteps = 0;
    private boolean denied = false;
    private boolean unavailable = false;

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below Android 13 there is no runtime notification permission. The prompt is shown only
        // in the PROMPT state, so an already denied permission resolves without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") == PermissionState.PROMPT) {
            requestPermissionForAlias("notifications", call, "notificationsCallback");
        } else {
            resolve(call);
        }
    }

    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        resolve(call);
    }

    private void resolve(PluginCall call) {
        JSObject result = new JSObject();
        result.put(
            "granted",
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED
        );
        call.resolve(result);
    }

    private boolean activityAllowed() {
        // Activity recognition is a runtime permission only from Android Q onward.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || getPermissionState("activity") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void startSteps(PluginCall call) {
        if (activityAllowed()) beginSteps(call);
        else requestPermissionForAlias("activity", call, "activityCallback");
    }

    @PermissionCallback
    private void activityCallback(PluginCall call) {
        beginSteps(call);
    }

    // This runs both directly and from the permission callback, which fires whatever the user
    // chose, so denied is recomputed here. Calling endSteps first stops a restart from leaving two
    // listeners registered.
    private synchronized void beginSteps(PluginCall call) {
        endSteps();
        samples.clear();
        baseline = -1;
        lastSteps = 0;
        denied = !activityAllowed();
        sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        unavailable = !denied && sensor == null;
        JSObject result = new JSObject();
        result.put("denied", denied);
        result.put("unavailable", unavailable);
        if (denied || unavailable) {
            call.resolve(result);
            return;
        }
        // This seed row means samples is never empty while a session runs, so addSample and
        // stopSteps can always read the last row.
        samples.add(new long[] { System.currentTimeMillis(), 0 });
        stepListener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                long count = (long) event.values[0];
                // Convert the event's boot-relative nanosecond timestamp to wall-clock millis.
                long eventTime = System.currentTimeMillis()
                    - (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000;
                addSample(eventTime, count);
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        // The last argument is a maximum report latency of 10,000,000 µs (10 s). Events can
        // therefore arrive batched and late, which is why their own timestamps are converted
        // rather than using the arrival time.
        sensors.registerListener(stepListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, 10_000_000);
        call.resolve(result);
    }

    private synchronized void addSample(long time, long count) {
        if (baseline < 0) baseline = count;
        // With baseline 1000, a count of 1250 gives 250. A later count lower than that still
        // reports 250, so totals never go down.
        long steps = Math.max(lastSteps, count - baseline);
        long[] last = samples.get(samples.size() - 1);
        // A batched event older than the last row is moved up to that row's time, which keeps rows
        // ordered.
        long rowTime = Math.max(time, last[0]);
        // Readings within 5 seconds of the last row update it instead of adding a new one.
        if (rowTime - last[0] < 5_000 && samples.size() > 1) {
            last[0] = rowTime;
            last[1] = steps;
        } else {
            samples.add(new long[] { rowTime, steps });
        }
        lastSteps = steps;
    }

    @PluginMethod
    public void stopSteps(PluginCall call) {
        // With no listener running, this reports unavailable whenever the session was not denied.
        if (stepListener == null) {
            JSObject result = new JSObject();
            result.put("denied", denied);
            result.put("unavailable", unavailable || !denied);
            call.resolve(result);
            return;
        }
        // The flush pushes batched events through addSample; the 1.5 s delay gives them time to
        // land before the rows are built.
        sensors.flush(stepListener);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            JSObject result = new JSObject();
            JSArray rows = new JSArray();
            synchronized (RunnerNativePlugin.this) {
                // Closing row at stop time with the latest total, never earlier than the last row;
                // a second stop within the delay finds it added and the listener ended.
                if (stepListener != null) samples.add(new long[] {
                    Math.max(System.currentTimeMillis(), samples.get(samples.size() - 1)[0]),
                    lastSteps
                });
                for (long[] sample : samples) {
                    JSArray row = new JSArray();
                    row.put(sample[0]);
                    row.put(sample[1]);
                    rows.put(row);
                }
                // Unregistering inside the lock means no event can change samples after they are
                // exported.
                endSteps();
            }
            result.put("samples", rows);
            call.resolve(result);
        }, 1_500);
    }

    @Override
    protected void handleOnDestroy() {
        endSteps();
    }

    private synchronized void endSteps() {
        if (sensors != null && stepListener != null) sensors.unregisterListener(stepListener);
        stepListener = null;
    }

    @PluginMethod
    public void integrityToken(PluginCall call) {
        String nonce = call.getString("nonce");
        String project = call.getString("cloudProjectNumber");
        // An empty nonce passes this check. A non-numeric project number makes Long.parseLong
        // throw before any request is sent.
        if (nonce == null || project == null || project.isEmpty()) {
            call.reject("nonce and cloudProjectNumber are required");
            return;
        }
        IntegrityManagerFactory.create(getContext().getApplicationContext())
            .requestIntegrityToken(IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .setCloudProjectNumber(Long.parseLong(project))
                .build())
            .addOnSuccessListener(response -> {
                JSObject result = new JSObject();
                result.put("token", response.token());
                call.resolve(result);
            })
            .addOnFailureListener(error -> call.reject(error.getMessage() == null ? "Play Integrity failed" : error.getMessage()));
    }
}
