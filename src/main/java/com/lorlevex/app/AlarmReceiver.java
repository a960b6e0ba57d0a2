package com.lorlevex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

/**
 * 슬롯 알람이 도착했을 때 실행되는 수신자.
 *  - 녹음 파일이 있으면 재생을 서비스(foreground)로 넘기고, 없으면 알림을 띄운다.
 *  - 매일 반복 슬롯이면 같은 슬롯을 다음 등장 시각으로 다시 예약한다.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ReminderConstants.ACTION_FIRE.equals(intent.getAction())) return;

        int id = intent.getIntExtra(ReminderConstants.EXTRA_ID, -1);
        int hour = intent.getIntExtra(ReminderConstants.EXTRA_HOUR, 0);
        int minute = intent.getIntExtra(ReminderConstants.EXTRA_MINUTE, 0);
        String audioDir = intent.getStringExtra(ReminderConstants.EXTRA_AUDIO_DIR);
        String[] files = intent.getStringArrayExtra(ReminderConstants.EXTRA_FILES);
        String title = intent.getStringExtra(ReminderConstants.EXTRA_TITLE);
        String body = intent.getStringExtra(ReminderConstants.EXTRA_BODY);
        String deepLink = intent.getStringExtra(ReminderConstants.EXTRA_DEEPLINK);
        // 알림 모드. 지정되지 않았으면 "read"
        String mode = intent.getStringExtra(ReminderConstants.EXTRA_MODE);
        if (mode == null) mode = ReminderConstants.MODE_READ;

        // 날짜 체계 항목은 atMillis가 붙은 1회성 알람이므로 다시 예약하지 않는다.
        boolean isOneShot = intent.getLongExtra(ReminderConstants.EXTRA_AT, 0L) > 0L;

        // 매일 반복: 슬롯을 다음 등장 시각으로 다시 예약한다.
        //   메타는 SharedPreferences에서 복원 → 앱이 죽어 있어도 동작.
        JSONObject sched = AlarmScheduler.loadPersisted(context);
        // id defaults to -1 when the extra is missing, so such alarms are never re-armed. sched is
        // null after cancelAll has cleared the stored schedule, so an alarm that fires after
        // cancellation does not reschedule itself.
        if (!isOneShot && sched != null && id >= 0) {
            // Re-arming happens before playback, so a failed service start does not lose the next
            // day's alarm.
            AlarmScheduler.armSlot(context, sched, id, hour, minute);
        }

        // 읽기 모드: 첫 녹음 파일이 로컬에 있으면 서비스로 재생
        if (ReminderConstants.MODE_READ.equals(mode) && filesExist(audioDir, files)) {
            Intent svc = new Intent(context, ReminderAudioService.class);
            svc.setAction(ReminderConstants.ACTION_PLAY);
            svc.putExtra(ReminderConstants.EXTRA_AUDIO_DIR, audioDir);
            svc.putExtra(ReminderConstants.EXTRA_FILES, files);
            svc.putExtra(ReminderConstants.EXTRA_VOLUME,
                    intent.getFloatExtra(ReminderConstants.EXTRA_VOLUME, 0.8f));
            svc.putExtra(ReminderConstants.EXTRA_TITLE, title);
            svc.putExtra(ReminderConstants.EXTRA_BODY, body);
            svc.putExtra(ReminderConstants.EXTRA_DEEPLINK, deepLink);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svc);
                } else {
                    context.startService(svc);
                }
                // Returning here skips the notification. Any exception from starting the service
                // falls through to the notification instead.
                return;
            } catch (Exception ignored) {
                // 서비스 기동 실패 시 아래 알림으로 폴백
            }
        }

        // 폴백 / 알림 모드: 시스템 알림만
        ReminderNotifier.post(context, mode, title, body, deepLink);
    }

    /**
     * Only files[0] is checked. Later files may be missing and playback is still attempted.
     */
    private boolean filesExist(String audioDir, String[] files) {
        if (audioDir == null || audioDir.isEmpty() || files == null || files.length == 0) return false;
        String p = Uri.parse(audioDir).getPath();
        if (p == null) return false;
        return new File(p, files[0]).exists();
    }
}
