/*
 * Plays programs of WAV clips through the TtsPlayback plugin and TtsPlaybackService.
 * ClockedAudioTrack runs the audio on the test clock, so each clip lasts its written length. Each
 * test registers listeners for the sentence, section, state, progress and ended events before
 * anything plays, then asserts on their order and data. A program is either a list of segments,
 * each a content id with items carrying url, sentence index and pause before, or a bare items
 * list. Helpers deliver the queued start intents after each call, since the service runs only
 * then, and every test ends by sending stop.
 */
package com.lorlevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.lorlevex.app.WebSide.pumpUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebSide.RecordingWebView.class, WebSide.NoServiceWorkers.class, WebSide.ClockedAudioTrack.class})
public class TtsPlaybackPluginTest {

    private WebSide web;
    private String sentences;
    private String sections;
    private String states;
    private String progress;
    private String ended;

    @Before
    public void launch() {
        web = WebSide.launch();
        // Registering before any play call means no early event is missed; each returned id is the
        // callback id that events are filtered by.
        sentences = web.listen("TtsPlayback", "sentence");
        sections = web.listen("TtsPlayback", "section");
        states = web.listen("TtsPlayback", "state");
        progress = web.listen("TtsPlayback", "progress");
        ended = web.listen("TtsPlayback", "ended");
    }

    /** A file:// url of a clip of ms milliseconds in the app's files folder. */
    private String clip(String name, int ms) throws Exception {
        File file = new File(WebSide.app().getFilesDir(), name + ".wav");
        return "file://" + WebSide.writeWav(file, ms).getAbsolutePath();
    }

    private String item(String name, int index, int pauseBeforeMs) throws Exception {
        // Clips default to 300 ms.
        return item(name, index, pauseBeforeMs, 300);
    }

    private String item(String name, int index, int pauseBeforeMs, int ms) throws Exception {
        return "{\"url\":\"" + clip(name, ms) + "\",\"index\":" + index + ",\"pauseBeforeMs\":" + pauseBeforeMs + "}";
    }

    private String segment(String contentId, String... items) {
        return "{\"contentId\":\"" + contentId + "\",\"items\":[" + String.join(",", items) + "]}";
    }

    /** Starts a program and plays until its first sentence is heard; returns the service. */
    private TtsPlaybackService start(String options) throws Exception {
        web.resolve("TtsPlayback", "play", options);
        TtsPlaybackService service = web.deliverStartedServices(TtsPlaybackService.class);
        // Waiting for the first sentence event shows the player has really started on audio,
        // beyond just accepting the call.
        pumpUntil(() -> !web.events(sentences).isEmpty());
        return service;
    }

    /** Sends a plugin call whose work is a start command to the service, and delivers it. */
    private JSONObject send(String method, String options) throws Exception {
        JSONObject data = web.resolve("TtsPlayback", method, options);
        web.deliverStartedServices(TtsPlaybackService.class);
        // The 20 ms pump lets the command take effect before the caller asserts.
        WebSide.pump(20);
        return data;
    }

    /** Presses a button of the playback notification: 0 previous, 1 pause or play, 2 next. */
    private void press(int button) throws Exception {
        NotificationManager manager = WebSide.app().getSystemService(NotificationManager.class);
        // 4712 is the playback notification's id; actions are indexed as in the javadoc above.
        shadowOf(manager).getNotification(4712).actions[button].actionIntent.send();
        web.deliverStartedServices(TtsPlaybackService.class);
        WebSide.pump(20);
    }

    private boolean lastStateIs(boolean playing) throws Exception {
        List<JSONObject> all = web.events(states);
        // Only the most recent state event counts, since every pause and resume adds one.
        return !all.isEmpty() && all.get(all.size() - 1).getBoolean("playing") == playing;
    }

    @After
    public void stopPlayback() throws Exception {
        // Stopping after each test ends the service and its player before the next test launches.
        send("stop", "{}");
    }

    /** Plays until the ended event, delivering the service's start commands. */
    private JSONObject playToEnd() throws Exception {
        // Delivers commands queued since the last delivery, such as the one a play call sent
        // through resolve alone leaves behind.
        web.deliverStartedServices(TtsPlaybackService.class);
        pumpUntil(() -> !web.events(ended).isEmpty());
        return web.events(ended).get(0);
    }

    private List<String> sentencesHeard() throws Exception {
        List<String> out = new ArrayList<>();
        // Each sentence is recorded as contentId:index; items outside a segment give an empty
        // content id, as in :1.
        for (JSONObject e : web.events(sentences)) out.add(e.getString("contentId") + ":" + e.getInt("index"));
        return out;
    }

    @Test
    public void playPlaysTheProgramToItsEnd() throws Exception {
        // Segment A has a 200 ms lead-in and a 150 ms pause before its second item; B has a single
        // item.
        web.resolve("TtsPlayback", "play", "{\"segments\":["
                + "{\"contentId\":\"A\",\"leadInMs\":200,\"items\":[" + item("a0", 0, 0) + "," + item("a1", 1, 150) + "]},"
                + "{\"contentId\":\"B\",\"items\":[" + item("b0", 0, 0) + "]}]}");
        assertEquals("B", playToEnd().getString("contentId"));
        assertEquals(List.of("A:0", "A:1", "B:0"), sentencesHeard());
        List<String> heard = new ArrayList<>();
        for (JSONObject e : web.events(sections)) heard.add(e.getString("contentId"));
        // A section event is expected only on crossing into a new segment, so the opening segment
        // A gives none and only B appears.
        assertEquals(List.of("B"), heard);
        assertTrue(web.events(states).get(0).getBoolean("playing"));
        assertFalse(web.events(progress).isEmpty());
    }

    @Test
    public void itemsAlonePlayFromTheAskedSentence() throws Exception {
        // Two items share sentence index 1. Starting at 1 skips a0 and begins on a1.wav, and the
        // second index-1 clip plays with no event of its own, so the events read :1 then :2.
        TtsPlaybackService service = start("{\"startSentenceIndex\":1,\"items\":[" + item("a0", 0, 0) + ","
                + item("a1", 1, 0) + "," + item("a1b", 1, 0) + "," + item("a2", 2, 0) + "]}");
        ExoPlayer player = ReflectionHelpers.getField(service, "player");
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/a1.wav"));
        playToEnd();
        assertEquals(List.of(":1", ":2"), sentencesHeard());
    }

    @Test
    public void playRejectsAProgramWithNothingToPlay() throws Exception {
        // Each message is matched exactly: no program at all, a segment without items, and items
        // with no url, both inside a segment and alone.
        assertEquals("segments or items required", web.call("TtsPlayback", "play", "{}").getJSONObject("error").getString("message"));
        assertEquals("invalid segments: segment 0: items required",
                web.call("TtsPlayback", "play", "{\"segments\":[{\"contentId\":\"A\"}]}").getJSONObject("error").getString("message"));
        assertEquals("invalid segments: segment 0: no playable items",
                web.call("TtsPlayback", "play", "{\"segments\":[" + segment("A", "{\"index\":0}") + "]}").getJSONObject("error").getString("message"));
        assertEquals("no playable items", web.call("TtsPlayback", "play", "{\"items\":[{\"index\":0}]}").getJSONObject("error").getString("message"));
    }

    @Test
    public void pauseResumeRateAndStopControlThePlayback() throws Exception {
        // One-second clips keep a sentence playing long enough for each control below to act
        // mid-sentence.
        TtsPlaybackService service = start("{\"segments\":[" + segment("A",
                item("a0", 0, 0, 1000), item("a1", 1, 0, 1000), item("a2", 2, 0, 1000)) + "]}");
        pumpUntil(() -> lastStateIs(true));
        send("pause", "{}");
        pumpUntil(() -> lastStateIs(false));
        send("resume", "{}");
        pumpUntil(() -> lastStateIs(true));
        // Button 1 of the notification toggles between pause and play, just as the pause and
        // resume calls do.
        press(1);
        pumpUntil(() -> lastStateIs(false));
        press(1);
        pumpUntil(() -> lastStateIs(true));

        // A rate of 3 comes out as speed 2.0 and 0.2 as 0.5, so the speed stays between 0.5 and
        // 2.0.
        send("setRate", "{\"rate\":3}");
        ExoPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(2.0f, player.getPlaybackParameters().speed, 0f);
        send("setRate", "{\"rate\":0.2}");
        assertEquals(0.5f, player.getPlaybackParameters().speed, 0f);

        // The pause should come when the current sentence ends, before the next one is announced,
        // so the sentence count stays the same.
        int heard = web.events(sentences).size();
        send("pauseAtSentenceEnd", "{\"maxGraceMs\":5000}");
        pumpUntil(() -> lastStateIs(false));
        assertEquals(heard, web.events(sentences).size());

        send("stop", "{}");
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Once playback has stopped, setTail has no program to change and reports applied false.
        assertFalse(web.resolve("TtsPlayback", "setTail", "{\"currentContentId\":\"A\",\"segments\":[]}").getBoolean("applied"));
    }

    @Test
    public void seekAndSkipMoveBetweenSentencesInsideTheSegment() throws Exception {
        TtsPlaybackService service = start("{\"segments\":[" + segment("A", item("a0", 0, 0, 1000), item("a1", 1, 0, 1000))
                + "," + segment("B", item("b0", 0, 0, 1000), item("b0b", 0, 0, 1000), item("b1", 1, 200, 1000)) + "]}");
        // Seeks to B:1. Previous then returns to the start of sentence 0, which begins at b0.wav,
        // not b0b.
        send("seek", "{\"contentId\":\"B\",\"sentenceIndex\":1}");
        press(0);
        ExoPlayer player = ReflectionHelpers.getField(service, "player");
        assertTrue(player.getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("/b0.wav"));
        press(0);
        press(2);
        press(2);
        send("seek", "{\"sentenceIndex\":0}");
        // The second previous, at B's first sentence, and the second next, at B's last sentence,
        // add no event because skips stay inside the segment. The final seek without a contentId
        // stays in B.
        assertEquals(List.of("A:0", "B:1", "B:0", "B:1", "B:0"), sentencesHeard());
    }

    @Test
    public void setTailReplacesWhatFollowsThePlayingSegment() throws Exception {
        // currentContentId is required; with nothing playing, the call still resolves but reports
        // applied false.
        assertEquals("currentContentId required", web.call("TtsPlayback", "setTail", "{}").getJSONObject("error").getString("message"));
        assertFalse(web.resolve("TtsPlayback", "setTail", "{\"currentContentId\":\"A\"}").getBoolean("applied"));

        // a0 lasts a second, so the tail is replaced while A is still playing; B is dropped and C
        // follows A.
        start("{\"segments\":[" + segment("A", item("a0", 0, 0, 1000), item("a1", 1, 0)) + ","
                + segment("B", item("b0", 0, 0)) + "]}");
        assertTrue(send("setTail", "{\"currentContentId\":\"A\",\"segments\":[" + segment("C", item("c0", 0, 0)) + "]}")
                .getBoolean("applied"));
        assertEquals("C", playToEnd().getString("contentId"));
        assertEquals(List.of("A:0", "A:1", "C:0"), sentencesHeard());
    }

    @Test
    public void progressIsSentOnlyWhileTheAppIsInTheForeground() throws Exception {
        // A four-second clip keeps playing across the activity's pause and resume.
        start("{\"items\":[" + item("a0", 0, 0, 4000) + "]}");
        pumpUntil(() -> !web.events(progress).isEmpty());
        // While the activity is paused, 1200 ms pass with no new progress event; after resume,
        // events arrive again.
        web.controller.pause();
        int sent = web.events(progress).size();
        WebSide.pump(1200);
        assertEquals(sent, web.events(progress).size());
        web.controller.resume();
        WebSide.pump(1200);
        assertTrue(web.events(progress).size() > sent);
    }
}
