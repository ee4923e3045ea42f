// Stand-in for the Turing risk SDK: the device ids the app hands to the SDK (null when absent).
package com.obdarel.sdk.pri_mini;

public interface ITuringDeviceInfoProvider {
    String getImei();

    String getImsi();

    String getAndroidId();
}
