/*
 * Drives MainActivity under Robolectric through the same RunnerNative bridge calls its web page
 * makes, one text line per call, and turns every native reply into a "METHOD -> JSON" string.
 * start() builds the activity and must run before line(). Each line() acts on the shadow sensor
 * manager, the open permission prompt or the JavaScript bridge, then replies() drains the plugin
 * thread and the main looper. Replies are found by watching the WebView shadow's last evaluated
 * script, so lastScript carries over from one call to the next.
 */
package fun.selvotra.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The app's start here: MainActivity under Robolectric, called the way its web page calls
 * RunnerNative, one line at a time of the file named by -Dcalls. The tests drive it too.
 */
@RunWith(RobolectricTestRunner.class)
public class RunnerExample {
    /**
     * Package-visible so RunnerNativeTest can tell whether start() has run yet.
     */
    MainActivity activity;
    /**
     * Last script seen by replies(), kept across lines so a reply already reported is not reported
     * twice.
     */
    private String lastScript;
    /**
     * Source of callbackId values; it is pre-incremented, so the first call gets "1".
     */
    private int callbacks = 0;

    @Test
    public void calls() throws Exception {
        start();
        // Needs -Dcalls naming a readable file; the replies of each line print in order, while
        // startup replies were already drained by start() and never print.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            for (String reply : line(line)) System.out.println(reply);
        }
    }

    /** Starts MainActivity as a device would: with a WebView package installed. */
    RunnerExample start() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        // Set before buildActivity so the package is in place while setup() runs.
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the startup replies so the first line() returns only its own.
        replies();
        return this;
    }

    /** Runs one line and answers the replies that the page got meanwhile, as "METHOD -> JSON". */
    List<String> line(String line) throws Exception {
        // At most two parts, a command word and the rest: "steps 1050 6000" gives "steps" and
        // "1050 6000".
        String[] words = line.trim().split(" ", 2);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        if (words[0].equals("sensor")) {
            // Registers a step counter; the later getDefaultSensor lookups and startSteps find one
            // only after this line.
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        } else if (words[0].equals("allow") || words[0].equals("deny")) {
            answer(words[0].equals("allow"));
        } else if (words[0].equals("steps")) {
            String[] reading = words[1].split(" ");
            // The optional second number is a delay in ms added to the event time: "steps 1050
            // 6000" stamps elapsedRealtimeNanos plus 6_000_000_000 ns; without it the offset is 0.
            long ms = reading.length > 1 ? Long.parseLong(reading[1]) : 0;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER))
                .setValues(new float[] { Float.parseFloat(reading[0]) })
                .setTimestamp(SystemClock.elapsedRealtimeNanos() + ms * 1_000_000)
                .build());
        } else if (!words[0].isEmpty()) {
            // Any other non-empty word is a RunnerNative method name; the rest of the line must be
            // a JSON object, or {} is used.
            JSObject message = new JSObject();
            message.put("callbackId", String.valueOf(++callbacks));
            message.put("pluginId", "RunnerNative");
            message.put("methodName", words[0]);
            message.put("options", new JSObject(words.length > 1 ? words[1] : "{}"));
            ((MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge")).postMessage(message.toString());
        }
        // An empty line sends nothing but still collects replies.
        return replies();
    }

    /** The user's answer to the open permission prompt, delivered as the system delivers it. */
    private void answer(boolean allow) {
        // Needs a permission request from an earlier line; the application shadow is granted or
        // denied the same permissions, so later permission checks agree with the answer.
        var request = shadowOf(activity).getLastRequestedPermission();
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        // One result per requested permission, all the same.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Dispatched under the request's own code, so the activity handles it as the answer to
        // that request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Lets the plugin thread and the main looper run dry, and collects the replies sent meanwhile. */
    private List<String> replies() throws Exception {
        List<String> replies = new ArrayList<>();
        var main = shadowOf(Looper.getMainLooper());
        // Three quiet rounds in a row: Play Integrity answers from a thread of its own.
        for (int quiet = 0; quiet < 3; quiet++) {
            // The latch falls once the bridge runs this task, with a wait of up to 10 s; the short
            // sleep gives other threads time to post to the main looper.
            CountDownLatch pluginsDone = new CountDownLatch(1);
            activity.getBridge().execute(pluginsDone::countDown);
            pluginsDone.await(10, TimeUnit.SECONDS);
            Thread.sleep(10);
            // A busy round sets quiet to -1, which the loop increment turns into 0, so the loop
            // ends only after three quiet rounds in a row.
            if (!main.getNextScheduledTaskTime().isZero()) quiet = -1;
            while (!main.getNextScheduledTaskTime().isZero()) {
                // Runs tasks one at a time so every script evaluated in between is looked at.
                main.runOneTask();
                // The shadow keeps only the last script; a new reply is a new string.
                String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
                if (script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                    // Cuts off the 28-character "window.Capacitor.fromNative(" prefix and the
                    // closing parenthesis, leaving the reply's JSON.
                    JSObject reply = new JSObject(script.substring(28, script.length() - 1));
                    replies.add(reply.getString("methodName") + " -> " + reply);
                }
                lastScript = script;
            }
        }
        return replies;
    }
}
