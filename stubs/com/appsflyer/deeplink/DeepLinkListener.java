// Stand-in for the AppsFlyer SDK deep link callback interface.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
