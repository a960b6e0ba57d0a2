package com.lorlevex.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ReminderAlarm")
public class ReminderAlarmPlugin extends Plugin {

    /**
     * JS가 넘겨준 페이로드 하나로 자동 재생 알람을 (재)등록한다.
     */
    @PluginMethod
    public void scheduleAutoPlay(PluginCall call) {
        try {
            JSObject data = call.getData();
            // 기존 알람 정리 후 새 페이로드로 예약
            AlarmScheduler.cancelAll(getContext());
            AlarmScheduler.scheduleFromJson(getContext(), data);
            call.resolve();
        } catch (Exception e) {
            // Any exception is returned to JS as a rejection carrying the message.
            call.reject("scheduleAutoPlay failed: " + e.getMessage());
        }
    }

    /** 네이티브 쪽이 지원하는 기능 목록. */
    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject r = new JSObject();
        // These values are constants. JS uses them to detect what this native build supports.
        r.put("datedPlan", true);
        r.put("widget", true);
        r.put("popupSlot", true);
        call.resolve(r);
    }

    /** 오늘의 수업 위젯에 보여줄 플랜을 저장하고 모든 위젯을 즉시 갱신한다. */
    @PluginMethod
    public void setWidgetPlan(PluginCall call) {
        try {
            // The plan is stored as the raw JSON string of the call data.
            TodayLessonWidget.savePlan(getContext(), call.getData().toString());
            TodayLessonWidget.refreshAll(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("setWidgetPlan failed: " + e.getMessage());
        }
    }

    /** 예약된 자동 재생 알람 전부 취소 + 저장본 삭제. */
    @PluginMethod
    public void cancelAutoPlay(PluginCall call) {
        AlarmScheduler.cancelAll(getContext());
        call.resolve();
    }

    /**
     * Android 12+ 정확한 알람 권한 보유 여부. 그 이전 버전은 항상 true.
     */
    @PluginMethod
    public void checkExactAlarmPermission(PluginCall call) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            // A missing AlarmManager reports the permission as not granted.
            granted = am != null && am.canScheduleExactAlarms();
        }
        JSObject r = new JSObject();
        r.put("granted", granted);
        call.resolve(r);
    }

    /** 정확한 알람 권한 시스템 설정 화면으로 이동(사용자가 직접 허용). */
    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                // The package: URI opens this app's entry in settings.
                i.setData(Uri.parse("package:" + getContext().getPackageName()));
                // NEW_TASK is needed because the plugin context may not be an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            } catch (Exception ignored) {}
        }
        // The call resolves whether or not the settings screen opened. Before Android 12 nothing
        // happens.
        call.resolve();
    }
}
