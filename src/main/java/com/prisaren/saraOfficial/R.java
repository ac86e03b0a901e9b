package com.prisaren.saraOfficial;

/**
 * AUTO-GENERATED resource mapping.
 */
public final class R {
    private R() {}
    public static final class id {
        public static final int main = 2131230959;
        public static final int progressBar = 2131231058;
        public static final int swipeRefresh = 2131231147;
        public static final int webView = 2131231208;
        private id() {}
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        private layout() {}
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int white = 2131034854;
        public static final int ic_launcher_background = 2131034206;
        private color() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class drawable {
        public static final int ic_launcher_foreground = 2131165324;
        public static final int ic_launcher_background = 2131165323;
        public static final int icon = 2131165333;
        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static final int Theme_Sara777 = 2131755625;
        public static final int Base_Theme_Sara777 = 2131755122;
        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886081;
        private xml() {}
    }
}
