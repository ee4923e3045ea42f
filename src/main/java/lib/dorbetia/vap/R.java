package lib.dorbetia.vap;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int vap = 0x7f110003;
    }

    public static final class id {
        private id() {}

        public static int playerView = 0x7f0800a4;
    }
}
