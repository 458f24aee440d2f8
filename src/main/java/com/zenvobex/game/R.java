package com.zenvobex.game;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}
        public static int fade_in = 0x7f010000;
        public static int fade_out = 0x7f010001;
    }
    public static final class drawable {
        private drawable() {}
        public static int arena_ground = 0x7f020000;
        public static int bg_menu = 0x7f020001;
        public static int bld_barracks = 0x7f020002;
        public static int bld_turret = 0x7f020003;
        public static int bld_warehouse = 0x7f020004;
        public static int unit_art = 0x7f020005;
        public static int unit_infantry = 0x7f020006;
        public static int unit_repair = 0x7f020007;
        public static int unit_scout = 0x7f020008;
        public static int unit_tank = 0x7f020009;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;
    }
    public static final class raw {
        private raw() {}
        public static int s_build = 0x7f040000;
        public static int s_click = 0x7f040001;
        public static int s_deploy = 0x7f040002;
        public static int s_hit = 0x7f040003;
        public static int s_lose = 0x7f040004;
        public static int s_tap = 0x7f040005;
        public static int s_win = 0x7f040006;
        public static int s_zone = 0x7f040007;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f050000;
    }
    public static final class style {
        private style() {}
        public static int Theme_CW = 0x7f060000;
    }
}
