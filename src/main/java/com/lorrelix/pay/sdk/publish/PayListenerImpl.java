/*
 * Adapts the PayListener interface to static calls on PayCore, forwarding each argument unchanged.
 * The four pay entry points all reach the same PayCore.pay call. They differ only in the sub-app
 * id, a cash flag, and a goods id and uuid, and the methods without the "Sub" suffix fill the last
 * two with 0 and an empty string. The version methods report fixed constants, and
 * getSdkVersionName derives its text from the main version code.
 */
package com.lorrelix.pay.sdk.publish;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.InitListener;
import com.abc.def.ghi.PayResultListener;
import com.lorrelix.pay.sdk.library.PayListener;
import com.lorrelix.pay.sdk.publish.core.PayCore;

public class PayListenerImpl implements PayListener {
    private static final int MAIN_VERSION_CODE = 150;
    private static final int UPDATE_VERSION_CODE = 0;

    @Override
    public int getMainVersionCode() {
        return MAIN_VERSION_CODE;
    }

    @Override
    public int getUpdateVersionCode() {
        return UPDATE_VERSION_CODE;
    }

    @Override
    public String getSdkVersionName() {
        int ver = getMainVersionCode();
        // The main version code must have exactly three digits, or this throws. With the current
        // value of 150 the method returns "_150".
        if (ver < 100 || ver > 999) {
            throw new RuntimeException("版本号太小或太大");
        }

        return "_" + ver;
    }

    @Override
    public void initApplication(Application application, String appid, String appkey) {
        PayCore.initApplication(application, appid, appkey);
    }

    @Override
    public void initActivity(Activity activity, InitListener initListener) {
        PayCore.initActivity(activity, initListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PayCore.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void pay(Activity activity, String goodsName, int amount, String appOrder, String userData, String sign, PayResultListener listener) {
        // Ordinary pay sends an empty sub-app id and false as the cash flag (the eighth argument),
        // then goods id 0 and an empty uuid.
        PayCore.pay(activity, "", goodsName, amount, appOrder, userData, listener, false, sign, 0, "");
    }

    @Override
    public void payCash(Activity activity, String goodsName, int amount, String appOrder, String userData, String sign, PayResultListener listener) {
        // This is the same call as pay except that the cash flag is true.
        PayCore.pay(activity, "", goodsName, amount, appOrder, userData, listener, true, sign, 0, "");
    }

    @Override
    public void payCashSub(Activity activity, String subAppId, String goodsName,
                           int amount, String appOrder, String userData, String sign,
                           int goodsId, String uuid, PayResultListener listener) {
        // Both payCashSub and paySub pass their goods id in the same position (the tenth
        // argument). The only difference between them is the cash flag.
        PayCore.pay(activity, subAppId, goodsName, amount, appOrder, userData, listener, true, sign, goodsId, uuid);
    }


    @Override
    public void paySub(Activity act, String subAppId, String goodsName, int amount, String appOrder, String userData, String sign, int goodsPriceId, String uuid, PayResultListener listener) {
        PayCore.pay(act, subAppId, goodsName, amount, appOrder, userData, listener, false, sign, goodsPriceId, uuid);
    }

    @Override
    public void setLanguage(int lang) {
        PayCore.setLanguage(lang);
    }

    @Override
    public void setSelectPayWayHandler(ISelectPayWay selectPayWayHandler) {
        PayCore.setSelectPayWayHandler(selectPayWayHandler);
    }

    @Override
    public void onPause(Activity activity) {
        // All three lifecycle forwards pass false as PayCore's second argument.
        PayCore.onPause(activity, false);
    }

    @Override
    public void onResume(Activity activity) {
        PayCore.onResume(activity, false);
    }

    @Override
    public void onDestroy(Activity activity) {
        PayCore.onDestroy(activity, false);
    }
}
