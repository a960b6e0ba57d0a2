/*
 * Keeps playback alive in the background. Any start intent other than ACTION_STOP moves the
 * service to the foreground with a low-priority ongoing notification, then takes a partial wake
 * lock and audio focus. ACTION_STOP or onDestroy gives both back and removes the notification.
 * Repeated starts reuse one notification id and skip taking a lock that is already held. As a
 * sticky service, it can be recreated by the system with a null intent, which shows the default
 * title.
 */
package com.lorlevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * 재생 중 앱을 "전면 서비스 + 부분 웨이크락 + 오디오 포커스"로 유지하는 keep-alive 서비스.
 */
public class BackgroundAudioService extends Service {

    public static final String ACTION_START = "com.lorlevex.app.BG_AUDIO_START";
    public static final String ACTION_STOP = "com.lorlevex.app.BG_AUDIO_STOP";
    public static final String EXTRA_TITLE = "title";

    private static final String CHANNEL_ID = "miracle_playback";
    /**
     * One fixed id, so each start updates the same notification instead of adding another.
     */
    private static final int NOTIF_ID = 4711;
    private static final String WAKELOCK_TAG = "miracle:tts-playback";

    /**
     * Null after a release; set again on the next acquire.
     */
    private PowerManager.WakeLock wakeLock;
    private AudioManager audioManager;
    /**
     * Built once and kept, because on Android 8 and later, abandoning focus must pass the same
     * request object that gained it.
     */
    private AudioFocusRequest audioFocusRequest;

    // 포커스 변화에는 반응하지 않는다.
    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop is handled before startForeground, so a stop request never posts a notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            releaseKeepAlive();
            stopForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Used when the intent is null, as after a sticky restart, or carries no title.
        String title = "기적수업";
        if (intent != null && intent.getStringExtra(EXTRA_TITLE) != null) {
            title = intent.getStringExtra(EXTRA_TITLE);
        }

        // On Android 8 and later the channel must exist before the notification is posted, or the
        // notification is not shown.
        createChannel();
        Notification notif = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText("재생 중")
                .setSmallIcon(getApplicationInfo().icon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and later require the foreground service type to be declared; here it is
            // media playback.
            startForeground(NOTIF_ID, notif,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notif);
        }

        acquireKeepAlive();
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    private void acquireKeepAlive() {
        // 부분 웨이크락 — 재생 중 CPU가 잠들지 않도록.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // The isHeld check stops a second start from creating a new lock while the old one is
            // still held.
            if (pm != null && (wakeLock == null || !wakeLock.isHeld())) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
                // Not reference-counted, so a single release frees the lock.
                wakeLock.setReferenceCounted(false);
                // Acquired without a timeout, so the lock is held until releaseKeepAlive runs.
                wakeLock.acquire();
            }
        } catch (Exception ignored) {}

        // 오디오 포커스 확보
        try {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (audioFocusRequest == null) {
                        AudioAttributes attrs = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build();
                        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(attrs)
                                .setOnAudioFocusChangeListener(focusListener)
                                .setWillPauseWhenDucked(false)
                                .build();
                    }
                    // Focus is requested again on every start, and the result is not checked.
                    audioManager.requestAudioFocus(audioFocusRequest);
                } else {
                    audioManager.requestAudioFocus(
                            focusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
            }
        } catch (Exception ignored) {}
    }

    private void releaseKeepAlive() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        // Cleared so the next start creates a fresh lock.
        wakeLock = null;
        try {
            if (audioManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else {
                    // Used on older releases, or when no request object was ever built; it
                    // abandons focus through the listener passed to the legacy request.
                    audioManager.abandonAudioFocus(focusListener);
                }
            }
        } catch (Exception ignored) {}
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // Created only when absent, so repeated starts keep the existing channel as it is.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel c = new NotificationChannel(
                        CHANNEL_ID,
                        "재생",
                        NotificationManager.IMPORTANCE_LOW);
                c.setShowBadge(false);
                nm.createNotificationChannel(c);
            }
        }
    }

    private void stopForegroundCompat() {
        // Removes the ongoing notification along with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        // Covers destruction by the system as well as the stop action, so the wake lock and audio
        // focus are not left held.
        releaseKeepAlive();
        stopForegroundCompat();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
