/*
 * Base ISdkProcessor that gives every hook a default. The defaults are: lifecycle, pay and error
 * handling do nothing, init succeeds, isSupported and onlyLocal are false. It stores the sdk type,
 * the selected pay way and an initialized flag. getSdkType throws until the type has been set to
 * something other than DEFAULT_SDK, so a subclass must either call setSdkType in its constructor,
 * as WebViewSdkProcessor does, or override getSdkType, as TapPaymentProcessor does, before
 * SdkProcessorManager registers it.
 */
package com.lorrelix.pay.sdk.publish.inner.sdkprocessor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.abc.def.ghi.ISelectPayWay;
import com.lorrelix.pay.sdk.library.utils.Logger;
import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;

@SuppressWarnings("EmptyMethod")
public abstract class AbstractSdkProcessor implements ISdkProcessor {
    /**
     * The value -1 marks "type not set". It is package-private so that SdkProcessorManager can
     * compare types against it.
     */
    static final int DEFAULT_SDK = -1;

    private int mSdkType = DEFAULT_SDK;
    private ISelectPayWay.PayWay mPayWay;
    private boolean initialized;

    @Override
    public void errorHandle(int errorCode, SdkPayListener payListener, String msg) {

    }

    @Override
    public ISelectPayWay.PayWay getPayWay() {
        return mPayWay;
    }

    @Override
    public int getSdkType() {
        // Failing loudly here stops an unconfigured processor from being stored under key -1 in
        // the manager's map.
        if (mSdkType == DEFAULT_SDK) {
            throw new RuntimeException("未设置SDK type!");
        }
        return mSdkType;
    }

    @Override
    public boolean init(Application application) {
        return true;
    }

    @Override
    public boolean init(Activity activity, final AppSdkConfig appSdkConfig, boolean firstInit) {
        // The log message calls getSdkType, so the default init also throws when no type has been
        // set.
        Logger.info(this.getClass().getSimpleName() + " with type:" + getSdkType() + " init succeed!, isFirst:" + firstInit);
        return true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the value it just assigned. Only classes in this package can call it.
     */
    boolean setInitialized(boolean val) {
        return initialized = val;
    }

    @Override
    public boolean isSupported() {
        // Subclasses must override this to report support; the default is false.
        return false;
    }

    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public boolean onlyLocal() {
        return false;
    }

    @Override
    public void pay(Activity activity, final OrderCreateRspMsg order, final SdkPayListener payListener) {

    }

    @Override
    public void setPayWay(ISelectPayWay.PayWay payWay) {
        // The pay way is only stored and returned here; nothing in this class reads it.
        mPayWay = payWay;
    }

    @Override
    public void setSdkType(int sdkType) {
        mSdkType = sdkType;
    }

}
