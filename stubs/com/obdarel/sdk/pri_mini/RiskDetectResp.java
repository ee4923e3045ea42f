// Stand-in for the Turing risk SDK: the answer to a device-token request (error code 0 and a
// token, or a non-zero error code and no token).
package com.obdarel.sdk.pri_mini;

public class RiskDetectResp {

    private final long errorCode;
    private final String deviceToken;

    RiskDetectResp(long errorCode, String deviceToken) {
        this.errorCode = errorCode;
        this.deviceToken = deviceToken;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
