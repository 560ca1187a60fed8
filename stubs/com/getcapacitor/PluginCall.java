// Stand-in for Capacitor's PluginCall: one call from the web side, with its data. Each answer is
// kept in order for the web side to read: {"success":true,"data":...} for resolve,
// {"success":false,"error":{"message":...}} for reject. A listening call is answered many times.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

public class PluginCall {

    private final JSObject data;
    private final List<JSObject> answers = new ArrayList<>();

    /**
     * Built from data alone, with answers kept in a list; Capacitor's PluginCall is also built
     * with a message handler and sends its answers to the WebView.
     */
    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public void resolve(JSObject result) {
        answer(new JSObject().put("success", true).put("data", result != null ? result : new JSObject()));
    }

    public void reject(String message) {
        answer(new JSObject().put("success", false).put("error", new JSObject().put("message", message)));
    }

    private synchronized void answer(JSObject answer) {
        answers.add(answer);
    }

    public synchronized List<JSObject> getAnswers() {
        return new ArrayList<>(answers);
    }
}
