package com.lorlevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: starts MainActivity under Robolectric, calls its plugins the way Capacitor's web
 * side does (through the "androidBridge" interface), reads the answers and events that come back
 * as evaluated JavaScript, and delivers the services that the app starts as the system would.
 * Test classes that use it name {@link RecordingWebView} and {@link NoServiceWorkers} as shadows.
 */
final class WebSide {

    /** Keeps every script that the bridge evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider, so the bridge gets a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * An AudioTrack that plays out in step with the test clock, as a device's does, rather than
     * the moment its data is written, so that a clip lasts its length.
     */
    @Implements(AudioTrack.class)
    public static class ClockedAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long playedMs;
        private long playingSince = -1;

        @Implementation
        @Override
        protected void play() {
            super.play();
            if (playingSince < 0) playingSince = SystemClock.elapsedRealtime();
        }

        @Implementation
        protected void native_pause() {
            if (playingSince >= 0) playedMs += SystemClock.elapsedRealtime() - playingSince;
            playingSince = -1;
        }

        @Implementation
        protected void native_stop() {
            native_pause();
        }

        @Implementation
        @Override
        protected void flush() {
            super.flush();
            playedMs = 0;
            if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime();
        }

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long ms = playedMs + (playingSince < 0 ? 0 : SystemClock.elapsedRealtime() - playingSince);
            return (int) Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    private final MessageHandler bridgeInterface;
    private final RecordingWebView recorder;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int lastCallbackId;

    private WebSide(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
        this.recorder = Shadow.extract(webView);
        this.bridgeInterface = (MessageHandler) recorder.getJavascriptInterface("androidBridge");
    }

    static WebSide launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return new WebSide(Robolectric.buildActivity(MainActivity.class).setup());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends a plugin call and returns its answer: {success, data} or {success:false, error}. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = post(plugin, method, options);
        for (int i = 0; i < 1000; i++) {
            List<JSONObject> answers = answers(id);
            if (!answers.isEmpty()) return answers.get(0);
            pump(5);
        }
        throw new AssertionError(plugin + "." + method + " got no answer");
    }

    /** Calls a method that must resolve, and returns its data ({} if none). */
    JSONObject resolve(String plugin, String method, String options) throws Exception {
        JSONObject answer = call(plugin, method, options);
        if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }

    /** Registers a listener for a plugin event; its events are read with {@link #events}. */
    String listen(String plugin, String event) {
        return post(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The data of every event delivered so far to the listener. */
    List<JSONObject> events(String listenerId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject answer : answers(listenerId)) out.add(answer.getJSONObject("data"));
        return out;
    }

    private String post(String plugin, String method, String options) {
        String id = String.valueOf(++lastCallbackId);
        bridgeInterface.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
                + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    private List<JSONObject> answers(String callbackId) throws Exception {
        List<String> copy;
        synchronized (recorder.scripts) {
            copy = new ArrayList<>(recorder.scripts);
        }
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : copy) {
            if (!script.startsWith(prefix)) continue;
            JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (callbackId.equals(answer.optString("callbackId"))) out.add(answer);
        }
        return out;
    }

    /** Writes a WAV clip of ms milliseconds (8 kHz, 16-bit mono, a quiet tone) and returns it. */
    static File writeWav(File file, int ms) throws IOException {
        int samples = 8000 * ms / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (1000 * Math.sin(i / 4.0)));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        return file;
    }

    /** Lets the main looper's clock run for about ms milliseconds, with the app's threads. */
    static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 5) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Condition { boolean holds() throws Exception; }

    /** Pumps in 20 ms steps until the condition holds, for at most 400 steps. */
    static void pumpUntil(Condition condition) throws Exception {
        for (int i = 0; i < 400 && !condition.holds(); i++) pump(20);
        if (!condition.holds()) throw new AssertionError("condition not reached");
    }

    /**
     * Hands every intent that the app started with startService / startForegroundService to its
     * service, creating the service first, or again after it stopped itself.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliverStartedServices(Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> target;
            try {
                target = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = services.get(target);
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                if (controller != null) controller.destroy();
                controller = Robolectric.buildService(target, intent).create();
                services.put(target, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }
}
