/*
 * Draws the home-screen lesson widget from a cached weekly plan JSON kept in its own
 * SharedPreferences file. savePlan stores the JSON without redrawing, so refreshAll is needed
 * afterwards to show the change. onUpdate and refreshAll both hand each widget id to render.
 * render looks up today's entry (Seoul date) through todayEntry, fills heading and idea or the
 * fallback strings, and wires a tap intent carrying that entry's url as a deep link.
 */
package com.lorlevex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 홈 화면 "오늘의 수업" 위젯.
 *
 * SharedPreferences에 캐시된 주간 계획(`{days:[{date, heading, idea, url}, ...]}`)에서
 * 오늘 날짜(KST) 항목의 제목/핵심 아이디어를 보여주고, 탭하면 해당 url로
 * 딥링크를 연다. 항목이 없으면 기본 안내 문구를 보여준다.
 */
public class TodayLessonWidget extends AppWidgetProvider {

    /**
     * A separate preferences file from the reminder one; savePlan writes here and todayEntry reads
     * from it.
     */
    static final String PREFS = "miracle_widget";
    static final String KEY_PLAN = "today_lesson_plan_json";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) render(context, mgr, id);
    }

    /** 모든 배치된 위젯 인스턴스를 최신 캐시 데이터로 다시 그린다. */
    static void refreshAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName cn = new ComponentName(context, TodayLessonWidget.class);
        int[] ids = mgr.getAppWidgetIds(cn);
        for (int id : ids) render(context, mgr, id);
    }

    /** 주간 계획 JSON을 캐시에 저장한다. */
    static void savePlan(Context context, String planJson) {
        // apply writes asynchronously and does not redraw; a caller must also call refreshAll for
        // widgets to show the new plan.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PLAN, planJson)
                .apply();
    }

    static String todayKst() {
        // Locale.US keeps ASCII digits. The fixed Asia/Seoul zone makes the day change at Seoul
        // midnight whatever the device's zone, so the result matches the plan's date strings.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return fmt.format(new Date());
    }

    /** 캐시된 주간 계획에서 KST 오늘 날짜의 항목을 찾아 돌려준다. 없으면 null. */
    static JSONObject todayEntry(Context context) {
        String plan = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PLAN, null);
        // No cached plan, a missing days array, no matching date and unparsable JSON all return
        // null, which render shows as the fallback text.
        if (plan == null) return null;
        try {
            JSONObject root = new JSONObject(plan);
            JSONArray days = root.optJSONArray("days");
            if (days == null) return null;
            String today = todayKst();
            // The first entry with today's date wins if the plan repeats a date; non-object
            // elements are skipped.
            for (int i = 0; i < days.length(); i++) {
                JSONObject d = days.optJSONObject(i);
                if (d != null && today.equals(d.optString("date"))) return d;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    static void render(Context context, AppWidgetManager mgr, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today_lesson);

        JSONObject today = todayEntry(context);
        String url = "/";
        if (today != null) {
            views.setTextViewText(R.id.widget_heading, today.optString("heading"));
            views.setTextViewText(R.id.widget_idea, today.optString("idea"));
            // Falls back to "/" when the entry has no url key, which opens the app root.
            url = today.optString("url", "/");
        } else {
            views.setTextViewText(R.id.widget_heading, context.getString(R.string.widget_today_lesson_label));
            views.setTextViewText(R.id.widget_idea, context.getString(R.string.widget_open_app));
        }

        // 탭하면 lorlevex:// 딥링크로 앱을 연다.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("lorlevex://open?path=" + Uri.encode(url)));
        // Restricting the package keeps the view intent inside this app.
        open.setPackage(context.getPackageName());
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using appWidgetId as requestCode gives each widget instance its own PendingIntent, so
        // FLAG_UPDATE_CURRENT on one instance does not rewrite another's tap target.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                appWidgetId,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, pi);

        mgr.updateAppWidget(appWidgetId, views);
    }
}
