/*
 * Exercises the ReminderAlarm plugin against Robolectric's alarm and notification managers.
 * Scheduling stores the plan in shared preferences and arms one alarm per future entry. When an
 * alarm fires, the entry either starts ReminderAudioService to play its files or posts a popup on
 * a channel chosen by the plan's mode. Each test gets a fresh activity, the shadow alarm manager
 * and one captured now. Helpers build a dated plan an hour ahead, fire its first alarm, and look
 * the popup up by its fixed notification id.
 */
package com.lorlevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebSide.RecordingWebView.class, WebSide.NoServiceWorkers.class})
public class ReminderAlarmPluginTest {

    // One hour in milliseconds; entries sit at whole-hour offsets from now, so they stay clearly
    // past or future however long a test runs.
    private static final long HOUR = 3600_000L;

    private WebSide web;
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void launch() {
        web = WebSide.launch();
        alarms = shadowOf((AlarmManager) WebSide.app().getSystemService(Context.ALARM_SERVICE));
        now = System.currentTimeMillis();
    }

    // The raw plan JSON the plugin persisted, or null once it has been cleared.
    private String stored() {
        return WebSide.app().getSharedPreferences("miracle_reminders", Context.MODE_PRIVATE)
                .getString("autoplay_schedule_json", null);
    }

    /** A dated plan (version 2) with one entry an hour from now. */
    private String datedPlan(String mode, String entryExtras) {
        // entryExtras is pasted inside the entry object, so it must be empty or start with a
        // comma. The read test expects the player's volume to be 1.0 despite this 1.5.
        return "{\"version\":2,\"mode\":\"" + mode + "\",\"volume\":1.5,\"entries\":[{\"id\":1,\"atMillis\":"
                + (now + HOUR) + ",\"title\":\"수업 5\",\"deepLinkUrl\":\"/lesson/5\"" + entryExtras + "}]}";
    }

    /** Schedules the plan and fires its first alarm as AlarmManager would. */
    private void scheduleAndFire(String plan) throws Exception {
        web.resolve("ReminderAlarm", "scheduleAutoPlay", plan);
        // fireAlarm sends the alarm's PendingIntent; the pump then lets the receiver and any work
        // it posts run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        WebSide.pump(10);
    }

    private Notification popup() {
        NotificationManager manager = WebSide.app().getSystemService(NotificationManager.class);
        // 4713 is the popup's notification id; null means no popup was posted.
        return shadowOf(manager).getNotification(4713);
    }

    @Test
    public void scheduleAutoPlayArmsTheFutureEntriesAndCancelClearsThem() throws Exception {
        // Entry 2 lies an hour in the past, so only entries 1 and 3 should be armed, in time
        // order.
        web.resolve("ReminderAlarm", "scheduleAutoPlay", "{\"version\":2,\"mode\":\"read\",\"entries\":["
                + "{\"id\":1,\"atMillis\":" + (now + HOUR) + "},{\"id\":2,\"atMillis\":" + (now - HOUR) + "},"
                + "{\"id\":3,\"atMillis\":" + (now + 2 * HOUR) + "}]}");
        List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
        assertEquals(2, armed.size());
        assertEquals(now + HOUR, armed.get(0).getTriggerAtMs());
        assertEquals(now + 2 * HOUR, armed.get(1).getTriggerAtMs());
        // This first schedule runs before the exact-alarm permission is set, and its entries are
        // expected as alarm clocks carrying AlarmClockInfo.
        assertNotNull(armed.get(0).getAlarmClockInfo());
        assertNotNull(stored());

        // Cancelling must disarm every alarm and also delete the stored plan.
        web.resolve("ReminderAlarm", "cancelAutoPlay", "{}");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(stored());

        // With exact alarms permitted, the entry is expected as a plain exact RTC_WAKEUP alarm
        // instead of an alarm clock.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        web.resolve("ReminderAlarm", "scheduleAutoPlay", datedPlan("sound", ""));
        ScheduledAlarm exact = alarms.peekNextScheduledAlarm();
        assertNull(exact.getAlarmClockInfo());
        assertEquals(AlarmManager.RTC_WAKEUP, exact.getType());
        assertEquals(now + HOUR, exact.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, exact.getWindowLengthMs());

        // Without the permission, the entry is expected as an inexact alarm, which Robolectric
        // records with a heuristic window.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        web.resolve("ReminderAlarm", "scheduleAutoPlay", datedPlan("sound", ""));
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.peekNextScheduledAlarm().getWindowLengthMs());
    }

    @Test
    public void legacySlotsAreArmedAtTheirNextOccurrenceAndReArmedWhenTheyFire() throws Exception {
        // A slot at the current hour and minute has already passed by the elapsed seconds, so its
        // next occurrence is tomorrow. For example, at 09:30:40 the next 09:30:00 is 23 h 59 min
        // 20 s ahead, which is inside the 23 to 24 hour range checked below.
        Calendar at = Calendar.getInstance();
        String slot = "{\"mode\":\"sound\",\"slots\":[{\"id\":4,\"hour\":" + at.get(Calendar.HOUR_OF_DAY) + ",\"minute\":"
                + at.get(Calendar.MINUTE) + "}]}";
        web.resolve("ReminderAlarm", "scheduleAutoPlay", slot);
        ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        long tomorrow = first.getTriggerAtMs();
        assertTrue(tomorrow > now + 23 * HOUR && tomorrow <= now + 24 * HOUR);
        assertNotNull(first.getAlarmClockInfo());

        // Unlike a dated entry, which is consumed when it fires, the legacy slot must be re-armed
        // for the same next-day time.
        alarms.fireAlarm(first);
        WebSide.pump(10);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(tomorrow, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // With no files to play, the sound-mode slot ends in a popup on the sound channel.
        assertEquals(ReminderConstants.CHANNEL_POPUP_SOUND, popup().getChannelId());
    }

    @Test
    public void capabilitiesAndTheExactAlarmPermission() throws Exception {
        // The flags are compared as one whole string, so an added or reordered flag fails the
        // check.
        assertEquals("{\"datedPlan\":true,\"widget\":true,\"popupSlot\":true}",
                web.resolve("ReminderAlarm", "getCapabilities", "{}").toString());
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(web.resolve("ReminderAlarm", "checkExactAlarmPermission", "{}").getBoolean("granted"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(web.resolve("ReminderAlarm", "checkExactAlarmPermission", "{}").getBoolean("granted"));

        // The settings intent must carry the app's own package as a package: URI so that it opens
        // this app's exact-alarm page.
        web.resolve("ReminderAlarm", "openExactAlarmSettings", "{}");
        Intent settings = shadowOf(WebSide.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals(Uri.parse("package:com.lorlevex.app"), settings.getData());
    }

    @Test
    public void aReadAlarmWithItsFilesPlaysThoseThatExistInOrder() throws Exception {
        File dir = new File(WebSide.app().getFilesDir(), "audio");
        // Two real clips are written; the plan also names a missing file between them, which
        // should be skipped while the other two keep their order.
        WebSide.writeWav(new File(dir, "l1.wav"), 300);
        WebSide.writeWav(new File(dir, "l2.wav"), 300);
        scheduleAndFire(datedPlan("read", ",\"audioDir\":\"" + Uri.fromFile(dir)
                + "\",\"files\":[\"l1.wav\",\"gone.wav\",\"l2.wav\"]"));
        // The plan's only entry is consumed when it fires, so nothing stays armed.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        ReminderAudioService service = web.deliverStartedServices(ReminderAudioService.class);
        assertNotNull(service);

        // The player is read by reflection from the service's private field.
        ExoPlayer player = ReflectionHelpers.getField(service, "player");
        assertEquals(2, player.getMediaItemCount());
        assertEquals(Uri.fromFile(new File(dir, "l1.wav")), player.getMediaItemAt(0).localConfiguration.uri);
        assertEquals(Uri.fromFile(new File(dir, "l2.wav")), player.getMediaItemAt(1).localConfiguration.uri);
        assertEquals(1.0f, player.getVolume(), 0f);
        // Playing the files takes the place of the popup, so none is posted.
        assertNull(popup());
        // The two 300 ms clips end on their own; the service is then expected to stop itself,
        // leave the foreground and null its player.
        WebSide.pumpUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(ReflectionHelpers.getField(service, "player"));
    }

    @Test
    public void theStopActionStopsTheReminderPlayback() throws Exception {
        File dir = new File(WebSide.app().getFilesDir(), "audio");
        WebSide.writeWav(new File(dir, "l1.wav"), 300);
        scheduleAndFire(datedPlan("read", ",\"audioDir\":\"" + Uri.fromFile(dir) + "\",\"files\":[\"l1.wav\"]"));
        ReminderAudioService service = web.deliverStartedServices(ReminderAudioService.class);
        Notification playing = shadowOf(service).getLastForegroundNotification();
        // The first action of the playing notification is the stop button. Sending its
        // PendingIntent queues a start command, which is then delivered to the same service.
        assertEquals("정지", playing.actions[0].title.toString());
        playing.actions[0].actionIntent.send();
        web.deliverStartedServices(ReminderAudioService.class);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(ReflectionHelpers.getField(service, "player"));
    }

    @Test
    public void anAlarmWithoutItsFilesPostsThePopupOnItsModesChannel() throws Exception {
        // With no audioDir or files the alarm falls back to a popup; in read mode it goes on the
        // playback channel with a prompt text.
        scheduleAndFire(datedPlan("read", ""));
        Notification popup = popup();
        assertEquals(ReminderConstants.CHANNEL_PLAYBACK, popup.getChannelId());
        assertEquals("탭하여 듣기", popup.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("수업 5", popup.extras.getString(Notification.EXTRA_TITLE));

        // The tap intent targets MainActivity explicitly and carries the entry's deep link
        // URL-encoded, so /lesson/5 becomes path=%2Flesson%2F5. The check below confirms that the
        // same URI also resolves to MainActivity implicitly within the app.
        Intent tap = shadowOf(popup.contentIntent).getSavedIntent();
        assertEquals(Uri.parse("lorlevex://open?path=%2Flesson%2F5"), tap.getData());
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ResolveInfo opens = WebSide.app().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, tap.getData()).setPackage("com.lorlevex.app"), 0);
        assertEquals(MainActivity.class.getName(), opens.activityInfo.name);

        // Each popup reuses the same id, so popup() sees the latest one: silent mode uses the
        // silent channel with no body text, sound mode the sound channel.
        scheduleAndFire(datedPlan("silent", ""));
        assertEquals(ReminderConstants.CHANNEL_POPUP_SILENT, popup().getChannelId());
        assertEquals("", popup().extras.getString(Notification.EXTRA_TEXT, ""));
        scheduleAndFire(datedPlan("sound", ""));
        assertEquals(ReminderConstants.CHANNEL_POPUP_SOUND, popup().getChannelId());
    }
}
