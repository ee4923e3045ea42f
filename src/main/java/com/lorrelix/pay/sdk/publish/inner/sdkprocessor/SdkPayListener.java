/*
 * Result of one processor's payment, before PayCore forwards it to the app.
 */
package com.lorrelix.pay.sdk.publish.inner.sdkprocessor;

public interface SdkPayListener {
    void onResult(int code, int errorCode, int sdkErrorCode, String msg);
}
