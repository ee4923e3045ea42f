/*
 * Wraps android.util.Log under one tag and prefixes each message with the caller's file name and
 * line number. Debug, info and the exception form of error print only after setEnable(true), while
 * the two string forms of error ignore that flag. showErrorToast is only stored and returned here.
 */
package com.lorrelix.pay.sdk.library.utils;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

    private static final String TAG = "PAY2SDK";

    /**
     * Starts false, so debug and info output stays off until setEnable(true).
     */
    private static boolean enable;

    private static boolean showErrorToast = true;

    public static void setEnable(boolean enable) {
        Logger.enable = enable;
    }

    public static void setShowErrorToast(boolean flag) {
        showErrorToast = flag;
    }

    public static boolean isShowErrorToast() {
        return showErrorToast;
    }

    public static void debug(String text) {
        if (!TextUtils.isEmpty(text) && enable) {
            Log.d(TAG, getInfo() + text);
        }
    }

    /**
     * The check is on args, not text, so an empty text still logs the location prefix when args is
     * non-null.
     */
    public static void debug(String text, Object... args) {
        if (args != null && enable) {
            Log.d(TAG, String.format(getInfo() + text, args));
        }
    }

    public static void error(String text) {
        if (!TextUtils.isEmpty(text)) {
            Log.e(TAG, getInfo() + text);
        }
    }

    /**
     * Logs only the exception's message; a null message is concatenated as "null".
     */
    public static void error(Exception e) {
        if (e != null && enable) {
            try {
                Log.e(TAG, getInfo() + e.getMessage());
            } catch (NullPointerException e1) {
                e1.printStackTrace();
            }
        }
    }

    public static void error(String text, Object... args) {
        if (args != null) {
            Log.e(TAG, String.format(getInfo() + text, args));
        }
    }

    public static void info(String text) {
        if (!TextUtils.isEmpty(text) && enable) {
            Log.i(TAG, getInfo() + text);
        }
    }

    private static String getInfo() {
        StackTraceElement[] sts = new Throwable().getStackTrace();
        if (sts.length > 2) {
            return sts[2].getFileName() + "-" + sts[2].getLineNumber() + " ";
        } else
            return "";
    }


}
