/*
 * Reads the channel string from the app's manifest meta-data; a missing key gives null, and any
 * failure, such as a missing meta-data block, also gives null.
 */
package com.lorrelix.pay.sdk.library.channel;

import android.content.Context;
import android.content.pm.PackageManager;

public class ChannelProvider {

    public static String getChannel(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("BADAM_PAY_CHANNEL");
        } catch (Exception e) {
            return null;
        }
    }
}
