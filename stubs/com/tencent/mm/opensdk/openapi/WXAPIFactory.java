/*
 * Stand-in for the WeChat OpenSDK factory (billing service). No WeChat app is reached: sendReq
 * keeps the request in SENT, and WeChat's answer is an intent carrying the extras RESP_TYPE,
 * RESP_CODE and RESP_MSG, which handleIntent turns into onResp; without RESP_CODE it is a failed
 * payment (-1). Nothing answers by itself.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WXAPIFactory {
    public static final String RESP_TYPE = "wx_resp_type";
    public static final String RESP_CODE = "wx_resp_code";
    public static final String RESP_MSG = "wx_resp_msg";
    /** The last request sent to WeChat. */
    public static volatile BaseReq SENT;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null) {
                    return false;
                }
                if (intent.hasExtra(RESP_TYPE)) {
                    BaseResp resp = new BaseResp(intent.getIntExtra(RESP_TYPE, 0));
                    resp.errCode = intent.getIntExtra(RESP_CODE, -1);
                    resp.errStr = intent.getStringExtra(RESP_MSG);
                    handler.onResp(resp);
                }
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SENT = req;
                return true;
            }
        };
    }
}
