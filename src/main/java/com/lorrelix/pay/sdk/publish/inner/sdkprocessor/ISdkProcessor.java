/*
 * One payment SDK as PayCore drives it. For a created order, PayCore calls setPayWay with the
 * user's chosen way, then pay with the server's answer, and forwards the result given to the
 * SdkPayListener to the app.
 */
package com.lorrelix.pay.sdk.publish.inner.sdkprocessor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.abc.def.ghi.ISelectPayWay;
import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;

public interface ISdkProcessor {

    void errorHandle(int errorCode, SdkPayListener payListener, String msg);

    ISelectPayWay.PayWay getPayWay();

    int getSdkType();

    boolean init(Application application);

    boolean init(Activity activity, AppSdkConfig appSdkConfig, boolean firstInit);

    boolean isInitialized();

    boolean isSupported();

    void onDestroy(Context context);

    void onPause(Context context);

    void onResume(Context context);

    boolean onlyLocal();

    /**
     * PayCore passes on code and errorCode together with the order id; sdkErrorCode goes no
     * further.
     */
    void pay(Activity activity, OrderCreateRspMsg order, SdkPayListener payListener);

    void setPayWay(ISelectPayWay.PayWay payWay);

    void setSdkType(int sdkType);
}
