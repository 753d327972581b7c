package com.jallatra.game;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class anim {
        public static final int slide_in_left   = 0x7f010000;
        public static final int slide_in_right  = 0x7f010001;
        public static final int slide_out_left  = 0x7f010002;
        public static final int slide_out_right = 0x7f010003;
    }
}
