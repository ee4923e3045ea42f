/*
 * Activity that takes WeChat payment parameters from its launch intent's string extras, builds a
 * WeChat Open SDK PayReq and sends it. It is also the SDK's event handler: responses delivered
 * through handleIntent reach onResp, which returns the outcome to the caller through setResult and
 * closes the activity. onCreate must run first because it creates and registers the api that
 * onNewIntent uses.
 */
package com.lorrelix.softkeyboard.wxapi;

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

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    /**
     * Extra names that onResp writes back onto the result intent.
     */
    private static final String RESULT_MSG = "result_msg";
    private static final String ERROR_CODE = "error_code";

    /**
     * Extra names read from the launch intent; values are plain strings.
     */
    private static final String APP_ID = "appid";
    private static final String DEVICE_INFO = "device_info";
    private static final String MCH_ID = "mch_id";
    private static final String NONCE_STR = "nonce_str";
    private static final String PREPAY_ID = "prepay_id";
    private static final String RESULT_CODE = "result_code";
    private static final String RETURN_CODE = "return_code";
    private static final String RETURN_MSG = "return_msg";
    private static final String SIGN = "sign";
    private static final String TRADE_TYPE = "trade_type";

    private static final String TIMESTAMP = "timestamp";
    private static final String PACKAGE = "package";


    private String getExtraString(Intent intent, String extraName) {
        // getExtras() is null when the intent carries no extras, which makes this throw; a missing
        // key just yields null. Each value is logged at error level under the PAY2SDK tag.
        String ret = intent.getExtras().getString(extraName);
        Log.e("PAY2SDK", extraName + "=>" + ret);
        return ret;
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();

        String appId = getExtraString(intent, APP_ID);
        // The mch_id extra supplies the request's partnerId.
        String partnerId = getExtraString(intent, MCH_ID);
        String prepayId = getExtraString(intent, PREPAY_ID);
        String packageValue = getExtraString(intent, PACKAGE);
        String nonceStr = getExtraString(intent, NONCE_STR);
        String timeStamp = getExtraString(intent, TIMESTAMP);
        String sign = getExtraString(intent, SIGN);

        // The app id comes from the extras and is registered before handleIntent or sendReq use
        // the api.
        api = WXAPIFactory.createWXAPI(this, appId, false);
        api.registerApp(appId);
        try {
            // If handleIntent returns false, the activity finishes and the isFinishing check below
            // returns before any request is built. If it throws, the exception is printed and the
            // request is still sent.
            if (!api.handleIntent(getIntent(), this)) {
                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isFinishing()) {
            return;
        }
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        api.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResp's getIntent() return this newest intent, which
        // then carries the result extras.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay responses are handled; any other type leaves the activity open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = getIntent();

            // The intent it was started with is returned, with error_code and result_msg added to
            // its original extras.
            intent.putExtra(ERROR_CODE, resp.errCode);
            intent.putExtra(RESULT_MSG, resp.errStr);


            // The result code is always RESULT_OK, so the caller must read error_code to learn
            // whether payment succeeded.
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
