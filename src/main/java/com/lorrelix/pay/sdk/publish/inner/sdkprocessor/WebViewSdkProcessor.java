/*
 * Pays by opening WebPayActivity with a payment URL and the name of the JavaScript bridge object.
 * It stays registered with PayCore as the activity-result callback until a result with its request
 * code arrives, and then reports to the stored listener. The sdk type comes from the constructor,
 * and SdkProcessorManager creates one instance for type 3 and one for type 19. Only one payment
 * per instance can be pending at a time, because each pay call overwrites the stored listener and
 * request code.
 */
package com.lorrelix.pay.sdk.publish.inner.sdkprocessor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorrelix.pay.sdk.library.WebPayActivity;
import com.lorrelix.pay.sdk.library.utils.Logger;
import com.lorrelix.pay.sdk.publish.api.model.AppSdkConfig;
import com.lorrelix.pay.sdk.publish.api.model.OrderCreateRspMsg;
import com.lorrelix.pay.sdk.publish.core.ActivityResultCallback;
import com.lorrelix.pay.sdk.publish.core.PayCore;

import java.util.Random;

/**
 * Description: 通过webview交互完成支付.
 */
public class WebViewSdkProcessor extends AbstractSdkProcessor implements ActivityResultCallback {
    private SdkPayListener mPayListener;
    private int mRequestCode;

    /**
     * The constructor is package-private, so only classes in this package, such as the manager,
     * can create one.
     */
    WebViewSdkProcessor(int sdkType){
        // The type is set before anything calls getSdkType, which would otherwise throw during
        // registration.
        setSdkType(sdkType);
        setInitialized(true);
    }

    @Override
    public void errorHandle(int errorCode, SdkPayListener payListener, String msg) {
        // Code -2 is turned into a cancel result. Any other code is reported as failure 1003.
        switch (errorCode) {
            case -2:
                payListener.onResult(-2, -1, -1, "用户取消");
                break;
            default:
                payListener.onResult(-1, 1003, -1, "支付失败");
                break;
        }
    }

    @Override
    public boolean init(Activity activity, AppSdkConfig appSdkConfig, boolean firstInit) {
        super.init(activity, appSdkConfig, firstInit);
        // On any init after the first, a callback left over from an unfinished payment is cleared.
        if (!firstInit) {
            PayCore.setActivityResultCallback(null);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with a different request code is ignored without logging, and this processor
        // stays registered as the callback.
        if (requestCode == mRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // 支付页返回结果
                String msg = data.getStringExtra("result_msg");
                // If the error_code extra is missing, it reads as 0 and the payment is reported as
                // a success.
                int errorCode = data.getIntExtra("error_code", 0);
                if (errorCode == 0) {
                    Logger.debug("dx success");
                    mPayListener.onResult(0, -1, -1, "success");
                } else {
                    Logger.error("dx fail. code %d msg %s", errorCode, msg);
                    errorHandle(errorCode, mPayListener, msg);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                errorHandle(-2, mPayListener, "activity cancel");
            }
            // Clearing happens after any OK or CANCELED result for this request, and also after
            // any other result code.
            PayCore.setActivityResultCallback(null);
        }
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        PayCore.setActivityResultCallback(null);
    }

    @Override
    public void pay(Activity activity, final OrderCreateRspMsg order, final SdkPayListener payListener) {
        // A null order or sdkInfo is reported as failure 1004 before any other work.
        if (order == null || order.sdkInfo == null) {
            payListener.onResult(-1, 1004, -1, "Response params is empty.");
            return;
        }
        Context appCtx = activity.getApplicationContext();
        String payUrl = order.sdkInfo.get("extra_pay_url");
        if (TextUtils.isEmpty(payUrl)) {
            payListener.onResult(-1, 1004, -1,
                    "Failed to find valid payment URL.");
        } else {
            mPayListener = payListener;
            // Each pay call draws a new request code between 1000 and 1099, replacing the one from
            // the previous call.
            mRequestCode = new Random().nextInt(100) + 1000;
            Intent intent = new Intent(appCtx, WebPayActivity.class);
            intent.putExtra("extra_pay_url", payUrl);
            // 绑定js-java的名字
            final String jsName = getSdkType() == 3
                    ? "js_bind_object_key" : "AndroidFunction";
            intent.putExtra("extra_js_bind", jsName);
            activity.startActivityForResult(intent, mRequestCode);
            // This is registered after the launch so that the result is sent back to this
            // instance.
            PayCore.setActivityResultCallback(this);
        }
    }

    @Override
    public boolean onlyLocal() {
        return true;
    }

}
