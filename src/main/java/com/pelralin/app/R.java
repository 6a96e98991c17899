package com.pelralin.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558442;
        public static int package_name = 2131558439;
        public static int custom_url_scheme = 2131558437;

        private string() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_stat_melo_owl = 2131165282;
        public static int splash = 2131165297;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492866;
        public static int ic_launcher_foreground = 2131492865;

        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034168;

        private color() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {}
    }
}
