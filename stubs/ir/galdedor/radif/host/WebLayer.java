/*
 * Answers are gathered only by pump, which reads the WebView's last evaluated script between
 * main-looper tasks, and every wait loop calls it. await hands out a callback's answers in order:
 * the first await of "c1" returns its first answer, the next returns its second, so a listener's
 * repeated events are taken one per call.
 */
package ir.galdedor.radif.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the app's web layer, which isn't in this code: it launches the app as the launcher
 * does, posts Capacitor bridge messages as native-bridge.js would, and keeps every answer that comes
 * back as window.Capacitor.fromNative(…), events included.
 */
public final class WebLayer {
    public final ActivityController<? extends Activity> controller;
    public final BridgeActivity activity;
    public final List<JSONObject> answers = new ArrayList<>();
    private final ShadowWebView webView;
    private final Map<String, Integer> awaited = new HashMap<>();
    private String lastScript;
    private int nextCallbackId;

    private WebLayer(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        activity = (BridgeActivity) controller.get();
        WebView view = activity.getBridge().getWebView();
        webView = shadowOf(view);
    }

    /** Starts the app from the manifest's launcher intent, through its Application. */
    @SuppressWarnings("unchecked")
    public static WebLayer launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        return new WebLayer(Robolectric.buildActivity(activity, launcher).setup());
    }

    /** Posts one bridge message as the web layer does. */
    public void post(String message) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** Posts a plugin call and returns its callback id. */
    public String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = "c" + ++nextCallbackId;
        post(new JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options).toString());
        return callbackId;
    }

    /** Calls a plugin and waits for its answer: {success, data} or {success:false, error}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return await(send(pluginId, methodName, options));
    }

    /** Waits up to 20 s of real time for the next answer to the given callback not yet awaited. */
    public JSONObject await(String callbackId) throws Exception {
        JSONObject answer = await(callbackId, 20_000);
        if (answer == null) throw new AssertionError("No answer to " + callbackId);
        return answer;
    }

    /** Waits up to the given real time for the next answer to the callback not yet awaited; null if none came. */
    public JSONObject await(String callbackId, long millis) throws Exception {
        int wanted = awaited.getOrDefault(callbackId, 0) + 1;
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            pump();
            int count = 0;
            for (JSONObject answer : answers) {
                if (callbackId.equals(answer.optString("callbackId")) && ++count == wanted) {
                    awaited.put(callbackId, wanted);
                    return answer;
                }
            }
        }
        return null;
    }

    /** Waits up to 20 s for the next activity the app starts (a picker, chooser or consent screen). */
    public Intent nextStartedActivity() throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Intent started = startedActivity();
            if (started != null) return started;
        }
        throw new AssertionError("No activity started");
    }

    /**
     * The next activity the app has started, or null. Plugin calls run on Capacitor's plugin thread,
     * which notes the request code after the intent: the call that started it is let finish before
     * the intent is handed on.
     */
    public Intent startedActivity() throws Exception {
        pump();
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            CountDownLatch finished = new CountDownLatch(1);
            activity.getBridge().execute(finished::countDown);
            finished.await(20, TimeUnit.SECONDS);
        }
        return started;
    }

    /**
     * Runs the main thread's due tasks one by one, keeping each answer sent to the WebView. A test
     * that runs the looper itself sees only the last answer of that run.
     */
    public void pump() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script != lastScript && script.startsWith("window.Capacitor.fromNative(")) {
                lastScript = script;
                // 28 is the length of "window.Capacitor.fromNative(", and the last character
                // dropped is the closing parenthesis.
                answers.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
            if (main.isIdle()) return;
            main.runOneTask();
        }
    }
}
