package com.example;

/**
 * Auto-generated resource identifiers.
 */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020007;
        public static int purple_500 = 0x7f020008;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int white = 0x7f02000e;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon_hayya_tv = 0x7f040001;
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int img_app_icon_1783852362372 = 0x7f04000a;
        public static int img_app_icon_new_1783853952656 = 0x7f04000b;
        public static int img_tv_banner_1783852375653 = 0x7f04000c;
        public static int img_tv_banner_new_1783853973842 = 0x7f04000d;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {
        }

        public static int add_to_fav = 0x7f090000;
        public static int added_to_fav = 0x7f090001;
        public static int app_name = 0x7f090003;
        public static int channel = 0x7f09000b;
        public static int commentator = 0x7f09000e;
        public static int league = 0x7f090014;
        public static int live_badge = 0x7f090015;
        public static int nav_ai = 0x7f09004f;
        public static int nav_home = 0x7f090050;
        public static int nav_matches = 0x7f090051;
        public static int nav_my_space = 0x7f090052;
        public static int nav_search = 0x7f090053;
        public static int nav_support = 0x7f090054;
        public static int nav_vod = 0x7f090055;
        public static int no_matches = 0x7f090057;
        public static int play_now = 0x7f090059;
        public static int removed_from_fav = 0x7f09005c;
        public static int search_hint = 0x7f09005d;
        public static int timing = 0x7f090066;
        public static int trailer = 0x7f090069;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_MyApplication = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
    }
}
