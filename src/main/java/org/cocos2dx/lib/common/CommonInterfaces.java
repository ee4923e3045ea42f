/*
 * Keeps older static entry points working by passing each call on unchanged to CommonUtils, or to
 * DeviceUuidFactory for the device id.
 */
package org.cocos2dx.lib.common;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.CommonUtils;

/**
 * The older bridge interface; it hands on to CommonUtils.
 */
public class CommonInterfaces {
    public static final int MESSAGE_SUCCESS = 1;
    public static final int MESSAGE_FAILURE = -1;

    public static Cocos2dxActivity getActivity() {
        // A null activity passes the cast as null; an activity of any other type throws
        // ClassCastException.
        return (Cocos2dxActivity) CommonUtils.activity();
    }

    /**
     * Calls the script's global function named by tag with (status, msg, data).
     */
    public static void sendMessageToLua(String tag, int status, String msg, String data) {
        CommonUtils.callScriptFunction(tag, status, msg, data);
    }

    public static void callLuaLocalFunction(int callback, String msg) {
        CommonUtils.callLocalScriptFunction(callback, msg);
    }

    public static String getMetaData(String key, String def) {
        return CommonUtils.getMetaData(key, def);
    }

    public static boolean getMetaDataB(String key, boolean def) {
        return CommonUtils.getMetaData(key, def);
    }

    public static String getDeviceUuid() {
        // Builds a new DeviceUuidFactory on every call, with the application and a null second
        // argument, and returns the UUID as text.
        return new DeviceUuidFactory(CommonUtils.getApp(), null).getDeviceUuid().toString();
    }
}
