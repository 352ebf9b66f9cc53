package network.omo.nekoshima.resources;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int large_ic = 0x7f0700ed;
        public static final int notify_ic = 0x7f070115;
        public static final int notify_icon_small = 0x7f070116;
    }
    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0f001c;
    }
}
