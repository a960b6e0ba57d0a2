/*
 * Turns a schedule JSON object into AlarmManager alarms that send ACTION_FIRE broadcasts to
 * AlarmReceiver. It also keeps a copy in SharedPreferences so the receiver can re-arm daily slots
 * while the app is not running. A version of 2 or higher selects the dated path, where each item
 * in "entries" gets one alarm at an absolute time; otherwise each item in "slots" is armed at its
 * next daily hour and minute. Every PendingIntent uses REQUEST_CODE_BASE plus the item id, which
 * is how re-arming replaces an alarm and how cancelAll finds it again. cancelAll reads its ids
 * from the persisted copy, so it has to run before scheduleFromJson overwrites that copy.
 */
package com.lorlevex.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 자동 재생 알람 예약/취소 — 날짜 체계(version≥2)와 종전 "매일 반복" 체계를 모두 지원한다.
 *
 *  - 슬롯별 고유 requestCode(20000+slotId) ↔ cancel 시 동일 코드 필요.
 *  - 날짜 체계: entries 각각을 절대 시각(atMillis)으로 1회 예약. 지나간 항목은 건너뛴다.
 *  - 종전 매일 반복: slots를 다음 등장 시각으로 예약.
 */
public final class AlarmScheduler {

    private AlarmScheduler() {}

    /** JS에서 받은 페이로드를 SharedPreferences에 저장하고 즉시 예약한다. */
    static void scheduleFromJson(Context ctx, JSONObject sched) {
        // Saved before arming so the stored copy matches what gets armed; AlarmReceiver later
        // reloads it to rebuild daily slots.
        persist(ctx, sched);
        armAll(ctx, sched);
    }

    static void persist(Context ctx, JSONObject sched) {
        SharedPreferences prefs = ctx.getSharedPreferences(ReminderConstants.PREFS, Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory value changes at once, so a
        // later loadPersisted in the same process sees the new schedule.
        prefs.edit().putString(ReminderConstants.KEY_SCHEDULE, sched.toString()).apply();
    }

    /** 저장된 스케줄을 복원(앱이 죽어 있어도 알람 재예약용). 없거나 깨졌으면 null. */
    static JSONObject loadPersisted(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(ReminderConstants.PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(ReminderConstants.KEY_SCHEDULE, null);
        if (json == null) return null;
        // A stored string that is not valid JSON yields null, the same as having no schedule, so
        // callers skip re-arming and cancelling.
        try { return new JSONObject(json); } catch (Exception e) { return null; }
    }

    /** 날짜 체계(version≥2)인지 — version 미지정/구버전은 legacy(매일 반복). */
    static boolean isDated(JSONObject sched) {
        // A missing "version" counts as 1, so only an explicit value such as "version": 2 takes
        // the dated path.
        return sched.optInt("version", 1) >= 2;
    }

    /** 스케줄의 슬롯(또는 날짜 체계면 날짜 항목) 전부 알람 등록. */
    static void armAll(Context ctx, JSONObject sched) {
        if (isDated(sched)) { armDatedAll(ctx, sched); return; }
        try {
            // A missing "slots" array, or a slot without id, hour or minute, throws and the catch
            // ends the loop there; slots before it stay armed and slots after it are not armed.
            JSONArray slots = sched.getJSONArray("slots");
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                armSlot(ctx, sched, slot.getInt("id"), slot.getInt("hour"), slot.getInt("minute"));
            }
        } catch (Exception ignored) {}
    }

    /** 단일 슬롯을 "다음 등장 시각"으로 (재)예약한다. */
    static void armSlot(Context ctx, JSONObject sched, int slotId, int hour, int minute) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // Computed in local time, so a daily slot follows the device clock and time zone.
        long triggerAt = nextTrigger(hour, minute);
        // The same slotId always gives the same request code. FLAG_UPDATE_CURRENT refreshes the
        // extras of any existing PendingIntent, and AlarmManager replaces the alarm set with it,
        // so re-arming from AlarmReceiver does not stack duplicates.
        PendingIntent pi = PendingIntent.getBroadcast(
                ctx,
                ReminderConstants.REQUEST_CODE_BASE + slotId,
                buildFireIntent(ctx, sched, slotId, hour, minute),
                piFlags());

        try {
            // Daily slots always go through setAlarmClock, whatever the mode, while dated entries
            // go through armAt.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, null), pi);
        } catch (Exception ignored) {
            // 예약 실패는 조용히 무시.
        }
    }

    /** 날짜 체계 항목들을 절대 시각으로 각각 1회 예약한다(과거는 건너뜀). */
    static void armDatedAll(Context ctx, JSONObject sched) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        JSONArray entries = sched.optJSONArray("entries");
        if (entries == null) return;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject ent = entries.optJSONObject(i);
            if (ent == null) continue;
            // A missing "atMillis" defaults to 0 and is skipped like any past time. For example,
            // with now = 1000, an entry at 1000 is dropped and one at 1001 is armed.
            long atMillis = ent.optLong("atMillis", 0);
            if (atMillis <= now) continue;
            int id = ent.optInt("id", -1);
            if (id < 0) continue;
            // Two entries with the same id share one PendingIntent, so the later entry replaces
            // the earlier alarm.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, ReminderConstants.REQUEST_CODE_BASE + id,
                    buildDatedFireIntent(ctx, sched, ent, id, atMillis), piFlags());
            armAt(am, modeOf(sched), atMillis, pi);
        }
    }

    /**
     * Defaults to read when absent; the same value picks the alarm path here and what
     * AlarmReceiver does when the alarm fires.
     */
    static String modeOf(JSONObject sched) { return sched.optString("mode", ReminderConstants.MODE_READ); }

    /** 모드별 발사 경로: read=setAlarmClock, 그 외=정확 예약(권한 없으면 비정확). */
    static void armAt(AlarmManager am, String mode, long triggerAt, PendingIntent pi) {
        try {
            // The system treats a setAlarmClock alarm as a user-visible alarm and fires it on
            // time, even in idle modes.
            if (ReminderConstants.MODE_READ.equals(mode)) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, null), pi);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !am.canScheduleExactAlarms()) {
                // On Android 12 and later without exact-alarm permission, this sets an inexact
                // alarm that may fire late. The version check short-circuits, so
                // canScheduleExactAlarms is only called on Android 12 and later.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
        } catch (Exception ignored) {}
    }

    static Intent buildDatedFireIntent(Context ctx, JSONObject sched, JSONObject ent,
                                       int id, long atMillis) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.setAction(ReminderConstants.ACTION_FIRE);
        intent.putExtra(ReminderConstants.EXTRA_ID, id);
        // AlarmReceiver treats a positive EXTRA_AT as a one-shot alarm and does not re-arm it; no
        // hour or minute is sent.
        intent.putExtra(ReminderConstants.EXTRA_AT, atMillis);
        intent.putExtra(ReminderConstants.EXTRA_MODE, modeOf(sched));
        intent.putExtra(ReminderConstants.EXTRA_LESSON, ent.optInt("lesson", 0));
        // Stored as a float because AlarmReceiver reads it with getFloatExtra, which would fall
        // back to its 0.8 default for an extra of another type.
        intent.putExtra(ReminderConstants.EXTRA_VOLUME, (float) sched.optDouble("volume", 0.8));
        // The text, link, audio directory and files come from the entry itself, with empty strings
        // as defaults.
        intent.putExtra(ReminderConstants.EXTRA_TITLE, ent.optString("title", ""));
        intent.putExtra(ReminderConstants.EXTRA_BODY, ent.optString("body", ""));
        intent.putExtra(ReminderConstants.EXTRA_DEEPLINK, ent.optString("deepLinkUrl", ""));
        intent.putExtra(ReminderConstants.EXTRA_AUDIO_DIR, ent.optString("audioDir", ""));
        intent.putExtra(ReminderConstants.EXTRA_FILES, filesArray(ent));
        return intent;
    }

    static Intent buildFireIntent(Context ctx, JSONObject sched, int slotId, int hour, int minute) {
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.setAction(ReminderConstants.ACTION_FIRE);
        // Hour and minute are sent so AlarmReceiver can pass them back to armSlot and arm the next
        // day's alarm.
        intent.putExtra(ReminderConstants.EXTRA_ID, slotId);
        intent.putExtra(ReminderConstants.EXTRA_HOUR, hour);
        intent.putExtra(ReminderConstants.EXTRA_MINUTE, minute);
        intent.putExtra(ReminderConstants.EXTRA_MODE, modeOf(sched));
        intent.putExtra(ReminderConstants.EXTRA_LESSON, sched.optInt("lesson", 0));
        intent.putExtra(ReminderConstants.EXTRA_VOLUME, (float) sched.optDouble("volume", 0.8));
        // All legacy slots share one title, body, link and audio set, taken from the top level of
        // the schedule.
        intent.putExtra(ReminderConstants.EXTRA_TITLE, sched.optString("title", ""));
        intent.putExtra(ReminderConstants.EXTRA_BODY, sched.optString("body", ""));
        intent.putExtra(ReminderConstants.EXTRA_DEEPLINK, sched.optString("deepLinkUrl", ""));
        intent.putExtra(ReminderConstants.EXTRA_AUDIO_DIR, sched.optString("audioDir", ""));
        intent.putExtra(ReminderConstants.EXTRA_FILES, filesArray(sched));
        return intent;
    }

    /** "files" 배열을 파일명 배열로 추출. 없거나 깨졌으면 빈 배열. */
    static String[] filesArray(JSONObject o) {
        try {
            // A missing or malformed "files" array yields an empty array; AlarmReceiver then finds
            // no audio and posts a notification instead.
            JSONArray a = o.getJSONArray("files");
            String[] out = new String[a.length()];
            for (int i = 0; i < a.length(); i++) out[i] = a.getString(i);
            return out;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /** 다음 등장 시각. 이미 지났으면 내일. */
    static long nextTrigger(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // When the target is not strictly after now, one day is added. At 08:30, hour 7 minute 0
        // gives 07:00 tomorrow and hour 9 gives 09:00 today; exactly 08:30:00.000 also moves to
        // tomorrow.
        if (!next.after(now)) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next.getTimeInMillis();
    }

    /** 예약된 자동 재생 알람을 모두 취소 — 날짜 체계(entries id)/legacy(slots id) 모두. */
    static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        JSONObject sched = loadPersisted(ctx);
        if (am != null && sched != null) {
            try {
                JSONArray ids = isDated(sched)
                        ? sched.getJSONArray("entries")
                        : sched.getJSONArray("slots");
                for (int i = 0; i < ids.length(); i++) {
                    int slotId = ids.getJSONObject(i).optInt("id", -1);
                    if (slotId < 0) continue;
                    // PendingIntent matching ignores extras, so a bare intent with the same
                    // component, action and request code finds the armed PendingIntent and cancels
                    // its alarm.
                    Intent intent = new Intent(ctx, AlarmReceiver.class);
                    intent.setAction(ReminderConstants.ACTION_FIRE);
                    PendingIntent pi = PendingIntent.getBroadcast(
                            ctx, ReminderConstants.REQUEST_CODE_BASE + slotId, intent, piFlags());
                    am.cancel(pi);
                }
            } catch (Exception ignored) {}
        }
        // The stored schedule is removed even when AlarmManager is unavailable or the ids cannot
        // be read.
        ctx.getSharedPreferences(ReminderConstants.PREFS, Context.MODE_PRIVATE)
                .edit().remove(ReminderConstants.KEY_SCHEDULE).apply();
    }

    static int piFlags() {
        // FLAG_IMMUTABLE states the mutability that newer Android releases require;
        // FLAG_UPDATE_CURRENT keeps the extras current when a request code is reused.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
