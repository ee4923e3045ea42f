/*
 * Receives WeChat pay parameters as Intent extras, builds a PayReq from them and sends it through
 * the WeChat OpenSDK. When the SDK delivers a pay response, it writes the error code and message
 * into its current Intent and finishes with RESULT_OK. onCreate first lets handleIntent process
 * the launching Intent, and sends no request if that already finished the activity. Responses that
 * arrive while the activity is running come through onNewIntent, which reuses the api created in
 * onCreate.
 */
package com.dorbetia.gamehall.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lorrelix.pay.sdk.library.utils.Logger;

/**
 * 微信支付返回处理器
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Extra names under which onResp returns the SDK's errCode and errStr.
     */
    private static final String ERROR_CODE_KEY = "error_code";
    private static final String RESULT_MSG_KEY = "result_msg";

    // 请求参数
    private static final String APP_ID_KEY = "appid";
    /**
     * Extra names read in onCreate, each copied into one PayReq field; mch_id becomes partnerId.
     */
    private static final String MCH_ID_KEY = "mch_id";
    private static final String PREPAY_ID_KEY = "prepay_id";
    private static final String PACKAGE_KEY = "package";
    private static final String NONCE_STR_KEY = "nonce_str";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String SIGN_KEY = "sign";

    // 返回参数
    private static final String RETURN_CODE_KEY = "return_code";
    private static final String RETURN_MSG_KEY = "return_msg";
    private static final String DEVICE_INFO_KEY = "device_info";
    private static final String RESULT_CODE_KEY = "result_code";
    private static final String TRADE_TYPE_KEY = "trade_type";


    private IWXAPI api;

    private String getExtraString(Intent intent, String key) {
        // getExtras() is null when the Intent has no extras at all, and then this throws
        // NullPointerException. A missing key only yields null.
        String value = intent.getExtras().getString(key);
        Log.e("PAY2SDK", key + "=>" + value);
        return value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String appId = getExtraString(intent, APP_ID_KEY);
        String partnerId = getExtraString(intent, MCH_ID_KEY);

        String prepayId = getExtraString(intent, PREPAY_ID_KEY);
        String packageValue = getExtraString(intent, PACKAGE_KEY);
        String nonceStr = getExtraString(intent, NONCE_STR_KEY);
        String timeStamp = getExtraString(intent, TIMESTAMP_KEY);
        String sign = getExtraString(intent, SIGN_KEY);


        // The same appId creates the API, registers it and fills the request, so all three always
        // agree.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        try {
            // handleIntent runs before any request is built, so an Intent that carries a response
            // reaches onResp first. Its exceptions are only printed, so a fresh request can still
            // be sent.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onResp has already called finish(), so sending a new request would be pointless.
        if (isFinishing()) {
            return;
        }
        PayReq request = new PayReq();
        request.appId = appId;
        request.partnerId = partnerId;
        request.prepayId = prepayId;
        request.packageValue = packageValue;
        request.nonceStr = nonceStr;
        request.timeStamp = timeStamp;
        request.sign = sign;
        api.sendReq(request);
        Logger.debug("WXPayEntryActivity  ---- > sendReq ");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent matters here because onResp reads getIntent() to build the result.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are handled. Any other response type leaves the activity open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Reuses the current Intent, so its existing extras are returned alongside error_code
            // and result_msg.
            Intent data = getIntent();
            data.putExtra(ERROR_CODE_KEY, resp.errCode);
            data.putExtra(RESULT_MSG_KEY, resp.errStr);
            Logger.debug("WxSdkProcessor  ---- > onResp" + "   errorCode = " + resp.errCode
                    + "   errorMsg =  " + resp.errStr);
            // RESULT_OK is set for every pay response, whether it failed or was cancelled. The
            // outcome travels in error_code.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
