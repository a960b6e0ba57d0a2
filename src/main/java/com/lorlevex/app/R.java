package com.lorlevex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050038;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_stat_reminder = 0x7f070062;
        public static int splash = 0x7f070072;
        public static int widget_bg = 0x7f070076;
    }

    public static final class id {
        private id() {}
        public static int widget_heading = 0x7f0800c9;
        public static int widget_idea = 0x7f0800ca;
        public static int widget_root = 0x7f0800cb;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int widget_today_lesson = 0x7f0b0036;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int package_name = 0x7f0d002f;
        public static int sc_listen_long = 0x7f0d0030;
        public static int sc_listen_short = 0x7f0d0031;
        public static int sc_resume_long = 0x7f0d0032;
        public static int sc_resume_short = 0x7f0d0033;
        public static int sc_text_long = 0x7f0d0034;
        public static int sc_text_short = 0x7f0d0035;
        public static int sc_workbook_long = 0x7f0d0036;
        public static int sc_workbook_short = 0x7f0d0037;
        public static int title_activity_main = 0x7f0d003a;
        public static int widget_open_app = 0x7f0d003b;
        public static int widget_today_lesson_desc = 0x7f0d003c;
        public static int widget_today_lesson_label = 0x7f0d003d;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0e0005;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
    }

    public static final class xml {
        private xml() {}
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int shortcuts = 0x7f100002;
        public static int today_lesson_widget_info = 0x7f100003;
    }
}
