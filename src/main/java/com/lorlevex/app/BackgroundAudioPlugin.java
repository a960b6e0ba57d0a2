package com.lorlevex.app;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 재생 중 앱을 살려 두는 keep-alive 서비스(BackgroundAudioService)를 켜고 끄는 브리지.
 */
@CapacitorPlugin(name = "BackgroundAudio")
public class BackgroundAudioPlugin extends Plugin {

    /** 전면 서비스를 시작한다. title이 없으면 서비스의 기본 제목을 쓴다. */
    @PluginMethod
    public void start(PluginCall call) {
        Intent intent = new Intent(getContext(), BackgroundAudioService.class);
        intent.setAction(BackgroundAudioService.ACTION_START);
        intent.putExtra(BackgroundAudioService.EXTRA_TITLE, call.getString("title"));
        // As in TtsPlaybackPlugin.startPlaybackService, O and later need a foreground-service start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
        call.resolve();
    }

    /** 웨이크락과 오디오 포커스를 놓고 서비스를 멈춘다. */
    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), BackgroundAudioService.class);
        intent.setAction(BackgroundAudioService.ACTION_STOP);
        getContext().startService(intent);
        call.resolve();
    }
}
