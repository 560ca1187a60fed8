/*
 * Sends calls into the bridge and reads the answers stored on the PluginCall. Answers can reach
 * the call from other threads through the main looper, so await and until pump that looper and
 * poll, failing the test after twenty seconds. answer and data unwrap the data of a resolved
 * answer, while rejected checks for a single failing answer.
 */
package com.dalvinia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the web front end: calls plugins through the bridge and waits for their answers. */
final class WebSide {

    private WebSide() {
    }

    static PluginCall call(Bridge bridge, String plugin, String method, JSObject data) {
        PluginCall call = new PluginCall(data);
        bridge.callPluginMethod(plugin, method, call);
        return call;
    }

    /**
     * Registers for a plugin event; the returned call collects one resolved answer for each
     * notifyListeners of that event.
     */
    static PluginCall listen(Bridge bridge, String plugin, String eventName) {
        return call(bridge, plugin, "addListener", new JSObject().put("eventName", eventName));
    }

    /** Runs the main looper until the call has at least count answers; returns them. */
    static List<JSObject> await(PluginCall call, int count) {
        until(() -> call.getAnswers().size() >= count);
        return call.getAnswers();
    }

    /** Runs the main looper, as the app's background threads post to it, until the condition holds. */
    static void until(BooleanSupplier condition) {
        // The deadline is twenty seconds from now. Each round idles the looper, tests the
        // condition, then sleeps 20 ms so background work has time to post.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The data of the call's first answer. */
    static JSONObject answer(PluginCall call) {
        return data(await(call, 1).get(0));
    }

    /** The data of a resolved answer; fails on a rejection. */
    static JSONObject data(JSObject answer) {
        if (!answer.optBoolean("success")) {
            fail("rejected: " + answer);
        }
        return answer.optJSONObject("data");
    }

    /**
     * True only for exactly one failed answer. A call with no answer yet, or with several answers,
     * counts as not rejected.
     */
    static boolean rejected(PluginCall call) {
        List<JSObject> answers = call.getAnswers();
        return answers.size() == 1 && !answers.get(0).optBoolean("success");
    }
}
