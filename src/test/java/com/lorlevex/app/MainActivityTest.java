/*
 * Launches MainActivity through WebSide and checks that the bridge registers all three app plugins
 * and sets up its WebView: DOM storage, database and cookies on, media playback allowed without a
 * user gesture, and an e-ink marker added to the user agent only for a flagged manufacturer.
 */
package com.lorlevex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebSide.RecordingWebView.class, WebSide.NoServiceWorkers.class})
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeWithThePluginsAndSetsUpTheWebView() {
        MainActivity activity = WebSide.launch().activity;
        assertNotNull(activity.getBridge());
        for (String plugin : new String[] {"BackgroundAudio", "TtsPlayback", "ReminderAlarm"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        WebSettings settings = activity.getBridge().getWebView().getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // On Robolectric's default manufacturer the marker must be absent, which is the control
        // case for the next test.
        assertFalse(settings.getUserAgentString().endsWith(" Eink/1"));
    }

    @Test
    public void anEinkDeviceGetsTheFlagInItsUserAgent() {
        // Set before launch so the activity already sees this manufacturer while it builds its
        // WebView.
        ShadowBuild.setManufacturer("ONYX");
        WebSettings settings = WebSide.launch().webView.getSettings();
        assertTrue(settings.getUserAgentString().endsWith(" Eink/1"));
    }
}
