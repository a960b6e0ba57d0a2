package com.lorlevex.app;

import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * 네이티브 플러그인을 super.onCreate 전에 등록한 뒤 WebView를 설정한다.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge.
        registerPlugin(BackgroundAudioPlugin.class);
        registerPlugin(TtsPlaybackPlugin.class);
        registerPlugin(ReminderAlarmPlugin.class);
        super.onCreate(savedInstanceState);
        // The bridge and its WebView exist only after super.onCreate.
        WebView webView = getBridge().getWebView();
        WebSettings s = webView.getSettings();
        // WebView 쿠키 설정
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // 서드파티 쿠키 허용
        cm.setAcceptThirdPartyCookies(webView, true);
        // localStorage/IndexedDB 명시적 on
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // 기본 캐시 정책
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 사용자 제스처 없이도 미디어 재생 허용
        s.setMediaPlaybackRequiresUserGesture(false);
        // e-ink 기기는 UA에 플래그를 덧붙인다.
        if (isEinkDevice()) {
            String ua = s.getUserAgentString();
            // The web side can read the appended suffix to detect e-ink devices.
            s.setUserAgentString(ua + " Eink/1");
        }
    }

    /** e-ink 디스플레이 기기 감지 — 제조사/브랜드/모델/기기명 키워드. */
    private static boolean isEinkDevice() {
        String full = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " " + Build.DEVICE)
                .toLowerCase(Locale.ROOT);
        return full.contains("onyx") || full.contains("boox")
            || full.contains("remarkable")
            || full.contains("pocketbook")
            || full.contains("dasung");
    }
}
