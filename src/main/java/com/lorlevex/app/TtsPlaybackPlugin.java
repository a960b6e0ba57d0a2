/*
 * Bridges JavaScript playback calls to TtsPlaybackService and relays the service's events back to
 * JavaScript. load installs a static listener on the service that turns sentence, progress,
 * section, ended and state callbacks into notifyListeners events. Progress events are sent only
 * while the foreground flag, toggled by resume and pause, is true. play converts the JS segments
 * into Bundles through parseSegments and segmentFromItems and starts the service as a foreground
 * service. The remaining methods send single action intents with plain startService.
 */
package com.lorlevex.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 낭독 재생을 네이티브 서비스(TtsPlaybackService)로 넘기고, 서비스의 재생 이벤트를
 * 자바스크립트 쪽 리스너로 전달하는 브리지.
 */
@CapacitorPlugin(name = "TtsPlayback")
public class TtsPlaybackPlugin extends Plugin {

    /**
     * Registers through a static setter on the service class, so events reach whichever plugin
     * instance loaded last, and each callback becomes a named event with a small JSON payload.
     */
    @Override
    public void load() {
        TtsPlaybackService.setListener(new TtsPlaybackService.Listener() {
            @Override
            public void onSentence(String contentId, int sentenceIndex) {
                JSObject data = new JSObject();
                data.put("index", sentenceIndex);
                data.put("contentId", contentId);
                notifyListeners("sentence", data);
            }

            @Override
            public void onProgress(String contentId, int sentenceIndex, long elapsedMs) {
                // 진행 이벤트는 앱이 전경에 있을 때만 보낸다.
                if (!foreground) return;
                JSObject data = new JSObject();
                data.put("index", sentenceIndex);
                data.put("positionMs", elapsedMs);
                data.put("contentId", contentId);
                notifyListeners("progress", data);
            }

            @Override
            public void onSection(String contentId) {
                JSObject data = new JSObject();
                data.put("contentId", contentId);
                notifyListeners("section", data);
            }

            @Override
            public void onEnded(String contentId) {
                JSObject data = new JSObject();
                data.put("contentId", contentId);
                notifyListeners("ended", data);
            }

            @Override
            public void onStateChanged(boolean playing) {
                JSObject data = new JSObject();
                data.put("playing", playing);
                notifyListeners("state", data);
            }
        });
    }

    /**
     * Defaults to true so progress flows before the first resume. It is volatile so a write from
     * the lifecycle callbacks is visible to the listener on whatever thread it runs.
     */
    private volatile boolean foreground = true;

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        foreground = true;
    }

    @Override
    public void handleOnPause() {
        super.handleOnPause();
        foreground = false;
    }

    /** items 중 url이 있는 항목만 모아 하나의 세그먼트 Bundle로 만든다. 없으면 null. */
    private static Bundle segmentFromItems(String contentId, String title, JSONArray items,
                                           long leadInMs)
            throws JSONException {
        // Three parallel lists that stay aligned by position. Example: items [{url:a,index:0},
        // {url:"",index:1}, {url:c,index:2,pauseBeforeMs:300}] give urls [a, c], sentences [0, 2]
        // and pauses [0, 300]. The item without a url drops out of all three.
        List<String> urls = new ArrayList<>();
        List<Integer> sentences = new ArrayList<>();
        List<Long> pauses = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // getJSONObject throws JSONException for a non-object element, which the callers turn
            // into a rejection.
            JSONObject it = items.getJSONObject(i);
            String u = it.optString("url", "");
            if (!u.isEmpty()) {
                urls.add(u);
                sentences.add(it.optInt("index", 0));
                pauses.add(it.optLong("pauseBeforeMs", 0));
            }
        }
        if (urls.isEmpty()) return null;
        return TtsPlaybackService.segmentBundle(contentId, title, urls.toArray(new String[0]),
                toIntArray(sentences), toLongArray(pauses), leadInMs);
    }

    /** JS 쪽이 넘긴 `segments` 배열을 파싱한다. */
    private static ArrayList<Bundle> parseSegments(JSArray segments) throws JSONException {
        // All or nothing: a segment without items, or with no item that has a url, aborts the
        // whole parse with its position in the message. contentId defaults to "" and leadInMs to
        // 0.
        ArrayList<Bundle> out = new ArrayList<>();
        for (int s = 0; s < segments.length(); s++) {
            JSONObject seg = segments.getJSONObject(s);
            JSONArray items = seg.optJSONArray("items");
            if (items == null) throw new JSONException("segment " + s + ": items required");
            Bundle b = segmentFromItems(seg.optString("contentId", ""), seg.optString("title", "기적수업"), items, seg.optLong("leadInMs", 0L));
            if (b == null) throw new JSONException("segment " + s + ": no playable items");
            out.add(b);
        }
        return out;
    }

    /** `segments` 순서대로 재생을 시작한다. */
    @PluginMethod
    public void play(PluginCall call) {
        final ArrayList<Bundle> segments;
        try {
            // A segments array takes precedence; items is only consulted when segments is absent.
            JSArray segmentsArray = call.getArray("segments");
            if (segmentsArray != null) {
                segments = parseSegments(segmentsArray);
            } else {
                // segments 대신 단일 items 배열로 호출된 경우.
                JSArray items = call.getArray("items");
                if (items == null) { call.reject("segments or items required"); return; }
                // The items form is wrapped as a single segment with an empty contentId and no
                // lead-in.
                Bundle b = segmentFromItems(
                        "", call.getString("title", "기적수업"), items, 0L);
                segments = new ArrayList<>();
                // A null bundle leaves the list empty, which the check below rejects as no
                // playable items.
                if (b != null) segments.add(b);
            }
        } catch (JSONException e) {
            call.reject("invalid segments: " + e.getMessage());
            return;
        }
        if (segments.isEmpty()) { call.reject("no playable items"); return; }

        Intent intent = new Intent(getContext(), TtsPlaybackService.class);
        intent.setAction(TtsPlaybackService.ACTION_PLAY);
        intent.putParcelableArrayListExtra(TtsPlaybackService.EXTRA_SEGMENTS, segments);
        // Boolean.TRUE.equals turns a null or missing loop value into false.
        intent.putExtra(TtsPlaybackService.EXTRA_LOOP,
                Boolean.TRUE.equals(call.getBoolean("loop", false)));
        // -1 is passed when no start sentence is given.
        intent.putExtra(TtsPlaybackService.EXTRA_START_SENTENCE,
                call.getInt("startSentenceIndex", -1));
        Double speed = call.getDouble("rate", 1.0);
        // A null rate falls back to 1.0f.
        intent.putExtra(TtsPlaybackService.EXTRA_RATE, speed != null ? speed.floatValue() : 1.0f);
        // Starts as a foreground service on O and later; the other action methods use plain
        // startService.
        startPlaybackService(intent);
        call.resolve();
    }

    /** 현재 곡은 그대로 두고 그 뒤에 이어질 세그먼트만 바꾼다. */
    @PluginMethod
    public void setTail(PluginCall call) {
        // Unlike play, an empty or missing segments array is accepted here and sent as an empty
        // list.
        String currentContentId = call.getString("currentContentId");
        if (currentContentId == null) {
            call.reject("currentContentId required");
            return;
        }
        ArrayList<Bundle> segments;
        // Segments are parsed before the session check, so malformed input is rejected even when
        // nothing is playing.
        try {
            JSArray segmentsArray = call.getArray("segments");
            segments = segmentsArray != null ? parseSegments(segmentsArray) : new ArrayList<>();
        } catch (JSONException e) {
            call.reject("invalid segments: " + e.getMessage());
            return;
        }
        // 재생 세션이 없으면 서비스에 보내지 않고 applied:false를 돌려준다.
        JSObject result = new JSObject();
        // The intent below is sent only when isSessionActive is true, and then with plain
        // startService.
        if (!TtsPlaybackService.isSessionActive()) {
            result.put("applied", false);
            call.resolve(result);
            return;
        }
        Intent intent = new Intent(getContext(), TtsPlaybackService.class)
                .setAction(TtsPlaybackService.ACTION_SET_TAIL);
        intent.putExtra(TtsPlaybackService.EXTRA_CURRENT_CONTENT_ID, currentContentId);
        intent.putParcelableArrayListExtra(TtsPlaybackService.EXTRA_SEGMENTS, segments);
        intent.putExtra(TtsPlaybackService.EXTRA_LOOP,
                Boolean.TRUE.equals(call.getBoolean("loop", false)));
        getContext().startService(intent);
        result.put("applied", true);
        call.resolve(result);
    }

    @PluginMethod
    public void setRate(PluginCall call) {
        // A null rate falls back to 1.0f, as in play.
        Double speed = call.getDouble("rate", 1.0);
        Intent intent = new Intent(getContext(), TtsPlaybackService.class);
        intent.setAction(TtsPlaybackService.ACTION_SET_RATE);
        intent.putExtra(TtsPlaybackService.EXTRA_RATE, speed != null ? speed.floatValue() : 1.0f);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        sendAction(TtsPlaybackService.ACTION_PAUSE);
        call.resolve();
    }

    /** 현재 문장이 끝날 때 일시정지하도록 요청한다(최대 maxGraceMs). */
    @PluginMethod
    public void pauseAtSentenceEnd(PluginCall call) {
        // A missing or null maxGraceMs is sent as 0.
        Integer maxGraceMs = call.getInt("maxGraceMs", 0);
        Intent intent = new Intent(getContext(), TtsPlaybackService.class);
        intent.setAction(TtsPlaybackService.ACTION_PAUSE_AT_SENTENCE_END);
        intent.putExtra(TtsPlaybackService.EXTRA_MAX_GRACE_MS,
                maxGraceMs != null ? maxGraceMs.longValue() : 0L);
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        sendAction(TtsPlaybackService.ACTION_RESUME);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        sendAction(TtsPlaybackService.ACTION_STOP);
        call.resolve();
    }

    /** sentenceIndex(기본 -1)와, 있으면 contentId를 서비스에 넘겨 이동한다. */
    @PluginMethod
    public void seek(PluginCall call) {
        // Defaults to -1 when no sentence index is given.
        Integer sentenceIndex = call.getInt("sentenceIndex", -1);
        Intent intent = new Intent(getContext(), TtsPlaybackService.class);
        intent.setAction(TtsPlaybackService.ACTION_SEEK);
        intent.putExtra(TtsPlaybackService.EXTRA_SEEK_SENTENCE,
                sentenceIndex != null ? sentenceIndex : -1);
        // The content id extra is added only when the caller supplies one.
        String seekContentId = call.getString("contentId");
        if (seekContentId != null) {
            intent.putExtra(TtsPlaybackService.EXTRA_SEEK_CONTENT_ID, seekContentId);
        }
        getContext().startService(intent);
        call.resolve();
    }

    /**
     * Sends a bare action intent with no extras for pause, resume and stop.
     */
    private void sendAction(String action) {
        Intent intent = new Intent(getContext(), TtsPlaybackService.class);
        intent.setAction(action);
        getContext().startService(intent);
    }

    private void startPlaybackService(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
    }

    /**
     * Unboxes each element one by one; a null element would throw NullPointerException, though
     * segmentFromItems only adds primitives.
     */
    private static int[] toIntArray(List<Integer> list) {
        int[] a = new int[list.size()];
        for (int i = 0; i < list.size(); i++) a[i] = list.get(i);
        return a;
    }

    private static long[] toLongArray(List<Long> list) {
        long[] a = new long[list.size()];
        for (int i = 0; i < list.size(); i++) a[i] = list.get(i);
        return a;
    }
}
