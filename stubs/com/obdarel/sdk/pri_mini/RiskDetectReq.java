// Stand-in for the Turing risk SDK: the options of one device-token request. Only the cache
// flag matters here; the timeouts are accepted and ignored, as nothing goes over the network.
package com.obdarel.sdk.pri_mini;

public class RiskDetectReq {

    private final boolean cache;

    private RiskDetectReq(Builder builder) {
        cache = builder.cache;
    }

    boolean isCache() {
        return cache;
    }

    public static class Builder {
        private boolean cache;

        public Builder cache(boolean cache) {
            this.cache = cache;
            return this;
        }

        public Builder reqTimeoutMillis(int millis) {
            return this;
        }

        public Builder packTimeoutMillis(int millis) {
            return this;
        }

        public RiskDetectReq build() {
            return new RiskDetectReq(this);
        }
    }
}
