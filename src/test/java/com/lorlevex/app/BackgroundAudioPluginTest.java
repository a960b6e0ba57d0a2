/*
 * Drives the BackgroundAudio plugin through WebSide's simulated web bridge and checks the service
 * it starts. Start must put up a foreground notification titled from the call, or the default
 * title when none is given, hold a wake lock and request audio focus. Stop must release all three
 * and stop the service. The plugin only queues intents, so each check follows a
 * deliverStartedServices call that creates the service and runs its start command.
 */
package com.lorlevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebSide.RecordingWebView.class, WebSide.NoServiceWorkers.class})
public class BackgroundAudioPluginTest {

    @Test
    public void startKeepsTheAppAliveWithTheTitleAndStopReleasesIt() throws Exception {
        WebSide web = WebSide.launch();
        web.resolve("BackgroundAudio", "start", "{\"title\":\"수업 12\"}");
        BackgroundAudioService service = web.deliverStartedServices(BackgroundAudioService.class);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("수업 12", notification.extras.getString(Notification.EXTRA_TITLE));
        // getLatestWakeLock returns the last lock created anywhere in the process, so this relies
        // on the service having made the most recent one.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        AudioManager audio = (AudioManager) WebSide.app().getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());

        web.resolve("BackgroundAudio", "stop", "{}");
        // The same service instance gets the stop command because it has not stopped itself yet;
        // the return value is ignored and the earlier instance is checked.
        web.deliverStartedServices(BackgroundAudioService.class);
        assertFalse(wakeLock.isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void startWithoutATitleUsesTheDefault() throws Exception {
        WebSide web = WebSide.launch();
        web.resolve("BackgroundAudio", "start", "{}");
        BackgroundAudioService service = web.deliverStartedServices(BackgroundAudioService.class);
        assertEquals("기적수업", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }
}
