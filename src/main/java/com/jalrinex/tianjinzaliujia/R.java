package com.jalrinex.tianjinzaliujia;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int game_icon = 0x7f010000;
    }

    public static final class string {
        private string() {}
        public static int reward_ad_unit = 0x7f020000;
    }
}
