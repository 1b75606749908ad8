package com.ralrovex.acts2us;

public final class R {
    private R() {}

    public static final class drawable {

        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int ic_launcher_monochrome = 0x7f070074;

        private drawable() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {

        public static int app_name = 0x7f0e001e;
        public static int gcm_defaultSenderId = 0x7f0e003e;
        public static int google_api_key = 0x7f0e003f;
        public static int google_app_id = 0x7f0e0040;
        public static int google_crash_reporting_api_key = 0x7f0e0041;
        public static int google_storage_bucket = 0x7f0e0042;
        public static int project_id = 0x7f0e0089;

        private string() {}
    }

    public static final class style {

        public static int Theme_Acts2Us = 0x7f0f00f8;

        private style() {}
    }

    public static final class xml {

        public static int update_paths = 0x7f110001;

        private xml() {}
    }

}
