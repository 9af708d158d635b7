package org.calrolor.csd;

public final class R {
    private R() {}

    public static final class color {
        public static int bg_dark = 0x7f050022;
        public static int bg_light = 0x7f050023;
        public static int brand = 0x7f050024;
        public static int brand_dark = 0x7f050025;
        public static int logo_bg = 0x7f05006f;
        public static int nav_item_color = 0x7f0502fe;
        public static int accent = 0x7f050019;
        public static int white = 0x7f050317;

        private color() {}
    }

    public static final class menu {
        public static int bottom_nav = 0x7f0d0000;

        private menu() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        public static int gcm_defaultSenderId = 0x7f11004d;
        public static int google_api_key = 0x7f11004e;
        public static int google_app_id = 0x7f11004f;
        public static int google_crash_reporting_api_key = 0x7f110050;
        public static int google_storage_bucket = 0x7f110051;
        public static int project_id = 0x7f1100c8;
        public static int nav_gallery = 0x7f1100ba;
        public static int nav_home = 0x7f1100bb;
        public static int nav_live = 0x7f1100bc;
        public static int nav_more = 0x7f1100bd;
        public static int nav_sermons = 0x7f1100be;
        public static int offline_message = 0x7f1100c1;
        public static int offline_title = 0x7f1100c2;
        public static int retry = 0x7f1100c9;
        public static int more_open_site = 0x7f11007b;
        public static int downloading = 0x7f110046;
        public static int download_started = 0x7f110045;
        public static int download_failed = 0x7f110044;
        public static int audio_playing = 0x7f110020;
        public static int audio_channel_name = 0x7f11001f;
        public static int audio_channel_desc = 0x7f11001e;
        public static int notif_channel_name = 0x7f1100c0;
        public static int notif_channel_desc = 0x7f1100bf;

        private string() {}
    }

    public static final class style {
        public static int Theme_CSD = 0x7f120221;
        public static int Theme_CSD_Splash = 0x7f120222;

        private style() {}
    }

    public static final class id {
        public static int webview = 0x7f0801d1;
        public static int progress = 0x7f08014d;
        public static int offline = 0x7f08012c;
        public static int swipe = 0x7f080193;
        public static int bottom_nav = 0x7f080059;
        public static int nav_home = 0x7f080119;
        public static int nav_sermons = 0x7f08011c;
        public static int nav_live = 0x7f08011a;
        public static int nav_gallery = 0x7f080118;
        public static int nav_more = 0x7f08011b;
        public static int content = 0x7f080070;
        public static int loading = 0x7f0800dc;
        public static int fullscreen = 0x7f0800b3;
        public static int retry = 0x7f080154;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class drawable {
        public static int ic_nav_gallery = 0x7f0700ad;
        public static int ic_nav_home = 0x7f0700ae;
        public static int ic_nav_live = 0x7f0700af;
        public static int ic_nav_more = 0x7f0700b0;
        public static int ic_nav_sermons = 0x7f0700b1;
        public static int ic_notif_large = 0x7f0700b2;
        public static int ic_stat_notify = 0x7f0700b4;
        public static int ic_launcher_foreground = 0x7f0700a5;
        public static int splash = 0x7f0700fe;
        public static int splash_logo = 0x7f0700ff;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }
}
