package com.velvelio.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f040006;
    }
    public static final class id {
        private id() {}
        public static int virboard_qr_scanner = 0x7f05005a;
    }
    public static final class layout {
        private layout() {}
        public static int virboard_barcode_scanner = 0x7f070009;
        public static int virboard_qr_capture = 0x7f07000a;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
    }
    public static final class style {
        private style() {}
        public static int Theme_VelveLio = 0x7f0b000a;
    }
    public static final class raw {
        private raw() {}
        public static int cherry_black_switch          = 0x7f090000;
        public static int cherry_blue_switch           = 0x7f090001;
        public static int cherry_brown_switch          = 0x7f090002;
        public static int cherry_clear_switch          = 0x7f090003;
        public static int cherry_green_switch          = 0x7f090004;
        public static int cherry_red_switch            = 0x7f090005;
        public static int cherry_rgb_silver_switch     = 0x7f090006;
        public static int cherry_silent_black_switch   = 0x7f090007;
        public static int cherry_silent_red_switch     = 0x7f090008;
        public static int cherry_speed_silver_switch   = 0x7f090009;
        public static int cherry_tactical_grey_switch  = 0x7f09000a;
        public static int cherry_white_switch          = 0x7f09000b;
    }
}
