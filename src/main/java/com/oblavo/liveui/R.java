package com.oblavo.liveui;

public final class R {
    private R() {}

    public static final class color {
        public static int icon_background = 0x7f010000;
        private color() {}
    }

    public static final class drawable {
        public static int icon_foreground = 0x7f020000;
        public static int liveui_icon = 0x7f020001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        public static int AppTheme_Base = 0x7f050001;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;
        private xml() {}
    }
}
