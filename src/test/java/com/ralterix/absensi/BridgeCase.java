/*
 * Starts MainActivity under Robolectric and calls its plugins as the web layer does: a message
 * posted to the androidBridge interface, run on the "CapacitorPlugins" thread, answered through
 * window.Capacitor.fromNative.
 */
package com.ralterix.absensi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

abstract class BridgeCase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;
    private int lastCallbackId;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps its roots in a static cache that outlives Robolectric's per-test cache
        // folder; a device starts each process with it empty.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    /** Posts one plugin call and returns its callbackId. */
    String post(String pluginId, String methodName, String options) {
        String callbackId = String.valueOf(++lastCallbackId);
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\""
                + methodName + "\",\"options\":" + options + "}"
        );
        return callbackId;
    }

    /** Runs the plugin thread and the main looper; the answer to callbackId, or null while none. */
    JSONObject reply(String callbackId) throws Exception {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        return callbackId.equals(answer.getString("callbackId")) ? answer : null;
    }

    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return reply(post(pluginId, methodName, options));
    }

    /** The code of a rejected call's answer. */
    static String errorCode(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }
}
