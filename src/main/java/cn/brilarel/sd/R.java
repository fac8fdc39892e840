package cn.brilarel.sd;

/**
 * 资源 ID 常量（drawable/mipmap/string/style/xml）。
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_brand = 2130968576;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int img_empty_msg = 2130968585;
        public static int img_empty_order = 2130968586;
        public static int img_hero = 2130968587;
        public static int img_line_biz = 2130968588;
        public static int img_line_biz2 = 2130968589;
        public static int img_line_city = 2130968590;
        public static int img_line_create = 2130968591;
        public static int img_line_dev = 2130968592;
        public static int img_line_eco = 2130968593;
        public static int img_line_edu = 2130968594;
        public static int img_line_game = 2130968595;
        public static int img_line_health = 2130968596;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296259;

        private string() {}
    }

    public static final class style {
        public static int Theme_SdApp = 2131361801;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 2131492865;
        public static int file_paths = 2131492864;

        private xml() {}
    }
}
