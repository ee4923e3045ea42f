// Stand-in for the AppsFlyer SDK invite helper: invites are only logged, links are built locally.
package com.appsflyer.share;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class ShareInviteHelper {
    private static final String TAG = "ShareInviteHelper";

    public static LinkGenerator generateInviteUrl(Context context) {
        return new LinkGenerator(AppsFlyerLib.getInstance().getAppInviteOneLink());
    }

    public static void logInvite(Context context, String channel, Map<String, String> params) {
        Log.i(TAG, "logInvite channel=" + channel + " " + params);
    }
}
