/*
 * Process-wide facade that implements PayListener by forwarding each call to a real PayListener
 * obtained from InnerSdk. initApplication must run first. It loads that delegate and keeps the app
 * id and secret; every other method dereferences mRealPayListener and throws NullPointerException
 * before then. initActivity reloads the delegate with the kept credentials when InnerSdk reports
 * it needs a reload and an activity is given. Otherwise it re-attaches the current delegate. In
 * both cases it then forwards the call.
 */
package com.lorrelix.pay.sdk.library;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.InitListener;
import com.abc.def.ghi.PayResultListener;

public class BadamSdk implements PayListener {
    /**
     * Receives every call. It is replaced on each initApplication, including the one triggered
     * from initActivity.
     */
    private PayListener mRealPayListener;
    /**
     * Kept from initApplication so initActivity can reinitialize with the same values.
     */
    private String mMainAppId, mApiSecret;

    /**
     * Supplies the delegate and decides when it must be reloaded.
     */
    private InnerSdk mInnerImpl;

    private BadamSdk(InnerSdk innerSdk) {
        mInnerImpl = innerSdk;
    }

    private static class InstanceHolder {
        /**
         * The holder class is initialized on the first getInstance() call, so the singleton and
         * its InnerSdk are created lazily and exactly once.
         */
        private static final BadamSdk INSTANCE = new BadamSdk(new InnerSdk());
    }

    /**
     * Typed as PayListener, so callers only see the forwarding methods.
     */
    public static PayListener getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public int getMainVersionCode() {
        return mRealPayListener.getMainVersionCode();
    }

    @Override
    public String getSdkVersionName() {
        return mRealPayListener.getSdkVersionName();
    }

    @Override
    public int getUpdateVersionCode() {
        return mRealPayListener.getUpdateVersionCode();
    }

    @Override
    public void initActivity(Activity activity, InitListener initListener) {
        // 需要重新加载实现时,用保存的参数重新初始化
        if (mInnerImpl.needReload() && activity != null) {
            // Runs the whole initApplication path: a new delegate is loaded and its own
            // initApplication is called, before initActivity below reaches it.
            initApplication(activity.getApplication(), mMainAppId, mApiSecret);
        } else {
            // Also taken when a reload is needed but activity is null, since there is then no
            // Application to reload with.
            mInnerImpl.attachListener(mRealPayListener, false);
        }
        // Forwarded after the branch so that, after a reload, the call reaches the newly loaded
        // delegate.
        mRealPayListener.initActivity(activity, initListener);
    }

    @Override
    public void initApplication(Application appContext, String mainAppId, String apiSecret) {
        // Loaded before the credentials are stored and before the delegate's own initApplication,
        // so a later reload reuses exactly these values.
        mRealPayListener = mInnerImpl.loadPayListener(appContext);
        mMainAppId = mainAppId;
        mApiSecret = apiSecret;
        mRealPayListener.initApplication(appContext, mainAppId, apiSecret);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mRealPayListener.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy(Activity activity) {
        mRealPayListener.onDestroy(activity);
    }

    @Override
    public void onPause(Activity activity) {
        mRealPayListener.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        mRealPayListener.onResume(activity);
    }

    @Override
    public void pay(Activity activity, String productName, int cashREMB, String orderExId,
            String orderDetail, String attach, PayResultListener listener) {
        // Arguments pass through unchanged; this class adds no checks of its own.
        mRealPayListener
                .pay(activity, productName, cashREMB, orderExId, orderDetail, attach, listener);
    }

    @Override
    public void payCash(Activity activity, String productName, int cashREMB, String cashAttach,
            String attach, String appId, PayResultListener listener) {
        mRealPayListener
                .payCash(activity, productName, cashREMB, cashAttach, attach, appId, listener);
    }

    @Override
    public void payCashSub(Activity activity, String productName, String productId, int cashREMB,
            String cashAttach, String attach, String appId, int cp, String orderExId,
            PayResultListener listener) {
        mRealPayListener
                .payCashSub(activity, productName, productId, cashREMB, cashAttach, attach, appId,
                        cp, orderExId, listener);
    }

    @Override
    public void paySub(Activity activity, String productName, String productId, int cashREMB,
            String orderExId, String orderDetail, String attach, int cp, String appId,
            PayResultListener listener) {
        mRealPayListener
                .paySub(activity, productName, productId, cashREMB, orderExId, orderDetail, attach,
                        cp, appId, listener);
    }

    @Override
    public void setLanguage(int language) {
        mRealPayListener.setLanguage(language);
    }

    @Override
    public void setSelectPayWayHandler(ISelectPayWay selectPayWay) {
        mRealPayListener.setSelectPayWayHandler(selectPayWay);
    }

}
