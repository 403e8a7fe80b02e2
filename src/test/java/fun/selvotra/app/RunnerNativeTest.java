/*
 * Runs each RunnerNative method through a RunnerExample and checks the data or error of the last
 * reply the page got. JUnit makes a new instance for each test, so every test gets a fresh app
 * whose callback ids and last script start over, and reply() starts it on first use.
 */
package fun.selvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Each job of RunnerNative, called through MainActivity's bridge as the web page calls it. */
@RunWith(RobolectricTestRunner.class)
public class RunnerNativeTest {
    private final RunnerExample app = new RunnerExample();

    /** The last reply that the page got, after these lines; the first call starts the app. */
    private JSONObject reply(String... lines) throws Exception {
        if (app.activity == null) app.start();
        List<String> replies = null;
        // Only the replies of the last line count; at least one line is needed and the last must
        // yield a reply, or get fails.
        for (String line : lines) replies = app.line(line);
        String last = replies.get(replies.size() - 1);
        // Keeps the JSON after the four-character " -> " separator.
        return new JSONObject(last.substring(last.indexOf(" -> ") + 4));
    }

    private String data(String... lines) throws Exception {
        // The tests compare this as text, so key order in the output counts.
        return reply(lines).getJSONObject("data").toString();
    }

    @Test
    public void bridgeStartsWithRunnerNative() throws Exception {
        // start() returns the example itself, so its activity can be read at once.
        assertNotNull(app.start().activity.getBridge().getPlugin("RunnerNative"));
    }

    @Test
    public void notificationsAreGrantedWhenAllowed() throws Exception {
        assertEquals("{\"granted\":true}", data("requestNotifications", "allow"));
    }

    @Test
    public void notificationsAreNotGrantedWhenRefused() throws Exception {
        assertEquals("{\"granted\":false}", data("requestNotifications", "deny"));
    }

    @Test
    public void stepsWithoutStepCounterAreUnavailable() throws Exception {
        // No "sensor" line, so no step counter is registered.
        assertEquals("{\"denied\":false,\"unavailable\":true}", data("startSteps", "allow"));
    }

    @Test
    public void refusedStepsAreDeniedUntilStop() throws Exception {
        assertEquals("{\"denied\":true,\"unavailable\":false}", data("sensor", "startSteps", "deny"));
        // After a refusal, stopSteps still reports denied.
        assertEquals("{\"denied\":true,\"unavailable\":false}", data("stopSteps"));
    }

    @Test
    public void stopStepsWithNothingRunningIsUnavailable() throws Exception {
        assertEquals("{\"denied\":false,\"unavailable\":true}", data("stopSteps"));
    }

    @Test
    public void stepSeriesFollowsItsRules() throws Exception {
        assertEquals("{\"denied\":false,\"unavailable\":false}", data("sensor", "startSteps", "allow"));
        // 1000 is the baseline; 1050 comes 6 s later; 900, 1 s after that, falls and is merged.
        JSONArray rows = reply("steps 1000", "steps 1050 6000", "steps 900 7000", "stopSteps")
            .getJSONObject("data").getJSONArray("samples");
        assertEquals(4, rows.length());
        long[] times = new long[4];
        for (int i = 0; i < 4; i++) {
            // Column 1 is 0 in the first two rows and 50 in the last two, which is 1050 minus the
            // 1000 baseline; column 0 is the row's time.
            assertEquals(i < 2 ? 0 : 50, rows.getJSONArray(i).getLong(1));
            times[i] = rows.getJSONArray(i).getLong(0);
        }
        // Times do not fall, and the third row is at least 5 s after the second.
        assertTrue(times[0] <= times[1] && times[2] - times[1] >= 5_000);
        // The merged row lies 7 s ahead, so the closing row takes its time.
        assertEquals(times[2], times[3]);
    }

    @Test
    public void integrityTokenNeedsBothValuesAndPassesOnTheLibrarysFailure() throws Exception {
        String required = "{\"message\":\"nonce and cloudProjectNumber are required\"}";
        // A missing nonce and an empty cloudProjectNumber give the same message.
        assertEquals(required, reply("integrityToken {\"cloudProjectNumber\":\"1\"}").getString("error"));
        assertEquals(required, reply("integrityToken {\"nonce\":\"a\",\"cloudProjectNumber\":\"\"}").getString("error"));
        // With both values, the library's own failure text comes back; under Robolectric it
        // contains PLAY_STORE_NOT_FOUND.
        String failure = reply("integrityToken {\"nonce\":\"a\",\"cloudProjectNumber\":\"1\"}").getString("error");
        assertTrue(failure, failure.contains("PLAY_STORE_NOT_FOUND"));
    }
}
