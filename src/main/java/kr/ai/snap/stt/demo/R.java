package kr.ai.snap.stt.demo;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010006;
        public static int ic_launcher_foreground = 0x7f010007;
        public static int ic_demo_audio = 0x7f010002;
        public static int ic_demo_folder = 0x7f010003;
        public static int ic_demo_info = 0x7f010004;
        public static int ic_demo_options = 0x7f010005;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;

        private mipmap() {
        }
    }
}
