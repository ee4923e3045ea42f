package lib.dorbetia.facebook;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0e001e;
        public static int facebook_app_id = 0x7f0e0036;
        public static int facebook_client_token = 0x7f0e0037;
        public static int facebook_provider_authority = 0x7f0e0038;
        public static int fb_login_protocol_scheme = 0x7f0e0039;
    }
}
