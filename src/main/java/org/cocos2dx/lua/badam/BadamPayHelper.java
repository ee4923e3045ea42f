/*
 * Process-wide singleton that connects a Cocos2d-x Lua game to BadamSdk payments.
 * initializeApplication must run first: it initializes the SDK with channel and secret and
 * installs the pay-way selector. initializeActivity then binds the activity and registers this
 * object as the SDK's init listener; getInstance throws until both have run. startPay and
 * startPayCash post the SDK call to the UI thread and return at once. The SDK callback stores each
 * error code under its order string in resultMap, and the game polls checkResult to collect it.
 */
package org.cocos2dx.lua.badam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.abc.def.ghi.ISelectPayWay;
import com.abc.def.ghi.InitListener;
import com.abc.def.ghi.PayResultListener;
import com.lorrelix.pay.sdk.library.BadamSdk;
import com.lorrelix.pay.sdk.library.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.common.CommonInterfaces;

public class BadamPayHelper implements InitListener {

    private static String TAG = "BADAM_PAY_TAG";

    /**
     * Created once by initializeApplication and shared by every static accessor.
     */
    private static BadamPayHelper badamPayHelper;

    private Activity activity;

    /**
     * Maps lowercase language codes to the numeric ids passed to the SDK: "cn" to 1, "ar" to 6.
     */
    private final Map<String, Integer> languageMap = new HashMap<>();
    /**
     * Pending results, keyed by the caller's order string. It is written from SDK callbacks and
     * read by checkResult, both under this map's own monitor.
     */
    private final Map<String, Integer> resultMap = new HashMap<>();

    /**
     * -1 means the version has not been fetched; getVersion caches the first non-negative value.
     */
    private int pay2sdkVersionCode = -1;

    public int getVersion()
    {
        if(pay2sdkVersionCode < 0)
        {
            pay2sdkVersionCode = BadamSdk.getInstance().getMainVersionCode();
        }

        return pay2sdkVersionCode;
    }

    private BadamPayHelper(Application application, String channel, String secret) {
        languageMap.put("cn", 1);
        languageMap.put("ar", 6);
        Logger.setEnable(true);
        // The SDK is initialized before the custom selector is installed on it.
        BadamSdk.getInstance().initApplication(application, channel, secret);
        userCustomUi();
    }

    private void userCustomUi() {
        // No selection UI is shown. Each offered pay way is printed, and payment starts only for
        // TAP_PAY; if TAP_PAY is not offered, startPay is never called on the result.
        BadamSdk.getInstance().setSelectPayWayHandler(new ISelectPayWay() {
            @Override
            public void showSelectUi(Activity parent, int count, String body, List<PayWay> payWays, Map<PayWay, String> names, OnSelectResult result) {
                for (int i = 0; i < payWays.size(); i++) {
                    System.out.println(payWays.get(i));
                    if (payWays.get(i) == PayWay.TAP_PAY) {
                        result.startPay(payWays.get(i));
                    }
                }
            }
        });
    }

    static public BadamPayHelper initializeApplication(Application application, String channel, String secret)
    {
        // Later calls ignore their arguments and return the existing instance.
        if (badamPayHelper == null)
        {
            badamPayHelper = new BadamPayHelper(application,channel,secret);
        }
        return badamPayHelper;
    }


    static public BadamPayHelper initializeActivity(Activity activity)
    {
        if (badamPayHelper != null)
        {
            // Each call rebinds to the given activity, so payments and lifecycle forwarding use
            // the most recent one.
            badamPayHelper.activity = activity;
            BadamSdk.getInstance().initActivity(activity, badamPayHelper);
        }
        else
        {
            throw new RuntimeException("BadamPayHelper is not initialized !");
        }
        
        return badamPayHelper;
    }

    static public BadamPayHelper getInstance()
    {
        // Both initialization steps are required, since the pay methods use the bound activity.
        if(badamPayHelper == null || badamPayHelper.activity == null)
        {
            throw new RuntimeException("BadamPayHelper is not initialized !");
        }

        return badamPayHelper;
    }

    public void onPause(){
        BadamSdk.getInstance().onPause(activity);
    }
    public void onResume(){BadamSdk.getInstance().onResume(activity);}
    public void onDestroy(){ BadamSdk.getInstance().onDestroy(activity);}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {BadamSdk.getInstance().onActivityResult(requestCode, resultCode, data);}

    public void startPay(final String order, final int price, final String title, final String desc) {
        Log.i(TAG, String.format("startPay : %s", order));
        // Returns before payment begins; the outcome is only available later through checkResult.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String deviceUuid = CommonInterfaces.getDeviceUuid();

                BadamSdk.getInstance().pay(activity, order, price, title, desc, deviceUuid,new PayResultListener() {
                    @Override
                    public void onPayResult(String thirdPartyOrder, int errorCode, int errorCodeSdk, String desc) {
                        // This logs the caller's captured order, not the SDK's thirdPartyOrder.
                        Log.i(TAG, String.format("onPayResult : %s, %d , %s", order, errorCode, desc));
                        synchronized (resultMap)
                        {
                            // Only errorCode is kept; errorCodeSdk is dropped. A second result for
                            // the same order overwrites one that has not yet been read.
                            resultMap.put(order, errorCode);
                        }
                    }
                });
            }
        });
    }

    public void startPayCash(final String order, final int price,final String title) {
        Log.i(TAG, String.format("startPayCash : %s", order));
        badamPayHelper.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String deviceUuid = CommonInterfaces.getDeviceUuid();

                // Unlike startPay, no description is passed; an empty string is sent instead.
                BadamSdk.getInstance().payCash(activity, order, price, title, "",deviceUuid,new PayResultListener() {
                    @Override
                    public void onPayResult(String thirdPartyOrder, int errorCode, int errorCodeSdk, String desc) {
                        Log.i(TAG, String.format("onPayResult : %s, %d , %s", order, errorCode, desc));
                        synchronized (resultMap)
                        {
                            resultMap.put(order, errorCode);
                        }
                    }
                });
            }
        });
    }

    public synchronized int checkResult(String order) {
        // same lock as the pay callbacks that write the results
        synchronized (resultMap) {
            if (resultMap.containsKey(order)) {
                Integer result = resultMap.get(order);
                // Removing the entry means each result is returned once. For example, after
                // startPay("A1") completes with errorCode 0, checkResult("A1") returns 0 and the
                // next call returns -1000.
                resultMap.remove(order);
                Log.d(TAG, String.format("checkResult : %s , %s", order, result.toString()));
                return result.intValue();
            }
        }
        Log.d(TAG, String.format("checkResult : %s , no result", order));
        // -1000 means no result yet, whether because payment is still pending, the result was
        // already collected, or the order is unknown.
        return -1000;
    }

    public void setLanguage(final String languageString) {
        // Lowercasing lets "AR" select 6. Unknown codes are ignored and leave the SDK language
        // unchanged, while a null argument throws.
        final String lc = languageString.toLowerCase();
        if (languageMap.containsKey(lc)) {
            BadamSdk.getInstance().setLanguage(languageMap.get(lc));
        }
    }

    @Override
    public void onInitResult(boolean success, int errorCode, String desc) {
        // The version is fetched and cached only when initialization succeeds.
        Log.d(TAG, success ? ("init success:" + getVersion()) : ("init failed:" + desc));
    }
}
