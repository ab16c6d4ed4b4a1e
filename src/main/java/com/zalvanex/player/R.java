package com.zalvanex.player;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int sx_accent = 0x7f03000d;
        public static int sx_accent_ink = 0x7f03000e;
        public static int sx_background = 0x7f03000f;
        public static int sx_border = 0x7f030010;
        public static int sx_error = 0x7f030011;
        public static int sx_muted = 0x7f030012;
        public static int sx_raised = 0x7f030013;
        public static int sx_surface = 0x7f030014;
        public static int sx_text = 0x7f030015;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050000;
        public static int icon = 0x7f050058;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f0c0000;
        public static int SxText = 0x7f0c0021;
    }
}
