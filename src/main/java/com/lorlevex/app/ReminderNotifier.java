/*
 * Posts and clears the single reminder popup notification and creates the notification channels.
 * post turns a mode into a channel, makes sure that channel exists, and builds a high-priority
 * notification whose tap opens a deep link or the app. Every popup uses one fixed id, so a new
 * reminder replaces the previous one. ReminderAudioService also uses clear, ensureChannel and
 * smallIcon from here.
 */
package com.lorlevex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

final class ReminderNotifier {
    private ReminderNotifier() {}

    /**
     * Returns without posting if the notification service is unavailable.
     */
    static void post(Context ctx, String mode, String title, String body, String deepLink) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        String channel = channelFor(mode);
        ensureChannel(ctx, channel);

        // Only read mode gets a tap-to-listen fallback body; other modes with an empty body show
        // empty text.
        boolean speak = ReminderConstants.MODE_READ.equals(mode);
        String t = isEmpty(title) ? "워크북 실습" : title;
        String b = isEmpty(body) ? (speak ? "탭하여 듣기" : "") : body;

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(smallIcon())
                .setContentTitle(t)
                .setContentText(b)
                // 긴 본문이 잘리지 않도록 BigTextStyle로 전체 텍스트를 보여준다.
                .setStyle(new NotificationCompat.BigTextStyle().bigText(b))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentIntent(contentIntent(ctx, deepLink));

        // Android O 이상은 채널이 소리를 정한다. 채널이 없는 이전 단말에서는
        // silent 모드가 아니면 기본 알림음을 직접 켠다.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !ReminderConstants.MODE_SILENT.equals(mode)) {
            nb.setDefaults(android.app.Notification.DEFAULT_SOUND);
        }

        // The fixed id makes each post overwrite the previous reminder, and clear cancels by the
        // same id.
        nm.notify(ReminderConstants.REMINDER_NOTIF_ID, nb.build());
    }

    static void clear(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(ReminderConstants.REMINDER_NOTIF_ID);
    }

    static int smallIcon() {
        return R.drawable.ic_stat_reminder;
    }

    /**
     * A null mode also fails both comparisons and falls through to the playback channel.
     */
    static String channelFor(String mode) {
        if (ReminderConstants.MODE_SILENT.equals(mode)) return ReminderConstants.CHANNEL_POPUP_SILENT;
        if (ReminderConstants.MODE_SOUND.equals(mode)) return ReminderConstants.CHANNEL_POPUP_SOUND;
        // 그 밖의 모드는 낭독 재생 채널을 쓴다.
        return ReminderConstants.CHANNEL_PLAYBACK;
    }

    /**
     * The early return when the channel exists matters because an app cannot change a channel's
     * sound or importance after creating it, so these settings only apply at first creation.
     */
    static void ensureChannel(Context ctx, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel(channelId) != null) return;

        NotificationChannel ch;
        // The silent popup channel turns off both sound and vibration.
        if (ReminderConstants.CHANNEL_POPUP_SILENT.equals(channelId)) {
            ch = new NotificationChannel(channelId, "워크북 실습 알림(무음)",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null);
            ch.enableVibration(false);
        } else if (ReminderConstants.CHANNEL_POPUP_SOUND.equals(channelId)) {
            ch = new NotificationChannel(channelId, "워크북 실습 알림(알림음)",
                    NotificationManager.IMPORTANCE_HIGH);
        } else {
            // Any other id, including the playback channel, gets this branch and shows no badge.
            ch = new NotificationChannel(channelId, "워크북 실습 낭독",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setShowBadge(false);
        }
        nm.createNotificationChannel(ch);
    }

    /**
     * A non-empty deepLink is passed as a percent-encoded path query parameter to MainActivity
     * explicitly, e.g. "/lesson/3" becomes "%2Flesson%2F3". Without one, the package launch intent
     * is used, and null is returned if there is none.
     */
    static PendingIntent contentIntent(Context ctx, String deepLink) {
        Intent open;
        if (!isEmpty(deepLink)) {
            Uri uri = Uri.parse("lorlevex://open?path=" + Uri.encode(deepLink));
            open = new Intent(Intent.ACTION_VIEW, uri, ctx, MainActivity.class);
        } else {
            open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (open == null) return null;
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One stable requestCode for every alarm: notifications share a single NOTIF_ID and
        // replace one another, so with FLAG_UPDATE_CURRENT the tap target always carries the
        // latest alarm's deep link.
        return PendingIntent.getActivity(ctx, ReminderConstants.REMINDER_CONTENT_REQUEST, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Treats null and "" alike for title, body and deep link.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
