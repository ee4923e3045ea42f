/*
 * Reads the device's ANDROID_ID setting through the content resolver of the application
 * CommonUtils holds.
 */
package org.cocos2dx.lib.classes;

import android.provider.Settings;

import org.cocos2dx.lib.CommonUtils;

public class SupportHelper {

    public static String getAndroidId() {
        return Settings.Secure.getString(CommonUtils.getApp().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
