/*
 * Plays a list of audio files from one directory as an alarm-usage stream inside a foreground
 * service. onStartCommand reads the request extras, swaps the reminder popup for an ongoing
 * playback notification, takes a partial wake lock and then calls play, which queues only the
 * files that exist on disk into a private ExoPlayer. Playlist end, a player error, unusable input
 * and the notification's stop action all go through stopEverything. That path releases the player
 * and wake lock, removes the foreground notification and stops the service. The player and
 * wakeLock fields are the state these methods share, and each new start replaces the previous
 * player.
 */
package com.lorlevex.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * web_reminder 자동재생 모드용 포그라운드 서비스.
 *
 * 전달받은 오디오 폴더에서 지정된 파일들 중 디스크에 있는 것만 차례로 재생한다.
 * 재생할 파일이 없으면 재생하지 않는다. 별도 ExoPlayer 인스턴스를 이 서비스 안에서만
 * 운영하며, 한 번 재생이 끝나면(또는 실패하면) 포그라운드 알림을 내리고 서비스를 멈춘다.
 */
public class ReminderAudioService extends Service {

    /**
     * Uses the playback id, which differs from the popup id, so clearing the popup in
     * onStartCommand does not remove this service's own notification.
     */
    private static final int NOTIF_ID = ReminderConstants.PLAYBACK_NOTIF_ID;
    private static final String WAKELOCK_TAG = "miracle:reminder-autoplay";

    private ExoPlayer player;
    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no playback request, so the service shuts itself down instead of
        // starting playback.
        if (intent == null) {
            stopEverything();
            return START_NOT_STICKY;
        }
        if (ReminderConstants.ACTION_STOP.equals(intent.getAction())) {
            stopEverything();
            return START_NOT_STICKY;
        }

        String audioDir = intent.getStringExtra(ReminderConstants.EXTRA_AUDIO_DIR);
        String[] parts = intent.getStringArrayExtra(ReminderConstants.EXTRA_FILES);
        // Falls back to 0.8 when the extra is absent; play clamps the value into 0..1 later.
        float volume = intent.getFloatExtra(ReminderConstants.EXTRA_VOLUME, 0.8f);
        String title = intent.getStringExtra(ReminderConstants.EXTRA_TITLE);
        String body = intent.getStringExtra(ReminderConstants.EXTRA_BODY);

        // 레슨 팝업 알림을 지우고 재생용 포그라운드 알림으로 바꾼 뒤 재생을 시작한다.
        ReminderNotifier.ensureChannel(this, ReminderConstants.CHANNEL_PLAYBACK);
        ReminderNotifier.clear(this);
        // Runs before play so the service is already in the foreground even when play finds
        // nothing to queue and stops at once.
        startForegroundCompat(title, body);
        acquireWakeLock();
        play(audioDir, parts, volume);
        return START_NOT_STICKY;
    }

    private void play(String audioDir, String[] parts, float volume) {
        // Releasing first means a second start command replaces the running playlist instead of
        // layering a second player over it.
        releasePlayer();
        if (audioDir == null || parts == null) {
            stopEverything();
            return;
        }
        Uri dirUri = Uri.parse(audioDir);
        String dirPath = dirUri.getPath();
        if (dirPath == null) {
            stopEverything();
            return;
        }

        List<MediaItem> items = new ArrayList<>();
        // Keeps the order of the files extra and silently skips names missing on disk, e.g. [a, b,
        // c] with b absent queues a then c.
        for (String part : parts) {
            File f = new File(dirPath, part);
            if (f.exists()) {
                items.add(MediaItem.fromUri(Uri.fromFile(f)));
            }
        }
        if (items.isEmpty()) {
            stopEverything();
            return;
        }

        // The second argument at the builder (false) leaves audio focus alone: media3 handles it
        // automatically only for media and game usage, and refuses it for this alarm-usage stream.
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_ALARM)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build();

        player = new ExoPlayer.Builder(this)
                .setAudioAttributes(attrs, false)
                .build();
        // Clamps out-of-range input: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        player.setVolume(Math.max(0f, Math.min(1f, volume)));
        player.setMediaItems(items);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // STATE_ENDED is reported once after the last queued item, so the whole playlist
                // plays before the service stops.
                if (state == Player.STATE_ENDED) stopEverything();
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Any playback error ends the whole playlist; later files are not tried.
                stopEverything();
            }
        });
        player.prepare();
        player.play();
    }

    private void startForegroundCompat(String title, String body) {
        // 알림을 누르면 앱을 연다.
        PendingIntent contentIntent = null;
        // If the package has no launch intent, contentIntent stays null and tapping the
        // notification does nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, launch, piFlags());
        }

        // The stop action comes back into onStartCommand with ACTION_STOP, which takes the same
        // stopEverything path as the end of playback.
        Intent stop = new Intent(this, ReminderAudioService.class);
        stop.setAction(ReminderConstants.ACTION_STOP);
        PendingIntent stopIntent = PendingIntent.getService(this, 1, stop, piFlags());

        NotificationCompat.Builder b = new NotificationCompat.Builder(
                        this, ReminderConstants.CHANNEL_PLAYBACK)
                .setContentTitle(title != null ? title : "워크북 실습 낭독")
                .setContentText(body != null ? body : "재생 중")
                .setSmallIcon(ReminderNotifier.smallIcon())
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(contentIntent)
                .addAction(0, "정지", stopIntent);
        Notification notification = b.build();

        // From Android Q onward, the foreground service type is passed explicitly as media
        // playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIF_ID, notification);
        }
    }

    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // Skips creating a second lock when one is already held, so repeated start commands
            // keep a single lock.
            if (wakeLock != null && wakeLock.isHeld()) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
            // With reference counting off, one release call frees the lock no matter how many
            // times acquire ran.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(10 * 60 * 1000L /* 최대 10분 안전 타임아웃 */);
        } catch (Exception ignored) {}
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {}
        // Clearing the field lets the next acquireWakeLock build a fresh lock.
        wakeLock = null;
    }

    private void releasePlayer() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception ignored) {}
            // Nulling the field makes later calls no-ops, so stopEverything and onDestroy can both
            // run without releasing twice.
            player = null;
        }
    }

    /**
     * Reached from several paths, including listener callbacks and early returns in play. It is
     * safe to call repeatedly because both release helpers null their fields.
     */
    private void stopEverything() {
        releasePlayer();
        releaseWakeLock();
        // 재생이 끝나면 포그라운드 알림도 함께 내린다.
        stopForegroundCompat();
        stopSelf();
    }

    @SuppressWarnings("deprecation")
    private void stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        // Covers the case where the service is destroyed without stopEverything running, so the
        // player and wake lock are not left behind.
        releasePlayer();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
     * FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require.
     */
    private int piFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
