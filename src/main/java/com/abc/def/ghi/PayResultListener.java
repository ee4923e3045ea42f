/*
 * Receives one payment's outcome together with the order id it belongs to.
 */
package com.abc.def.ghi;

public interface PayResultListener {
    void onPayResult(String thirdPartyOrder, int errorCode, int errorCodeSdk, String desc);
}
