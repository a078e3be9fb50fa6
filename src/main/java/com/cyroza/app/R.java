package com.cyroza.app;

/** Resource ids used by the escudo app. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ink = 0x7F010000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_anchor = 0x7F020000;
        public static int ic_launcher_fg = 0x7F020001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7F030000;
    }

    public static final class string {
        private string() {}
        public static int guard_desc = 0x7F040000;
    }

    public static final class xml {
        private xml() {}
        public static int guard_config = 0x7F050001;
        public static int device_admin = 0x7F050000;
    }
}
