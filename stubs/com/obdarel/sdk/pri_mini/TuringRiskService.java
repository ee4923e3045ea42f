// Stand-in for the Turing risk SDK: answers device-token requests locally. The token is the
// SHA-256 hex of what the active setup's device-info and package providers return.
package com.obdarel.sdk.pri_mini;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

public class TuringRiskService {

    static final int CODE_NOT_INITIALIZED = -10010;
    static final int CODE_BAD_REQUEST = -10011;
    static final int CODE_PROVIDER_FAILED = -10012;

    /**
     * Fails before a successful TuringSDK.init. With cache set, the token of the last request of
     * the same setup is returned if there is one.
     */
    public static RiskDetectResp reqRiskDetectV3(RiskDetectReq req) {
        TuringSDK sdk = TuringSDK.active();
        if (sdk == null) {
            return new RiskDetectResp(CODE_NOT_INITIALIZED, null);
        }
        if (req == null) {
            return new RiskDetectResp(CODE_BAD_REQUEST, null);
        }
        if (req.isCache()) {
            String cached = sdk.cachedToken();
            if (cached != null) {
                return new RiskDetectResp(0, cached);
            }
        }
        String token;
        try {
            token = sha256Hex(fingerprint(sdk));
        } catch (Exception e) {
            return new RiskDetectResp(CODE_PROVIDER_FAILED, null);
        }
        sdk.cacheToken(token);
        return new RiskDetectResp(0, token);
    }

    private static String fingerprint(TuringSDK sdk) {
        StringBuilder text = new StringBuilder();
        ITuringDeviceInfoProvider device = sdk.deviceInfoProvider;
        if (device != null) {
            text.append(nonNull(device.getImei())).append('\n');
            text.append(nonNull(device.getImsi())).append('\n');
            text.append(nonNull(device.getAndroidId())).append('\n');
        }
        ITuringPkgProvider packages = sdk.pkgProvider;
        if (packages != null) {
            List<String> names = packages.getPkgs();
            if (names != null) {
                text.append(String.join(",", names));
            }
        }
        return text.toString();
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static String sha256Hex(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
