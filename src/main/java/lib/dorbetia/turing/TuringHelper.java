/*
 * Bridges script calls to a device risk-detection SDK. init builds the SDK configuration from
 * manifest metadata and device and package providers, then records the outcome in the static
 * initStatus and initMessage. getDeviceToken must come after a successful init. It checks that
 * state and the current activity on the calling thread, then runs the blocking risk request on a
 * cached thread pool. It posts the outcome back to the UI thread through a weak activity
 * reference. Each path reports a JSON object whose status field holds one of the GET_TOKEN_RESULT
 * codes to the script callback id.
 */
package lib.dorbetia.turing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.obdarel.sdk.pri_mini.ITuringDeviceInfoProvider;
import com.obdarel.sdk.pri_mini.ITuringPkgProvider;
import com.obdarel.sdk.pri_mini.ITuringPrivacyPolicy;
import com.obdarel.sdk.pri_mini.RiskDetectReq;
import com.obdarel.sdk.pri_mini.RiskDetectResp;
import com.obdarel.sdk.pri_mini.TuringRiskService;
import com.obdarel.sdk.pri_mini.TuringSDK;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lib.classes.BadamBaseBridge;
import org.cocos2dx.lib.classes.SupportHelper;
import org.cocos2dx.lib.classes.TinyCommonTools;
import org.cocos2dx.lib.common.BadamUuidFactory;
import org.cocos2dx.lib.common.CommonInterfaces;
import org.json.JSONObject;

/**
 * 透传图灵SDK
 */
public class TuringHelper extends BadamBaseBridge {
    /**
     * Keys read from the optional JSON argument of getDeviceToken; the result keys below name the
     * fields of the JSON sent back to the script.
     */
    public static final String GET_TOKEN_ARGS_KEY_CACHE = "cache";
    public static final String GET_TOKEN_ARGS_KEY_REQ_TIMEOUT = "reqTimeout";
    public static final String GET_TOKEN_ARGS_KEY_PACK_TIMEOUT = "packTimeout";
    public static final String GET_TOKEN_RESULT_KEY_STATUS = "status";
    public static final String GET_TOKEN_RESULT_KEY_TOKEN = "token";
    public static final String GET_TOKEN_RESULT_KEY_ERROR_CODE = "errorCode";
    public static final String GET_TOKEN_RESULT_KEY_MESSAGE = "message";
    /**
     * Values of the status field in the callback JSON; errorCode and message are added only on
     * some of the failure paths.
     */
    public static final int GET_TOKEN_RESULT_SUCCESS = 0;
    public static final int GET_TOKEN_RESULT_FAIL_INIT = 1;
    public static final int GET_TOKEN_RESULT_FAIL_NO_ACTIVITY = 2;
    public static final int GET_TOKEN_RESULT_FAIL_REQ = 3;
    public static final int GET_TOKEN_RESULT_FAIL_EXCEPTION = 4;
    /**
     * Values held by initStatus; NOT_INIT is what a token request reports as errorCode when init
     * was never called.
     */
    public static final int INIT_STATUS_NOT_INIT = -1;
    public static final int INIT_STATUS_SUCCESS = 0;
    public static final int INIT_STATUS_FAIL = 1;
    public static final int INIT_STATUS_ERROR = 2;
    private static final String KEY_SERVER_URL = "TURING_SDK_SERVER_URL";
    private static final String KEY_MY_CHANNEL = "TURING_SDK_CHANNEL";
    /**
     * A cached pool creates threads on demand and reuses idle ones, so concurrent token requests
     * do not wait for each other.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static boolean isMethodStaticAndPublic(String method) {
        return isMethodStaticAndPublic(TuringHelper.class, method);
    }

    /**
     * 初始化
     * @param context ApplicationContext for getting MetaData
     */
    public static void init(final Context context) {
        try {
            // A zero return from init means success. The channel comes from manifest metadata with
            // default 0, and the host URL with default empty string. The privacy callback always
            // reports that the user agreed.
            int result = TuringSDK.createConf(context, new ITuringPrivacyPolicy() {
                    @Override
                    public boolean userAgreement() {
                        return true;
                    }
                })
                .channel(TinyCommonTools.getMetaData(context, KEY_MY_CHANNEL, 0).intValue())
                .hostUrl(TinyCommonTools.getMetaData(context, KEY_SERVER_URL, ""))
                .turingDeviceInfoProvider(new ITuringDeviceInfoProvider() {
                    @Override
                    public String getImei() {
                        String result = BadamUuidFactory.getIMEI(context);
                        // An empty identifier is turned into null so the SDK receives no value
                        // rather than an empty string.
                        if (result.isEmpty()) {
                            return null;
                        } else {
                            return result;
                        }
                    }

                    @Override
                    public String getImsi() {
                        String result = BadamUuidFactory.getIMSI(context);
                        if (result.isEmpty()) {
                            return null;
                        } else {
                            return result;
                        }
                    }

                    @Override
                    public String getAndroidId() {
                        return SupportHelper.getAndroidId();
                    }
                })
                .turingPkgProvider(new ITuringPkgProvider() {

                    @Override
                    public List<String> getPkgs() {
                        List<String> result = new ArrayList<>();
                        // The list stays empty unless readInstalledPackages is true; if reading
                        // throws midway, the names collected so far are still returned.
                        if (readInstalledPackages) {
                            try {
                                List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
                                for (PackageInfo packageInfo : packageInfos) {
                                    result.add(packageInfo.packageName);
                                }
                            } catch (Throwable e) {
                            }
                        }
                        return result;
                    }
                })
                .enableClickRisk()
                .enableDRM()
                .build()
                .init(); // 初始化
            // A non-zero code is kept as text, so a return of 5 gives initStatus FAIL and
            // initMessage "5".
            if (result == 0) {
                initStatus = INIT_STATUS_SUCCESS;
            } else {
                initStatus = INIT_STATUS_FAIL;
                initMessage = String.valueOf(result);
            }
        } catch (Exception e) {
            // Any exception during setup marks ERROR and keeps the full stack trace as the message
            // reported later by getDeviceToken.
            initStatus = INIT_STATUS_ERROR;
            TinyCommonTools.reportThrowable(e);
            initMessage = Log.getStackTraceString(e);
        }
    }

    private static int initStatus = INIT_STATUS_NOT_INIT;
    private static String initMessage = "";
    private static boolean readInstalledPackages = false;

    /**
     * 获取手机指纹
     * @param args json object {cache?:boolean, reqTimeout?:int, packTimeout?:int}
     */
    public static void getDeviceToken(final String args, final int callbackId) {
        // Shared by the early-return paths and the later UI-thread lambdas; each call ends up
        // writing and sending it from exactly one of those paths.
        final JSONObject result = new JSONObject();

        final WeakReference<Cocos2dxActivity> weakActivity;
        try {
            // These checks answer synchronously on the calling thread. For example, calling before
            // init sends status 1, errorCode -1 and an empty message.
            if (initStatus != INIT_STATUS_SUCCESS) {
                result.put(GET_TOKEN_RESULT_KEY_STATUS, GET_TOKEN_RESULT_FAIL_INIT);
                result.put(GET_TOKEN_RESULT_KEY_ERROR_CODE, initStatus);
                result.put(GET_TOKEN_RESULT_KEY_MESSAGE, initMessage);
                CommonUtils.callLocalScriptFunction(callbackId, result.toString());
                return;
            }
            Cocos2dxActivity activity = CommonInterfaces.getActivity();
            if (activity == null) {
                result.put(GET_TOKEN_RESULT_KEY_STATUS, GET_TOKEN_RESULT_FAIL_NO_ACTIVITY);
                CommonUtils.callLocalScriptFunction(callbackId, result.toString());
                return;
            }
            // Held weakly so a slow risk request does not keep a destroyed activity in memory.
            weakActivity = new WeakReference<>(activity);
        } catch (Exception e) {
            // If building or sending the result fails, an exception status is attempted; if that
            // also fails, the error is only logged.
            try {
                result.put(GET_TOKEN_RESULT_KEY_STATUS, GET_TOKEN_RESULT_FAIL_EXCEPTION);
                result.put(GET_TOKEN_RESULT_KEY_MESSAGE, Log.getStackTraceString(e));
                CommonUtils.callLocalScriptFunction(callbackId, result.toString());
            } catch (Exception e1) {
                Log.e("TxTuring", Log.getStackTraceString(e1));
            }
            return;

        }

        threadPool.submit(() -> {
            try {
                // Defaults are 60000 ms for the request and 10000 ms for packing. An argument of
                // {"reqTimeout":5000} overrides only the request timeout.
                boolean cache = false;
                int reqTimeout = 60000;
                int packTimeout = 10000;
                if (!TextUtils.isEmpty(args)) {
                    // Malformed JSON or a wrongly typed value throws here, which ends in the outer
                    // catch and reports status 4 with the stack trace.
                    JSONObject jsonObject = new JSONObject(args);
                    if (jsonObject.has(GET_TOKEN_ARGS_KEY_CACHE)) {
                        //是否缓存
                        cache = jsonObject.getBoolean(GET_TOKEN_ARGS_KEY_CACHE);
                    }
                    if (jsonObject.has(GET_TOKEN_ARGS_KEY_REQ_TIMEOUT)) {
                        //请求超时
                        reqTimeout = jsonObject.getInt(GET_TOKEN_ARGS_KEY_REQ_TIMEOUT);
                    }
                    if (jsonObject.has(GET_TOKEN_ARGS_KEY_PACK_TIMEOUT)) {
                        //打包超时
                        packTimeout = jsonObject.getInt(GET_TOKEN_ARGS_KEY_PACK_TIMEOUT);
                    }
                }

                RiskDetectReq riskDetectReq = new RiskDetectReq.Builder()
                    .cache(cache)
                    .reqTimeoutMillis(reqTimeout)
                    .packTimeoutMillis(packTimeout)
                    .build();

                // Blocking network call made on the pool thread, never on the UI thread.
                final RiskDetectResp response = TuringRiskService.reqRiskDetectV3(riskDetectReq);
                // Delivery needs a live, non-finishing activity; otherwise runOnMainThread only
                // logs and the script receives no callback for this request.
                runOnMainThread(weakActivity, () -> {
                    synchronized (result) {
                        try {
                            // The SDK error code is compared as a long. A non-zero code is
                            // reported under the message key with status 3, and no token is
                            // included.
                            if (response.getErrorCode() == 0L) {
                                result.put(GET_TOKEN_RESULT_KEY_STATUS, GET_TOKEN_RESULT_SUCCESS);
                                result.put(GET_TOKEN_RESULT_KEY_TOKEN, response.getDeviceToken());
                            } else {
                                result.put(GET_TOKEN_RESULT_KEY_STATUS, GET_TOKEN_RESULT_FAIL_REQ);
                                result.put(GET_TOKEN_RESULT_KEY_MESSAGE, response.getErrorCode());
                            }
                            CommonUtils.callLocalScriptFunction(callbackId, result.toString());
                        } catch (Exception e) {
                            try {
                                result.put(GET_TOKEN_RESULT_KEY_STATUS, GET_TOKEN_RESULT_FAIL_EXCEPTION);
                                result.put(GET_TOKEN_RESULT_KEY_MESSAGE, Log.getStackTraceString(e));
                                CommonUtils.callLocalScriptFunction(callbackId, result.toString());
                            } catch (Exception ex) {
                                Log.d("TxTuring", Log.getStackTraceString(ex));
                            }
                        }
                    }
                });
            } catch (Exception e) {
                runOnMainThread(weakActivity, () -> {
                    synchronized (result) {
                        try {
                            result.put(GET_TOKEN_RESULT_KEY_STATUS, GET_TOKEN_RESULT_FAIL_EXCEPTION);
                            result.put(GET_TOKEN_RESULT_KEY_MESSAGE, Log.getStackTraceString(e));
                            CommonUtils.callLocalScriptFunction(callbackId, result.toString());
                        } catch (Exception ex) {
                            Log.d("TxTuring", Log.getStackTraceString(ex));
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns whether the runnable was posted; the callers ignore this value.
     */
    private static boolean runOnMainThread(WeakReference<Cocos2dxActivity> activityRef, Runnable runnable) {
        Cocos2dxActivity activity = activityRef.get();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
            return true;
        } else {
            Log.e("TxTuring", "cocos activity is null or finish");
            return false;
        }
    }
}
