/*
 * Places a TodayLessonWidget through Robolectric's widget manager and checks what setWidgetPlan
 * makes it show and where a tap leads. The day whose date is today in the Asia/Seoul zone supplies
 * the heading, idea and deep link. Without such a day, the widget shows its default label and the
 * open-app text and opens the app's root path. Text is read from the views the shadow inflates for
 * the widget id.
 */
package com.lorlevex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebSide.RecordingWebView.class, WebSide.NoServiceWorkers.class})
public class TodayLessonWidgetTest {

    private WebSide web;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeWidget() {
        web = WebSide.launch();
        widgets = shadowOf(AppWidgetManager.getInstance(WebSide.app()));
        widgetId = widgets.createWidget(TodayLessonWidget.class, R.layout.widget_today_lesson);
    }

    private String text(int id) {
        // Reads from the widget's current view, so the text reflects the latest update.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    /** Taps the widget and returns the intent that it starts. */
    private Intent tap() {
        View root = widgets.getViewFor(widgetId).findViewById(R.id.widget_root);
        // Clicking the root fires the widget's PendingIntent; the started activity intent is then
        // taken from the application's queue.
        root.performClick();
        return shadowOf(WebSide.app()).getNextStartedActivity();
    }

    @Test
    public void theWidgetShowsTodaysLessonAndOpensIt() throws Exception {
        // Today is taken in the same zone the widget is expected to use, so the match holds near
        // midnight in other zones; the 2000-01-01 day must be ignored.
        String today = LocalDate.now(ZoneId.of("Asia/Seoul")).toString();
        web.resolve("ReminderAlarm", "setWidgetPlan", "{\"days\":[{\"date\":\"2000-01-01\",\"heading\":\"옛 수업\"},"
                + "{\"date\":\"" + today + "\",\"heading\":\"수업 5\",\"idea\":\"나는 내가 생각하는 이유로 화가 난 것이 아니다.\","
                + "\"url\":\"/lesson/5\"}]}");
        assertEquals("수업 5", text(R.id.widget_heading));
        assertEquals("나는 내가 생각하는 이유로 화가 난 것이 아니다.", text(R.id.widget_idea));

        Intent open = tap();
        assertEquals(Uri.parse("lorlevex://open?path=%2Flesson%2F5"), open.getData());
        // The intent is limited to the app's package and must still resolve to MainActivity.
        assertEquals("com.lorlevex.app", open.getPackage());
        assertEquals(MainActivity.class.getName(), WebSide.app().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void withoutAnEntryForTodayItShowsTheLabelAndOpensTheApp() throws Exception {
        // The label is already shown before any plan is set.
        assertEquals("오늘의 수업", text(R.id.widget_heading));
        web.resolve("ReminderAlarm", "setWidgetPlan", "{\"days\":[{\"date\":\"2000-01-01\",\"heading\":\"옛 수업\"}]}");
        assertEquals("오늘의 수업", text(R.id.widget_heading));
        assertEquals(WebSide.app().getString(R.string.widget_open_app), text(R.id.widget_idea));
        // With no lesson for today, the tap opens the root path, encoded as %2F.
        assertEquals(Uri.parse("lorlevex://open?path=%2F"), tap().getData());
    }
}
