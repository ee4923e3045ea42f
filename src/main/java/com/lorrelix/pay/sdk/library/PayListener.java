/*
 * Contract for the payment SDK entry point. It covers version queries, application and activity
 * initialization, lifecycle forwarding, four payment calls and a pluggable payment-method picker.
 * BadamSdk implements it by delegating to another implementation it loads through InnerSdk.
 */
package com.lorrelix.pay.sdk.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.InitListener;
import com.abc.def.ghi.PayResultListener;

public interface PayListener {

    void setLanguage(int language);

    int getMainVersionCode();

    String getSdkVersionName();

    int getUpdateVersionCode();

    void initActivity(Activity activity, InitListener initListener);

    /**
     * BadamSdk requires this before the other calls, and keeps mainAppId and apiSecret from it for
     * reinitialization in initActivity.
     */
    void initApplication(Application appContext, String mainAppId, String apiSecret);

    /**
     * SandBridgeActivity routes every Intent it receives here with request code 20 and RESULT_OK.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void pay(final Activity activity, final String productName, final int cashREMB, String orderExId,
            String orderDetail, String attach, PayResultListener listener);
    
    void payCash(final Activity activity, final String productName, final int cashREMB,
            String cashAttach, String attach, String appId, PayResultListener listener);

    /**
     * paySub adds productId, cp and appId to the parameters of pay. payCashSub adds productId, cp
     * and orderExId to those of payCash.
     */
    void paySub(Activity activity, String productName, String productId, int cashREMB,
            String orderExId, String orderDetail, String attach, int cp, String appId,
            PayResultListener listener);

    void payCashSub(Activity activity, String productName, String productId, int cashREMB,
            String cashAttach, String attach, String appId, int cp, String orderExId,
            PayResultListener listener);

    void setSelectPayWayHandler(ISelectPayWay selectPayWay);

}
