// Stand-in for the Turing risk SDK: the SDK setup (builder) and init; init checks its inputs
// and makes this setup the one TuringRiskService answers from. No server is contacted.
package com.obdarel.sdk.pri_mini;

import android.content.Context;

public class TuringSDK {

    static final int CODE_OK = 0;
    static final int CODE_NO_CONTEXT = -10001;
    static final int CODE_NO_AGREEMENT = -10002;
    static final int CODE_NO_HOST_URL = -10003;

    private static volatile TuringSDK active;

    private final Context context;
    private final ITuringPrivacyPolicy privacyPolicy;
    private final String hostUrl;
    final ITuringDeviceInfoProvider deviceInfoProvider;
    final ITuringPkgProvider pkgProvider;
    private String cachedToken;

    private TuringSDK(Builder builder) {
        context = builder.context;
        privacyPolicy = builder.privacyPolicy;
        hostUrl = builder.hostUrl;
        deviceInfoProvider = builder.deviceInfoProvider;
        pkgProvider = builder.pkgProvider;
    }

    public static Builder createConf(Context context, ITuringPrivacyPolicy privacyPolicy) {
        return new Builder(context, privacyPolicy);
    }

    /**
     * Returns 0 and makes this setup the active one, or a negative code (and no setup is active)
     * when the context, the user's agreement or an http(s) host URL is missing.
     */
    public int init() {
        int code = check();
        active = code == CODE_OK ? this : null;
        return code;
    }

    private int check() {
        if (context == null) {
            return CODE_NO_CONTEXT;
        }
        if (privacyPolicy == null || !privacyPolicy.userAgreement()) {
            return CODE_NO_AGREEMENT;
        }
        if (hostUrl == null || !(hostUrl.startsWith("http://") || hostUrl.startsWith("https://"))) {
            return CODE_NO_HOST_URL;
        }
        return CODE_OK;
    }

    static TuringSDK active() {
        return active;
    }

    synchronized String cachedToken() {
        return cachedToken;
    }

    synchronized void cacheToken(String token) {
        cachedToken = token;
    }

    public static class Builder {
        private final Context context;
        private final ITuringPrivacyPolicy privacyPolicy;
        private String hostUrl;
        private ITuringDeviceInfoProvider deviceInfoProvider;
        private ITuringPkgProvider pkgProvider;

        private Builder(Context context, ITuringPrivacyPolicy privacyPolicy) {
            this.context = context;
            this.privacyPolicy = privacyPolicy;
        }

        public Builder channel(int channel) {
            return this;
        }

        public Builder hostUrl(String hostUrl) {
            this.hostUrl = hostUrl == null ? null : hostUrl.trim();
            return this;
        }

        public Builder turingDeviceInfoProvider(ITuringDeviceInfoProvider provider) {
            this.deviceInfoProvider = provider;
            return this;
        }

        public Builder turingPkgProvider(ITuringPkgProvider provider) {
            this.pkgProvider = provider;
            return this;
        }

        public Builder enableClickRisk() {
            return this;
        }

        public Builder enableDRM() {
            return this;
        }

        public TuringSDK build() {
            return new TuringSDK(this);
        }
    }
}
