/*
 * Plays a program of text-to-speech clips as one ExoPlayer playlist, with silence items for
 * lead-ins and for gaps before clips. Callers drive it with intents to onStartCommand. PLAY reads
 * bundled segments and lays them out into parallel item-to-segment and item-to-sentence arrays
 * plus per-segment maps from sentence to first item. It also starts a foreground notification, a
 * wake lock and a media session. Player callbacks become Listener calls for section, sentence,
 * progress, play state and end. When the playlist ends, a 30-second window lets a later PLAY or
 * STOP take over before the service shuts itself down.
 */
package com.lorlevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.IntentCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.SilenceMediaSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TtsPlaybackService extends Service {
    /**
     * Intent actions dispatched by onStartCommand. A null action is treated as PLAY, and any
     * unrecognised action also starts playback.
     */
    public static final String ACTION_PLAY = "com.lorlevex.app.TTS_PLAY";
    public static final String ACTION_PAUSE = "com.lorlevex.app.TTS_PAUSE";
    public static final String ACTION_PAUSE_AT_SENTENCE_END = "com.lorlevex.app.TTS_PAUSE_AT_SENTENCE_END";
    public static final String ACTION_RESUME = "com.lorlevex.app.TTS_RESUME";
    public static final String ACTION_SEEK = "com.lorlevex.app.TTS_SEEK";
    public static final String ACTION_STOP = "com.lorlevex.app.TTS_STOP";
    public static final String ACTION_SET_RATE = "com.lorlevex.app.TTS_SET_RATE";
    public static final String ACTION_SET_TAIL = "com.lorlevex.app.TTS_SET_TAIL";

    /**
     * Extra keys read from incoming intents. EXTRA_SEGMENTS carries an ArrayList of Bundles, each
     * built by segmentBundle.
     */
    public static final String EXTRA_SEGMENTS = "segments";
    public static final String EXTRA_START_SENTENCE = "startSentenceIndex";
    public static final String EXTRA_SEEK_CONTENT_ID = "seekContentId";
    public static final String EXTRA_SEEK_SENTENCE = "seekSentenceIndex";
    public static final String EXTRA_RATE = "rate";
    public static final String EXTRA_LOOP = "loop";
    public static final String EXTRA_CURRENT_CONTENT_ID = "currentContentId";
    public static final String EXTRA_MAX_GRACE_MS = "maxGraceMs";

    /**
     * Keys inside one segment Bundle. segmentBundle writes them and segmentFromBundle reads them
     * back, so the two must agree.
     */
    private static final String SEG_CONTENT_ID = "contentId";
    private static final String SEG_TITLE = "title";
    private static final String SEG_URLS = "urls";
    private static final String SEG_SENTENCES = "sentences";
    private static final String SEG_PAUSES = "pauses";
    private static final String SEG_LEAD_IN = "leadInMs";

    private static final String CHANNEL_ID = "miracle_tts_playback";
    private static final String WAKELOCK_TAG = "miracle:tts-native-playback";
    private static final int NOTIF_ID = 4712;
    /**
     * Interval between onProgress callbacks while the player is actually playing.
     */
    private static final long PROGRESS_TICK_MS = 500;
    /**
     * Time the service stays alive after the playlist ends, waiting for a new PLAY, before
     * continuationTimeout tears everything down.
     */
    private static final long CONTINUATION_WINDOW_MS = 30000L;

    /**
     * Static so a caller can register without binding to the service. Each callback site copies it
     * into a local first, so a concurrent setListener(null) cannot null it between the check and
     * the call.
     */
    private static volatile Listener listener;
    /**
     * True from a successful startPlayback until stopEverything or onDestroy. It stays true during
     * the continuation window after the playlist ends.
     */
    private static volatile boolean sessionActive;

    /**
     * onSection fires when playback enters a different segment or wraps around, onSentence only
     * when the sentence number changes, and onProgress on each tick while a sentence item plays.
     */
    public interface Listener {
        void onSentence(String contentId, int sentenceIndex);
        void onSection(String contentId);
        void onProgress(String contentId, int sentenceIndex, long positionMs);
        void onStateChanged(boolean playing);
        void onEnded(String lastContentId);
    }

    public static void setListener(Listener next) {
        listener = next;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Packs one segment for EXTRA_SEGMENTS. urls, sentences and pausesMs are parallel arrays:
     * entry i is a clip, its sentence number, and the silence in ms played before it. They must be
     * non-empty and of equal length, or readSegments rejects the whole list.
     */
    public static Bundle segmentBundle(String contentId, String title, String[] urls, int[] sentences, long[] pausesMs, long leadInMs) {
        Bundle bundle = new Bundle();
        bundle.putString(SEG_CONTENT_ID, contentId);
        bundle.putString(SEG_TITLE, title);
        bundle.putStringArray(SEG_URLS, urls);
        bundle.putIntArray(SEG_SENTENCES, sentences);
        bundle.putLongArray(SEG_PAUSES, pausesMs);
        bundle.putLong(SEG_LEAD_IN, leadInMs);
        return bundle;
    }

    /**
     * Returns null when any array is missing, urls is empty or the lengths differ. A missing id or
     * title becomes an empty string, and a negative lead-in is clamped to zero.
     */
    private static Segment segmentFromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String[] urls = bundle.getStringArray(SEG_URLS);
        int[] sentences = bundle.getIntArray(SEG_SENTENCES);
        long[] pauses = bundle.getLongArray(SEG_PAUSES);
        if (urls == null || sentences == null || pauses == null || urls.length == 0 || sentences.length != urls.length || pauses.length != urls.length) {
            return null;
        }
        String contentId = bundle.getString(SEG_CONTENT_ID, "");
        String title = bundle.getString(SEG_TITLE, "");
        long leadIn = Math.max(0L, bundle.getLong(SEG_LEAD_IN, 0L));
        return new Segment(contentId, title, urls, sentences, pauses, leadIn);
    }

    /**
     * All or nothing: a missing extra or one malformed bundle makes the whole result null.
     * startPlayback treats that as a stop, and setProgramTail ignores the request.
     */
    private static List<Segment> readSegments(Intent intent) {
        ArrayList<Bundle> bundles = IntentCompat.getParcelableArrayListExtra(intent, EXTRA_SEGMENTS, Bundle.class);
        if (bundles == null) {
            return null;
        }
        List<Segment> segments = new ArrayList<>();
        for (Bundle bundle : bundles) {
            Segment segment = segmentFromBundle(bundle);
            if (segment == null) {
                return null;
            }
            segments.add(segment);
        }
        return segments;
    }

    /**
     * Transport actions advertised to media controllers in every playback state update.
     */
    private static final long PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    /**
     * Private actions used by the notification's previous and next buttons. They are dispatched
     * through onStartCommand like the public actions.
     */
    private static final String ACTION_SEEK_PREV = "com.lorlevex.app.TTS_SEEK_PREV";
    private static final String ACTION_SEEK_NEXT = "com.lorlevex.app.TTS_SEEK_NEXT";

    private ExoPlayer player;
    private PowerManager.WakeLock wakeLock;
    private MediaSessionCompat mediaSession;
    /**
     * Playback speed, kept between 0.5 and 2.0 by clampRate. pauseAtSentenceEnd also uses it to
     * convert remaining media time into wall time.
     */
    private float currentRate = 1.0f;
    private String title;
    /**
     * Set only while this service has turned on setPauseAtEndOfMediaItems. Disarming therefore
     * undoes only a pause it armed itself.
     */
    private boolean pauseAtSentenceEndArmed = false;

    /**
     * Segments in playlist order. Index i here matches the values in itemSegment and the i-th map
     * in sentenceToItem.
     */
    private final List<Segment> program = new ArrayList<>();
    private boolean loopProgram = false;
    /**
     * Parallel arrays indexed by player media item, giving the segment index and sentence number
     * of each item, with -1 for silence. They must stay aligned with the player's playlist, or
     * every lookup below reads the wrong item.
     */
    private int[] itemSegment = new int[0];
    private int[] itemSentence = new int[0];
    /**
     * One map per segment, from sentence number to the index of that sentence's first media item
     * in the whole playlist.
     */
    private final List<Map<Integer, Integer>> sentenceToItem = new ArrayList<>();

    /**
     * lastSegment and lastItem let handleItemTransition detect a new segment or a wrap back to an
     * earlier item. lastNotifiedSentence suppresses repeat onSentence calls for one sentence
     * spread over several clips.
     */
    private int lastSegment = -1;
    private int lastItem = -1;
    private int lastNotifiedSentence = Integer.MIN_VALUE;
    /**
     * Failures since the player last started playing. The error handler keeps skipping only while
     * this stays below the item count.
     */
    private int consecutiveErrors = 0;

    /**
     * Both timers below run on the main looper, the same thread as the service's lifecycle
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean awaitingContinuation = false;
    /**
     * Checks the flag as well as relying on removeCallbacks, so a session restarted by PLAY within
     * the window is never stopped by a stale timeout.
     */
    private final Runnable continuationTimeout = new Runnable() {
        @Override public void run() {
            if (awaitingContinuation) {
                stopEverything();
            }
        }
    };
    /**
     * Reposts itself every PROGRESS_TICK_MS until stopProgressTicks removes it.
     */
    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            emitProgress();
            handler.postDelayed(this, PROGRESS_TICK_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart of a sticky service after process death delivers a null intent. With no
        // program to resume, the service shuts down.
        if (intent == null) {
            stopEverything();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action == null) {
            action = ACTION_PLAY;
        }
        // Every action except STOP returns START_STICKY, so the system may restart the service
        // while it is in use.
        switch (action) {
            case ACTION_PLAY:
                startPlayback(intent);
                return START_STICKY;
            case ACTION_PAUSE:
                pausePlayback();
                return START_STICKY;
            case ACTION_RESUME:
                resumePlayback();
                return START_STICKY;
            case ACTION_PAUSE_AT_SENTENCE_END:
                pauseAtSentenceEnd(intent.getLongExtra(EXTRA_MAX_GRACE_MS, 0L));
                return START_STICKY;
            case ACTION_SEEK:
                seekToSentence(intent.getStringExtra(EXTRA_SEEK_CONTENT_ID), intent.getIntExtra(EXTRA_SEEK_SENTENCE, -1));
                return START_STICKY;
            case ACTION_SET_RATE:
                setRate(intent.getFloatExtra(EXTRA_RATE, 1.0f));
                return START_STICKY;
            case ACTION_SET_TAIL:
                setProgramTail(intent);
                return START_STICKY;
            case ACTION_SEEK_PREV:
                skipRelative(-1);
                return START_STICKY;
            case ACTION_SEEK_NEXT:
                skipRelative(+1);
                return START_STICKY;
            case ACTION_STOP:
                stopEverything();
                return START_NOT_STICKY;
            default:
                startPlayback(intent);
                return START_STICKY;
        }
    }

    private void startPlayback(Intent intent) {
        List<Segment> segments = readSegments(intent);
        int start = intent.getIntExtra(EXTRA_START_SENTENCE, -1);
        boolean loop = intent.getBooleanExtra(EXTRA_LOOP, false);
        // The rate is stored before validation, so it persists even when the segments are
        // rejected.
        currentRate = clampRate(intent.getFloatExtra(EXTRA_RATE, 1.0f));
        // Invalid or empty segments end the session entirely rather than leaving a previous
        // program playing.
        if (segments == null || segments.isEmpty()) {
            stopEverything();
            return;
        }
        // A PLAY that arrives during the continuation window cancels the pending shutdown.
        cancelContinuationWindow();
        title = segments.get(0).title;
        // The channel must exist before the foreground notification is posted, and the media
        // session must exist first so the notification can carry its token.
        createChannel();
        ensureMediaSession();
        startForegroundNow();
        acquireWakeLock();
        sessionActive = true;
        buildAndPlay(segments, loop, start);
    }

    /**
     * Applies at once to a live player. Without one, the value is kept for the next buildAndPlay.
     */
    private void setRate(float rate) {
        currentRate = clampRate(rate);
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(currentRate));
        }
        updatePlaybackState();
    }

    /**
     * NaN, zero and negative rates fall back to 1.0; other values are clamped, so 3.0 becomes 2.0
     * and 0.25 becomes 0.5.
     */
    private static float clampRate(float rate) {
        if (Float.isNaN(rate) || rate <= 0) {
            return 1.0f;
        }
        return Math.max(0.5f, Math.min(2.0f, rate));
    }

    // Records one media item per silence gap and per sentence clip; sources are only built when a list is given.
    private void layoutSegment(int segmentIndex, Segment segment, List<Integer> segOfItem, List<Integer> sentOfItem,
                               List<MediaSource> sources, DefaultMediaSourceFactory factory) {
        // Keys are this segment's sentence numbers; values are global item indices across the
        // whole playlist.
        Map<Integer, Integer> firstItem = new HashMap<>();
        if (segment.leadInMs > 0) {
            if (sources != null) {
                // SilenceMediaSource takes microseconds, hence the factor of 1000 here and for
                // each gap below.
                sources.add(new SilenceMediaSource(segment.leadInMs * 1000L));
            }
            // The item is recorded even when no source is built, so indices stay aligned with the
            // items already in the player.
            segOfItem.add(segmentIndex);
            sentOfItem.add(-1);
        }
        // Example with no earlier segments: lead-in 200, pauses {0, 300} and sentences {0, 1} give
        // items silence, clip 0, silence, clip 1, so firstItem becomes {0→1, 1→3}.
        for (int index = 0; index < segment.urls.length; index++) {
            if (segment.pauses[index] > 0) {
                if (sources != null) {
                    sources.add(new SilenceMediaSource(segment.pauses[index] * 1000L));
                }
                segOfItem.add(segmentIndex);
                sentOfItem.add(-1);
            }
            if (sources != null && factory != null) {
                sources.add(factory.createMediaSource(MediaItem.fromUri(Uri.parse(segment.urls[index]))));
            }
            // segOfItem.size() is read before the add, so it is the index of this clip's item. If
            // a sentence number repeats, its first clip's index is kept.
            if (!firstItem.containsKey(segment.sentences[index])) {
                firstItem.put(segment.sentences[index], segOfItem.size());
            }
            segOfItem.add(segmentIndex);
            sentOfItem.add(segment.sentences[index]);
        }
        // Appended in segment order, so sentenceToItem.get(i) always belongs to program.get(i).
        // layoutProgram clears the list before laying out.
        sentenceToItem.add(firstItem);
    }

    // Segments before `first` are only mapped; their items are already in the player.
    private List<MediaSource> layoutProgram(int first) {
        List<MediaSource> sources = new ArrayList<>();
        List<Integer> segOfItem = new ArrayList<>();
        List<Integer> sentOfItem = new ArrayList<>();
        sentenceToItem.clear();
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(this);
        // Every segment is laid out so indices cover the whole playlist, but only segments from
        // first onward return sources. With first 0 that is the full playlist; with first 1 it is
        // the tail appended after the kept head.
        for (int segmentIndex = 0; segmentIndex < program.size(); segmentIndex++) {
            boolean active = segmentIndex >= first;
            layoutSegment(segmentIndex, program.get(segmentIndex), segOfItem, sentOfItem,
                    active ? sources : null,
                    active ? factory : null);
        }
        // Both item arrays are replaced as a whole, and their indices are global across all
        // segments.
        itemSegment = new int[segOfItem.size()];
        itemSentence = new int[sentOfItem.size()];
        for (int index = 0; index < segOfItem.size(); index++) {
            itemSegment[index] = segOfItem.get(index);
            itemSentence[index] = sentOfItem.get(index);
        }
        return sources;
    }

    /**
     * Linear scan returning the first item of the segment, or -1 if the segment has no items.
     */
    private int segmentStart(int segmentIndex) {
        for (int item = 0; item < itemSegment.length; item++) {
            if (itemSegment[item] == segmentIndex) {
                return item;
            }
        }
        return -1;
    }

    /**
     * Exclusive end, one past the segment's last item, or -1 if the segment is absent. A segment's
     * items are contiguous, so start to end covers exactly them.
     */
    private int segmentEnd(int segmentIndex) {
        int end = -1;
        for (int item = 0; item < itemSegment.length; item++) {
            if (itemSegment[item] == segmentIndex) {
                end = item + 1;
            }
        }
        return end;
    }

    /**
     * Skips a lead-in and any leading gap so a fresh start begins on speech. Falls back to the
     * segment start, or 0 if the segment is absent.
     */
    private int firstSentenceItem(int segmentIndex) {
        for (int item = 0; item < itemSegment.length; item++) {
            if (itemSegment[item] == segmentIndex && itemSentence[item] >= 0) {
                return item;
            }
        }
        return Math.max(0, segmentStart(segmentIndex));
    }

    /**
     * Returns -1 without a player or when the current item lies outside the layout.
     */
    private int currentSegment() {
        if (player == null) {
            return -1;
        }
        int item = player.getCurrentMediaItemIndex();
        if (item < 0 || item >= itemSegment.length) {
            return -1;
        }
        return itemSegment[item];
    }

    private void buildAndPlay(List<Segment> segments, boolean loop, int startSentence) {
        // The previous player and program are discarded entirely; nothing carries over except
        // currentRate.
        releasePlayer();
        program.clear();
        program.addAll(segments);
        loopProgram = loop;
        List<MediaSource> sources = layoutProgram(0);
        // Starting at 0 means the opening seek inside segment 0 is not reported as a new section.
        lastSegment = 0;
        lastItem = -1;
        lastNotifiedSentence = Integer.MIN_VALUE;
        consecutiveErrors = 0;
        // Speech content type. The true flag lets ExoPlayer handle audio focus, and noisy-audio
        // handling pauses when headphones are unplugged.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();
        ExoPlayer next = new ExoPlayer.Builder(this)
                .setAudioAttributes(attributes, true)
                .setHandleAudioBecomingNoisy(true)
                .build();
        player = next;
        next.setPlaybackParameters(new PlaybackParameters(currentRate));
        next.setMediaSources(sources);
        next.setRepeatMode(loopProgram ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        next.addListener(new Player.Listener() {
            @Override public void onMediaItemTransition(MediaItem ignored, int reason) {
                handleItemTransition(reason);
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                updatePlaybackState();
                // Any successful playback resets the run of consecutive errors.
                if (isPlaying) {
                    consecutiveErrors = 0;
                    startProgressTicks();
                    notifyState(true);
                } else if (next.getPlaybackState() == Player.STATE_READY) {
                    stopProgressTicks();
                    notifyState(false);
                }
            }
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // When an armed sentence-end pause takes effect, the flag is cleared and the
                // player's pause-at-end setting is turned off, so later items play through after
                // resume.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                    disarmPauseAtSentenceEnd();
                }
            }
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    handleSessionEnded();
                }
            }
            @Override public void onPlayerError(PlaybackException error) {
                consecutiveErrors += 1;
                // Skips the failing item and carries on while a next item exists and fewer
                // consecutive errors than items have occurred. After an error the player is idle,
                // so it must be prepared again before playing.
                if (player != null && player.hasNextMediaItem() && consecutiveErrors < itemSegment.length) {
                    player.seekToNextMediaItem();
                    player.prepare();
                    player.play();
                } else {
                    handleSessionEnded();
                }
            }
        });
        next.prepare();
        // A start sentence of -1, or one absent from segment 0's map, falls back to segment 0's
        // first sentence item. With the layout example above, startSentence 1 seeks to item 3.
        Integer startMediaItem = startSentence >= 0 ? sentenceToItem.get(0).get(startSentence) : null;
        next.seekTo(startMediaItem != null ? startMediaItem : firstSentenceItem(0), 0);
        // Recorded after the seek so the next automatic transition is compared against the start
        // item, not against -1.
        lastItem = next.getCurrentMediaItemIndex();
        next.setPlayWhenReady(true);
        // If the seek's transition callback has already reported this sentence,
        // lastNotifiedSentence turns this call into a no-op.
        notifyCurrentSentence();
        updateMetadata();
        updatePlaybackState();
        updateNotification();
    }

    // Keeps the playing segment's items and replaces everything after it with the given tail.
    private void setProgramTail(Intent intent) {
        // Ignored without a player, with no program, or during the continuation window, where a
        // new PLAY is expected instead.
        if (player == null || awaitingContinuation || program.isEmpty()) {
            return;
        }
        String current = intent.getStringExtra(EXTRA_CURRENT_CONTENT_ID);
        List<Segment> tail = readSegments(intent);
        if (current == null || tail == null) {
            return;
        }
        int segmentIndex = currentSegment();
        if (segmentIndex < 0) {
            return;
        }
        Segment head = program.get(segmentIndex);
        // The caller must name the segment actually playing. A request made for a segment that has
        // since ended is dropped.
        if (!current.equals(head.contentId)) {
            return;
        }
        int start = segmentStart(segmentIndex);
        int end = segmentEnd(segmentIndex);
        int itemCount = player.getMediaItemCount();
        // Items after the segment are removed first so start and end stay valid. Example: a
        // segment on items 5 to 8 of 12 removes 9 to 12, then 0 to 5, leaving four items.
        if (end > 0 && end < itemCount) {
            player.removeMediaItems(end, itemCount);
        }
        if (start > 0) {
            player.removeMediaItems(0, start);
        }
        // The kept segment becomes index 0, matching the player, where its items now begin at item
        // 0.
        program.clear();
        program.add(head);
        program.addAll(tail);
        loopProgram = intent.getBooleanExtra(EXTRA_LOOP, false);
        // Segment 0 is laid out only to rebuild indices, since its items are already in the
        // player. The tail's sources are appended after them.
        List<MediaSource> sources = layoutProgram(1);
        if (!sources.isEmpty()) {
            player.addMediaSources(sources);
        }
        player.setRepeatMode(loopProgram ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        // lastSegment 0 matches the head's new index, so no spurious onSection fires; lastItem is
        // re-read because removals shifted the current index.
        lastSegment = 0;
        lastItem = player.getCurrentMediaItemIndex();
    }

    private void handleItemTransition(int reason) {
        if (player == null) {
            return;
        }
        int item = player.getCurrentMediaItemIndex();
        if (item < 0 || item >= itemSegment.length) {
            return;
        }
        int segmentIndex = itemSegment[item];
        // An automatic move to a lower index means a looping playlist wrapped. Example: a single
        // looped segment on items 0 to 4 moving from 4 to 0 counts as restarted, so onSection
        // fires again.
        boolean restarted = reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
                || (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && item < lastItem);
        lastItem = item;
        if (segmentIndex != lastSegment || restarted) {
            lastSegment = segmentIndex;
            // Reset so the first sentence of the new section is reported even when its number
            // equals the last one.
            lastNotifiedSentence = Integer.MIN_VALUE;
            Segment segment = program.get(segmentIndex);
            title = segment.title;
            Listener callback = listener;
            if (callback != null) {
                callback.onSection(segment.contentId);
            }
            updateMetadata();
            updateNotification();
        }
        notifyCurrentSentence();
    }

    /**
     * Reached on STATE_ENDED and when errors can no longer be skipped. The player is kept; only
     * the progress ticks stop.
     */
    private void handleSessionEnded() {
        stopProgressTicks();
        int segmentIndex = currentSegment();
        // Reports an empty id when the current item cannot be mapped to a segment.
        String contentId = segmentIndex >= 0 && segmentIndex < program.size() ? program.get(segmentIndex).contentId : "";
        Listener callback = listener;
        if (callback != null) {
            callback.onEnded(contentId);
        }
        enterContinuationWindow();
    }

    /**
     * Any earlier timeout is removed before posting, so only the most recent end starts the
     * countdown.
     */
    private void enterContinuationWindow() {
        awaitingContinuation = true;
        updatePlaybackState();
        updateNotification();
        handler.removeCallbacks(continuationTimeout);
        handler.postDelayed(continuationTimeout, CONTINUATION_WINDOW_MS);
    }

    private void cancelContinuationWindow() {
        awaitingContinuation = false;
        handler.removeCallbacks(continuationTimeout);
    }

    /**
     * Removing first keeps at most one tick chain running. The first tick runs on the next loop
     * rather than after a delay.
     */
    private void startProgressTicks() {
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    private void stopProgressTicks() {
        handler.removeCallbacks(progressTick);
    }

    /**
     * Silence items report nothing. The position is within the current clip, not within the
     * segment.
     */
    private void emitProgress() {
        if (player == null) {
            return;
        }
        int item = player.getCurrentMediaItemIndex();
        if (item < 0 || item >= itemSentence.length) {
            return;
        }
        int sentenceIndex = itemSentence[item];
        if (sentenceIndex < 0) {
            return;
        }
        Listener callback = listener;
        if (callback != null) {
            callback.onProgress(program.get(itemSegment[item]).contentId, sentenceIndex, player.getCurrentPosition());
        }
    }

    /**
     * Metadata and notification are refreshed only when a new sentence is actually reported.
     */
    private void notifyCurrentSentence() {
        if (player == null) {
            return;
        }
        int item = player.getCurrentMediaItemIndex();
        if (item < 0 || item >= itemSentence.length) {
            return;
        }
        int sentenceIndex = itemSentence[item];
        if (sentenceIndex < 0 || sentenceIndex == lastNotifiedSentence) {
            return;
        }
        lastNotifiedSentence = sentenceIndex;
        Listener callback = listener;
        if (callback != null) {
            callback.onSentence(program.get(itemSegment[item]).contentId, sentenceIndex);
        }
        updateMetadata();
        updateNotification();
    }

    private void notifyState(boolean playing) {
        Listener callback = listener;
        if (callback != null) {
            callback.onStateChanged(playing);
        }
        updateNotification();
    }

    private void pausePlayback() {
        // Clears any armed sentence-end pause so it cannot fire after a later resume.
        disarmPauseAtSentenceEnd();
        if (player != null) {
            player.pause();
        }
    }

    private void resumePlayback() {
        // Clearing the armed pause here makes an explicit resume play through sentence ends.
        disarmPauseAtSentenceEnd();
        if (player != null) {
            player.play();
        }
    }

    // Lets the current sentence finish if it ends within the grace time, otherwise pauses at once.
    private void pauseAtSentenceEnd(long maxGraceMs) {
        if (player == null) {
            return;
        }
        int item = player.getCurrentMediaItemIndex();
        long duration = player.getDuration();
        boolean ttsItem = item >= 0 && item < itemSentence.length && itemSentence[item] >= 0;
        // A stopped player, a silence item or an unknown duration falls through to an immediate
        // pause.
        if (player.isPlaying() && ttsItem && duration != C.TIME_UNSET) {
            // Remaining media time divided by rate gives wall time. Example: 3000 ms left at rate
            // 2.0 is 1500 ms, so a grace of 2000 ms defers the pause and a grace of 1000 ms pauses
            // now.
            long wallMsRemaining = (long) ((duration - player.getCurrentPosition())
                    / Math.max(currentRate, 0.1f));
            if (wallMsRemaining >= 0 && wallMsRemaining <= maxGraceMs) {
                pauseAtSentenceEndArmed = true;
                // ExoPlayer pauses when the current item finishes, and onPlayWhenReadyChanged then
                // disarms the setting.
                player.setPauseAtEndOfMediaItems(true);
                return;
            }
        }
        pausePlayback();
    }

    private void disarmPauseAtSentenceEnd() {
        if (pauseAtSentenceEndArmed) {
            pauseAtSentenceEndArmed = false;
            if (player != null) {
                player.setPauseAtEndOfMediaItems(false);
            }
        }
    }

    private void seekToSentence(String contentId, int sentenceIndex) {
        if (player == null || sentenceIndex < 0) {
            return;
        }
        disarmPauseAtSentenceEnd();
        int segmentIndex;
        // A given id selects the first segment with that id; a null id uses the segment now
        // playing.
        if (contentId != null) {
            segmentIndex = -1;
            for (int index = 0; index < program.size(); index++) {
                if (program.get(index).contentId.equals(contentId)) {
                    segmentIndex = index;
                    break;
                }
            }
        } else {
            segmentIndex = currentSegment();
        }
        // Also rejects an index with no map, such as any segment after stopEverything cleared the
        // program.
        if (segmentIndex < 0 || segmentIndex >= sentenceToItem.size()) {
            return;
        }
        // A sentence number missing from the segment's map leaves playback unchanged.
        Integer item = sentenceToItem.get(segmentIndex).get(sentenceIndex);
        if (item != null) {
            player.seekTo(item, 0);
            player.play();
            // Called directly so the section and sentence callbacks fire at once. If the player
            // reports the same seek too, lastSegment and lastNotifiedSentence already match, so
            // nothing is reported twice.
            handleItemTransition(Player.MEDIA_ITEM_TRANSITION_REASON_SEEK);
        }
    }

    // Moves to the neighbouring sentence item within the current segment, skipping silence items.
    private void skipRelative(int direction) {
        if (player == null || direction == 0) {
            return;
        }
        disarmPauseAtSentenceEnd();
        int item = player.getCurrentMediaItemIndex();
        if (item < 0 || item >= itemSentence.length) {
            return;
        }
        int currentSegment = itemSegment[item];
        int currentSentence = itemSentence[item];
        int step = direction > 0 ? 1 : -1;
        int candidate = item;
        // Example: items silence, s0, s1, s1, silence, s2 with playback on the second s1 clip.
        // Stepping back skips the other s1 clip and lands on s0; stepping forward skips the
        // silence and lands on s2.
        while (true) {
            candidate += step;
            // Reaching either end of the playlist or another segment stops the search without
            // seeking, so skipping never crosses a segment.
            if (candidate < 0 || candidate >= itemSentence.length || itemSegment[candidate] != currentSegment) {
                return;
            }
            int sentence = itemSentence[candidate];
            if (sentence < 0 || sentence == currentSentence) {
                continue;
            }
            // A sentence split over several clips starts at its first clip, also when stepping back.
            player.seekTo(sentenceToItem.get(currentSegment).get(sentence), 0);
            player.play();
            handleItemTransition(Player.MEDIA_ITEM_TRANSITION_REASON_SEEK);
            return;
        }
    }

    /**
     * Created once and reused across PLAYs; controller commands route to the same handlers as the
     * intents.
     */
    private void ensureMediaSession() {
        if (mediaSession != null) {
            return;
        }
        MediaSessionCompat session = new MediaSessionCompat(this, "MiracleTts");
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { resumePlayback(); }
            @Override public void onPause() { pausePlayback(); }
            @Override public void onStop() { stopEverything(); }
            @Override public void onSkipToNext() { skipRelative(+1); }
            @Override public void onSkipToPrevious() { skipRelative(-1); }
        });
        session.setActive(true);
        mediaSession = session;
    }

    private void updateMetadata() {
        if (mediaSession == null) {
            return;
        }
        // Falls back to a fixed title when the segment has none.
        String safeTitle = (title == null || title.isEmpty()) ? "기적수업" : title;
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, safeTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "기적수업 (A Course in Miracles)")
                .build();
        mediaSession.setMetadata(metadata);
    }

    private void updatePlaybackState() {
        if (mediaSession == null) {
            return;
        }
        // Reported as playing whenever playWhenReady is set and the player is neither idle nor
        // ended, so buffering shows as playing. Speed is reported as 0 while paused.
        boolean active = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED;
        long position = player != null ? player.getCurrentPosition() : 0;
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PLAYBACK_ACTIONS)
                .setState(active ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        position, active ? currentRate : 0)
                .build();
        mediaSession.setPlaybackState(state);
    }

    private Notification buildNotification() {
        // Idle and buffering with playWhenReady count as playing here. That picks the pause button
        // and keeps the notification ongoing.
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED;
        // Without a launch intent the notification has no tap action.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = null;
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, launchIntent, piFlags());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title != null && !title.isEmpty() ? title : "기적수업")
                .setContentText("낭독 재생 중")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(playing)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        // The order previous, play or pause, next matches the compact view indices 0, 1 and 2.
        builder.addAction(android.R.drawable.ic_media_previous, "이전", actionIntent(ACTION_SEEK_PREV));
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause, "일시정지", actionIntent(ACTION_PAUSE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, "재생", actionIntent(ACTION_RESUME));
        }
        builder.addAction(android.R.drawable.ic_media_next, "다음", actionIntent(ACTION_SEEK_NEXT));
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0, 1, 2)
                .setShowCancelButton(true)
                .setCancelButtonIntent(actionIntent(ACTION_STOP));
        if (mediaSession != null) {
            style.setMediaSession(mediaSession.getSessionToken());
        }
        builder.setStyle(style);
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, TtsPlaybackService.class).setAction(action);
        // Each action string yields its own request code, so the buttons do not share one
        // PendingIntent.
        return PendingIntent.getService(this, action.hashCode(), intent, piFlags());
    }

    private void startForegroundNow() {
        Notification notification = buildNotification();
        // From Q on, the media playback type is passed explicitly to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notification);
        }
    }

    /**
     * Posting under NOTIF_ID replaces the foreground notification in place.
     */
    private void updateNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIF_ID, buildNotification());
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist only from O on. The channel is created once, and later calls leave it
        // unchanged.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "낭독 재생",
                NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private void acquireWakeLock() {
        try {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power == null) {
                return;
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                return;
            }
            // A partial lock keeps the CPU running for playback with the screen off. It is not
            // reference counted, so one release frees it however often it was acquired.
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } catch (Exception ignored) {
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        }
        // Nulled even if release threw, so the next acquire builds a fresh lock.
        wakeLock = null;
    }

    private void releasePlayer() {
        // The armed flag belongs to the player being released, so it is cleared with it.
        pauseAtSentenceEndArmed = false;
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }

    /**
     * Full teardown for STOP, rejected PLAY, null restarts and the continuation timeout. Unlike
     * onDestroy, it also clears the program, deactivates the session and removes the notification.
     */
    private void stopEverything() {
        sessionActive = false;
        cancelContinuationWindow();
        stopProgressTicks();
        releasePlayer();
        releaseWakeLock();
        program.clear();
        if (mediaSession != null) {
            try {
                mediaSession.setActive(false);
                mediaSession.release();
            } catch (Exception ignored) {
            }
            mediaSession = null;
        }
        stopForegroundCompat();
        stopSelf();
    }

    private void stopForegroundCompat() {
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        // Frees resources when the system destroys the service without stopEverything. Each step
        // checks for null or catches, so running after stopEverything does no harm.
        sessionActive = false;
        cancelContinuationWindow();
        stopProgressTicks();
        releasePlayer();
        releaseWakeLock();
        if (mediaSession != null) {
            try {
                mediaSession.release();
            } catch (Exception ignored) {
            }
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only: clients use intents and the static listener rather than a binder.
        return null;
    }

    private int piFlags() {
        // FLAG_IMMUTABLE because the intents carry only a fixed action; update-current refreshes
        // an existing PendingIntent with the same request.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Holder for one section. The arrays are kept by reference as read from the Bundle and are
     * parallel, as segmentBundle describes.
     */
    private static final class Segment {
        final String contentId;
        final String title;
        final String[] urls;
        final int[] sentences;
        final long[] pauses;
        final long leadInMs;

        Segment(String contentId, String title, String[] urls, int[] sentences, long[] pauses, long leadInMs) {
            this.contentId = contentId;
            this.title = title;
            this.urls = urls;
            this.sentences = sentences;
            this.pauses = pauses;
            this.leadInMs = leadInMs;
        }
    }
}
