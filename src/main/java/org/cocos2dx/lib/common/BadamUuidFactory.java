/*
 * Reads the device and subscriber ids from TelephonyManager. A null id and any exception, such as
 * a SecurityException when the phone-state permission is not granted, both become the empty
 * string.
 */
package org.cocos2dx.lib.common;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Telephony ids, "" when unknown or not allowed.
 */
public class BadamUuidFactory {

    public static String getIMEI(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }
}
