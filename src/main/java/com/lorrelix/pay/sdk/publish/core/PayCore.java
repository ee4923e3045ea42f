/*
 * Runs the app's payment flow against a pay server and hands each order to the SDK processor it
 * belongs to. initApplication stores the app id, key and server base URL in static fields that
 * later calls read, so it must run before initActivity or pay. Every server step goes through
 * background, which runs post on a new thread and posts the parsed answer, or the failure, back to
 * the activity's main thread. pay chains three steps: it asks /pay/ways for the allowed types,
 * lets the handler from setSelectPayWayHandler show the choice, then posts /order/create and calls
 * the matching processor.
 */
package com.lorrelix.pay.sdk.publish.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.InitListener;
import com.abc.def.ghi.PayResultListener;
import com.google.gson.Gson;
import com.lorrelix.pay.sdk.library.common.InnerConsts;
import com.lorrelix.pay.sdk.library.utils.Logger;
import com.lorrelix.pay.sdk.publish.api.model.AppConfigReqMsg;
import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateReqMsg;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;
import com.lorrelix.pay.sdk.publish.api.model.PayWayInfoReqMsg;
import com.lorrelix.pay.sdk.publish.inner.sdkprocessor.ISdkProcessor;
import com.lorrelix.pay.sdk.publish.inner.sdkprocessor.SdkProcessorManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

/**
 * Talks to the pay server off the main thread and runs the SDK processors on it. The server's
 * base address is the manifest meta-data BADAM_PAY_SERVER_URL.
 */
public class PayCore {
    /** errorCodeSdk of a server or network failure. */
    public static final int ERROR_SERVER = 1001;
    /** errorCodeSdk when no processor handles the order's SDK type. */
    public static final int ERROR_NO_SDK = 1002;

    /**
     * One Gson serves both request bodies and parsed answers.
     */
    private static final Gson GSON = new Gson();

    private static Application sApp;
    private static String sAppId, sAppKey, sBaseUrl;
    private static ISelectPayWay sSelectPayWay;
    private static ActivityResultCallback sResultCallback;

    /**
     * run may throw; background routes any exception to the failure callback.
     */
    private interface Call<T> {
        T run() throws Exception;
    }

    private interface Done<T> {
        void run(T t);
    }

    public static void initApplication(Application application, String appId, String appKey) {
        sApp = application;
        sAppId = appId;
        sAppKey = appKey;
        try {
            // If the meta-data cannot be read, the error is logged and sBaseUrl keeps its previous
            // value, which is null on the first call.
            sBaseUrl = application.getPackageManager().getApplicationInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("BADAM_PAY_SERVER_URL");
        } catch (Exception e) {
            Logger.error(e);
        }
        // The processor manager is initialized even when reading the URL failed.
        SdkProcessorManager.getInstance().init(application);
    }

    public static void initActivity(final Activity activity, final InitListener initListener) {
        final AppConfigReqMsg req = new AppConfigReqMsg();
        req.appid = sAppId;
        req.sdks = SdkProcessorManager.getInstance().getSupportSdk();
        // The answer is an array of AppSdkConfig; each SDK it lists is initialized in the server's
        // order on the main thread before success (code 0, empty text) is reported.
        background(activity, () -> GSON.fromJson(post("/app/config", req), AppSdkConfig[].class), configs -> {
            for (AppSdkConfig config : configs) {
                SdkProcessorManager.getInstance().initSdk(activity, config);
            }
            initListener.onInitResult(true, 0, "");
        }, e -> initListener.onInitResult(false, ERROR_SERVER, String.valueOf(e)));
    }

    public static void pay(final Activity activity, String subAppId, final String goodsName, final int amount,
            String appOrder, String userData, final PayResultListener listener, boolean forceCash,
            String sign, int goodsId, String uuid) {
        final PayWayInfoReqMsg ways = new PayWayInfoReqMsg(activity);
        ways.setAppid(sAppId);
        ways.setSubAppId(subAppId);
        ways.setAmount(amount);
        ways.setGoodsName(goodsName);
        ways.setAppOrder(appOrder);
        ways.setUserData(userData);
        ways.setSign(sign);
        ways.setUuid(uuid);
        ways.addSdks(SdkProcessorManager.getInstance().getBothSdks());
        // Seconds since the epoch, cast to int; the same value goes into order.ts, so both
        // requests carry one timestamp alongside the same sign.
        ways.timeStamp = (int) (System.currentTimeMillis() / 1000);

        final OrderCreateReqMsg order = new OrderCreateReqMsg();
        order.appid = sAppId;
        order.subAppId = subAppId;
        order.ts = ways.timeStamp;
        order.sign = sign;
        order.amount = amount;
        order.userData = userData;
        order.goodsName = goodsName;
        order.appOrder = appOrder;
        order.sdks = SdkProcessorManager.getInstance().getBothSdks();
        order.forceCash = forceCash;
        order.goodsId = goodsId;
        order.lang = InnerConsts.getLang();
        order.uuid = uuid;

        // Shared by the /pay/ways and /order/create steps; the order id is null because no created
        // order is known, and errorCode is -1.
        final Done<Exception> failed = e -> listener.onPayResult(null, -1, ERROR_SERVER, String.valueOf(e));
        background(activity, () -> GSON.fromJson(post("/pay/ways", ways), int[].class), types -> {
            List<ISelectPayWay.PayWay> payWays = new ArrayList<>();
            for (int type : types) {
                // Types that PayWay.get does not know are dropped: with an answer of [1, 99] where
                // 99 is unknown, only one way is offered.
                if (ISelectPayWay.PayWay.get(type) != null) {
                    payWays.add(ISelectPayWay.PayWay.get(type));
                }
            }
            // Uses the handler from setSelectPayWayHandler, so it must be set before pay; the
            // callback runs once the user has picked a way.
            sSelectPayWay.showSelectUi(activity, amount, goodsName, payWays, new HashMap<>(), payWay -> {
                // The order was built before the choice; only its pay type is filled here.
                order.payType = payWay.getType();
                background(activity, () -> GSON.fromJson(post("/order/create", order), OrderCreateRspMsg.class), rsp -> {
                    // The processor is chosen by the sdk type in the server's answer, not by the
                    // chosen pay way.
                    ISdkProcessor processor = SdkProcessorManager.getInstance().getProcessor(rsp.sdkType);
                    if (processor == null) {
                        // This failure carries the created order's id, unlike the server failures.
                        listener.onPayResult(rsp.orderId, -1, ERROR_NO_SDK, "No processor for sdk " + rsp.sdkType);
                        return;
                    }
                    processor.setPayWay(payWay);
                    // The processor's code becomes errorCode and its errorCode becomes
                    // errorCodeSdk; its sdkErrorCode is not passed on.
                    processor.pay(activity, rsp, (code, errorCode, sdkErrorCode, msg) ->
                            listener.onPayResult(rsp.orderId, code, errorCode, msg));
                }, failed);
            });
        }, failed);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while no callback is set are dropped.
        if (sResultCallback != null) {
            sResultCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void setActivityResultCallback(ActivityResultCallback callback) {
        sResultCallback = callback;
    }

    public static void setLanguage(int lang) {
        InnerConsts.setLang(lang);
    }

    public static void setSelectPayWayHandler(ISelectPayWay selectPayWay) {
        sSelectPayWay = selectPayWay;
    }

    public static void onPause(Activity activity, boolean sub) {
        SdkProcessorManager.getInstance().onPause(activity);
    }

    public static void onResume(Activity activity, boolean sub) {
        SdkProcessorManager.getInstance().onResume(activity);
    }

    public static void onDestroy(Activity activity, boolean sub) {
        SdkProcessorManager.getInstance().onDestroy(activity);
    }

    /**
     * Runs call on a new thread and hands its result, or its failure, to the main thread.
     */
    private static <T> void background(final Activity activity, final Call<T> call, final Done<T> done,
            final Done<Exception> failed) {
        new Thread(() -> {
            try {
                final T result = call.run();
                // post returns "" for an empty body, and Gson parses "" to null; this turns that
                // case into an "empty answer" failure, so done never receives null.
                if (result == null) {
                    throw new IOException("empty answer");
                }
                // Both outcomes are posted to the activity's main thread, so listeners may touch
                // the UI.
                activity.runOnUiThread(() -> done.run(result));
            } catch (Exception e) {
                Logger.error(e);
                activity.runOnUiThread(() -> failed.run(e));
            }
        }).start();
    }

    private static String post(String path, Object body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(sBaseUrl + path).openConnection();
        // Connect and read each time out after 10000 ms.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(GSON.toJson(body).getBytes("UTF-8"));
        }
        // Any code other than 200, including other 2xx codes, fails the call.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("pay server answered " + conn.getResponseCode());
        }
        // The \A delimiter makes the whole body a single token; an empty body has no token and
        // yields "".
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }
}
