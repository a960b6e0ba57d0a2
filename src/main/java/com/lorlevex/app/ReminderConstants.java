/*
 * Holds the string keys, actions, intent extra names, modes, channel ids and numeric ids that the
 * reminder classes use to agree with one another.
 */
package com.lorlevex.app;

/**
 * web_reminder 로컬 알림 기능의 Android 측 상수 모음.
 */
public final class ReminderConstants {

    public static final String PREFS = "miracle_reminders";

    /** 스케줄 JSON을 저장하는 SharedPreferences 키. */
    public static final String KEY_SCHEDULE = "autoplay_schedule_json";

    /**
     * Intent actions; ReminderAudioService compares against ACTION_STOP to shut down playback.
     */
    public static final String ACTION_FIRE = "com.lorlevex.app.REMINDER_FIRE";
    public static final String ACTION_PLAY = "com.lorlevex.app.REMINDER_PLAY";
    public static final String ACTION_STOP = "com.lorlevex.app.REMINDER_STOP";

    /**
     * Intent extra keys; ReminderAudioService reads the audio directory, files, volume, title and
     * body entries by these names.
     */
    public static final String EXTRA_AT = "atMillis";
    public static final String EXTRA_DEEPLINK = "deepLink";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_LESSON = "lesson";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_AUDIO_DIR = "audioDir";
    public static final String EXTRA_FILES = "files";
    public static final String EXTRA_VOLUME = "volume";
    public static final String EXTRA_HOUR = "hour";
    public static final String EXTRA_MINUTE = "minute";
    public static final String EXTRA_ID = "id";

    /**
     * Mode values that ReminderNotifier.channelFor maps to channels; any other mode gets the
     * playback channel.
     */
    public static final String MODE_SILENT = "silent";
    public static final String MODE_SOUND = "sound";
    public static final String MODE_READ = "read";

    public static final String CHANNEL_POPUP_SILENT = "workbook_reminder_popup_silent";
    public static final String CHANNEL_POPUP_SOUND = "workbook_reminder_popup";
    public static final String CHANNEL_PLAYBACK = "workbook_reminder_autoplay";

    /**
     * The two ids differ so the playback notification and the reminder popup occupy separate
     * slots.
     */
    public static final int PLAYBACK_NOTIF_ID = 4712;
    public static final int REMINDER_NOTIF_ID = 4713;

    // 팝업 알림 본문 탭 인텐트의 PendingIntent requestCode. 알림이 하나의 슬롯을
    // 덮어쓰는 구조라 같은 값을 써도 최신 알림의 딥링크가 들어간다.
    public static final int REMINDER_CONTENT_REQUEST = 19999;

    public static final int REQUEST_CODE_BASE = 20000;

    /**
     * Private constructor; the class is only a holder of constants.
     */
    private ReminderConstants() {}
}
