package org.braroren.lernwelt;

public final class R {
    private R() { }

    public static final class drawable {
        public static int braroren_icon = 0x7f07006c;
        private drawable() { }
    }

    public static final class style {
        public static int LernweltTheme = 0x7f0d00a1;
        private style() { }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int data_extraction_rules = 0x7f0f0001;
        private xml() { }
    }

    public static final class string {
        public static int native_unavailable = 0x7f0c002e;
        private string() { }
    }
}
