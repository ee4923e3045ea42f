/*
 * Reports display cutout (notch) data and screen metrics for an Activity as JSON strings, and can
 * opt the window into drawing over the cutout. getNotchInfo records the two support flags. On
 * Android P and later it reads the platform DisplayCutout; on O up to P it runs four vendor
 * probes, each filling its own defaults object from getJSONObject under a separate key. Each probe
 * catches its own exceptions and reports HAS_NOTCH false with the message, so one failing probe
 * does not stop the others. Below O only the two flags are reported.
 */
package org.cocos2dx.lib.classes;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotchHelper {
    /**
     * The constant VIVO_NOTCH.
     */
    private static final int VIVO_NOTCH = 0x00000020;
    /**
     * The constant VIVO_FILLET.
     */
    private static final int VIVO_FILLET = 0x00000008;

    /**
     * Top-level keys under which getNotchInfo stores each probe's result object.
     */
    private static String DEVICE_TYPE_VIVO = "VIVO";
    private static String DEVICE_TYPE_OPPO = "OPPO";
    private static String DEVICE_TYPE_HUAWEI = "HUAWEI";
    private static String DEVICE_TYPE_XIAOMI = "XIAOMI";
    private static String DEVICE_TYPE_ANDROIDP = "ANDROIDP";
    /**
     * Keys used inside each probe's result object; getJSONObject seeds their defaults.
     */
    private static String EXCEPTION_MESSAGE_KEY = "EXCEPTION_MESSAGE";
    private static String HAS_NOTCH_KEY = "HAS_NOTCH";
    private static String NOTCH_HEIGHT_KEY = "NOTCH_HEIGHT";
    private static String NOTCH_WIDTH_KEY = "NOTCH_WIDTH";
    private static String SUPPORT_ANDROID_O_KEY = "SUPPORT_ANDROID_O";
    private static String SUPPORT_ANDROID_P_KEY = "SUPPORT_ANDROID_P";

    /**
     * 在支持接口设置齐刘海
     */
    private static Boolean supprtAndroidO = true;
    /**
     * Copied from supprtAndroidO when the class initializes, so both flags start true;
     * getNotchInfo reports both flags in its output.
     */
    private static Boolean supprtAndroidP = supprtAndroidO;

    /**
     * Sets short-edge cutout layout only on P and later while supprtAndroidP is true, because
     * layoutInDisplayCutoutMode exists only from P; below P the window is left unchanged.
     */
    public static void setNotchSupport(Activity activity) {
        if (supprtAndroidP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        } else if (supprtAndroidO) {
            // Nothing is set for devices below Android P
        }
    }

    /**
     * Every probe starts from this object: no notch and zero sizes. In org.json, putting null
     * removes the key, so EXCEPTION_MESSAGE appears only when a probe records a message.
     */
    private static JSONObject getJSONObject() throws JSONException {
        JSONObject object = new JSONObject();
        object.put(EXCEPTION_MESSAGE_KEY, null);
        object.put(HAS_NOTCH_KEY, false);
        object.put(NOTCH_HEIGHT_KEY, 0);
        object.put(NOTCH_WIDTH_KEY, 0);
        return object;
    }

    /**
     * The P branch takes precedence over the vendor branch. For example, on API 28 the output
     * holds SUPPORT_ANDROID_P, SUPPORT_ANDROID_O and ANDROIDP only. A JSONException from the
     * top-level puts is rethrown as an unchecked exception.
     */
    public static String getNotchInfo(Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(SUPPORT_ANDROID_P_KEY, supprtAndroidP);
            jsonObject.put(SUPPORT_ANDROID_O_KEY, supprtAndroidO);
            // 安卓原生
            if (supprtAndroidP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                jsonObject.put(DEVICE_TYPE_ANDROIDP, getNotchParamsAndroidP(activity, getJSONObject()));
            } else if (supprtAndroidO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // All four probes run whatever the manufacturer, each with a fresh defaults
                // object, so a reader must check which entry reports HAS_NOTCH true.
                jsonObject.put(DEVICE_TYPE_HUAWEI, getNotchParamsHuawei(activity, getJSONObject()));
                jsonObject.put(DEVICE_TYPE_VIVO, getNotchParamsVivo(activity, getJSONObject()));
                jsonObject.put(DEVICE_TYPE_OPPO, getNotchParamsOppo(activity, getJSONObject()));
                jsonObject.put(DEVICE_TYPE_XIAOMI, getNotchParamsXiaoMi(activity, getJSONObject()));
            }
            return jsonObject.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Dumps the cutout's safe insets, the stable and system-window insets, and the bounding rects,
     * then derives one notch size from the safe inset picked by the current rotation.
     */
    private static JSONObject getNotchParamsAndroidP(Activity activity, JSONObject object) throws JSONException {
        try {
            // getRootWindowInsets returns null while the decor view is not attached; the
            // NullPointerException that follows is caught below, just like the null-cutout case.
            final WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = windowInsets.getDisplayCutout();
            if (displayCutout == null) {
                throw new IllegalStateException("displayCutout is null, maybe user closed the cutout mode");
            }
            object.put("getSafeInsetLeft", displayCutout.getSafeInsetLeft());
            object.put("getSafeInsetRight", displayCutout.getSafeInsetRight());
            object.put("getSafeInsetTop", displayCutout.getSafeInsetTop());
            object.put("getSafeInsetBottom", displayCutout.getSafeInsetBottom());

            object.put("getStableInsetLeft", windowInsets.getStableInsetLeft());
            object.put("getStableInsetRight", windowInsets.getStableInsetRight());
            object.put("getStableInsetTop", windowInsets.getStableInsetTop());
            object.put("getStableInsetBottom", windowInsets.getStableInsetBottom());

            object.put("getSystemWindowInsetLeft", windowInsets.getSystemWindowInsetLeft());
            object.put("getSystemWindowInsetRight", windowInsets.getSystemWindowInsetRight());
            object.put("getSystemWindowInsetTop", windowInsets.getSystemWindowInsetTop());
            object.put("getSystemWindowInsetBottom", windowInsets.getSystemWindowInsetBottom());

            // Each rect is stored as its toShortString text; an empty list means no notch even
            // when a cutout object exists.
            List<Rect> list = displayCutout.getBoundingRects();
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                jsonArray.put(list.get(i).toShortString());
            }
            object.put("getBoundingRects", jsonArray);
            boolean hasNotch = list.size() != 0;
            object.put(HAS_NOTCH_KEY, hasNotch);
            if (hasNotch) {
                // The rotation selects the inset: top for 0, left for 90, bottom for 180, right
                // for 270. For example, ROTATION_90 with a left safe inset of 80 stores 80 as both
                // NOTCH_HEIGHT and NOTCH_WIDTH.
                int rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
                int safeInset = 0;
                if (rotation == Surface.ROTATION_0) {
                    safeInset = displayCutout.getSafeInsetTop();
                } else if (rotation == Surface.ROTATION_90) {
                    safeInset = displayCutout.getSafeInsetLeft();
                } else if (rotation == Surface.ROTATION_180) {
                    safeInset = displayCutout.getSafeInsetBottom();
                } else if (rotation == Surface.ROTATION_270) {
                    safeInset = displayCutout.getSafeInsetRight();
                }
                object.put(NOTCH_HEIGHT_KEY, safeInset);
                object.put(NOTCH_WIDTH_KEY, safeInset);
            }
        } catch (Exception e) {
            // Any failure, including the explicit null-cutout throw, sets HAS_NOTCH to false and
            // records the message; values put before the failure stay in the object.
            e.printStackTrace();
            object.put(HAS_NOTCH_KEY, false);
            object.put(EXCEPTION_MESSAGE_KEY, e.getMessage());
        }
        return object;
    }

    /**
     * A notch counts only when the reflected hasNotchInScreen returns true and
     * CommonInterfaces.getMetaDataB gives true for android.notch_support, whose default is false.
     */
    private static JSONObject getNotchParamsHuawei(Activity activity, JSONObject object) throws JSONException {
        try {
            ClassLoader cl = activity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The method is static, so invoke ignores the Class object passed as the receiver.
            boolean hasNotch = (boolean) get.invoke(HwNotchSizeUtil);
            boolean available = CommonInterfaces.getMetaDataB("android.notch_support", false);
            hasNotch = hasNotch && available;
            object.put(HAS_NOTCH_KEY, hasNotch);
            if (hasNotch) {
                Method get_notch_size = HwNotchSizeUtil.getMethod("getNotchSize");
                int[] ret = (int[]) get_notch_size.invoke(HwNotchSizeUtil);
                // Sizes are taken only from a two-element array, width at index 0 and height at
                // index 1; any other length keeps the zero defaults.
                if (ret.length == 2) {
                    object.put(NOTCH_HEIGHT_KEY, ret[1]);
                    object.put(NOTCH_WIDTH_KEY, ret[0]);
                }
            }
        } catch (Exception e) {
            // Covers a class or method missing from the device: HAS_NOTCH becomes false and the
            // message is recorded, without printing a stack trace as the P path does.
            object.put(HAS_NOTCH_KEY, false);
            object.put(EXCEPTION_MESSAGE_KEY, e.getMessage());
        }
        return object;
    }

    /**
     * Asks the reflected isFeatureSupport with VIVO_NOTCH; on true, the sizes are fixed dp values
     * passed through TinyCommonTools.dip2px, not values read from the device.
     */
    private static JSONObject getNotchParamsVivo(Activity activity, JSONObject object) throws JSONException {
        try {
            ClassLoader cl = activity.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            boolean hasNotch = (boolean) method.invoke(FtFeature, VIVO_NOTCH);
            object.put(HAS_NOTCH_KEY, hasNotch);
            if (hasNotch) {
                object.put(NOTCH_HEIGHT_KEY, TinyCommonTools.dip2px(activity, 27));
                object.put(NOTCH_WIDTH_KEY, TinyCommonTools.dip2px(activity, 100));
            }
        } catch (Exception e) {
            object.put(HAS_NOTCH_KEY, false);
            object.put(EXCEPTION_MESSAGE_KEY, e.getMessage());
        }
        return object;
    }

    private static JSONObject getNotchParamsOppo(Activity activity, JSONObject object) throws JSONException {
        try {
            // Uses a package-manager system feature check, so no reflection is involved; on true
            // the stored sizes are fixed numbers with no density conversion.
            boolean hasNotch = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
            object.put(HAS_NOTCH_KEY, hasNotch);
            if (hasNotch) {
                object.put(NOTCH_HEIGHT_KEY, 80);
                object.put(NOTCH_WIDTH_KEY, 324);
            }
        } catch (Exception e) {
            object.put(HAS_NOTCH_KEY, false);
            object.put(EXCEPTION_MESSAGE_KEY, e.getMessage());
        }
        return object;
    }

    private static JSONObject getNotchParamsXiaoMi(Activity activity, JSONObject object) throws JSONException {
        try {
            String meta_data = CommonInterfaces.getMetaData("notch.config", "");
            // Both conditions must hold: the notch.config value must equal portrait|landscape
            // ignoring case, and SystemPropertiesUtil.getIntMethod must return 1, with 0 as its
            // default.
            boolean hasNotch = "portrait|landscape".equalsIgnoreCase(meta_data) && SystemPropertiesUtil.getIntMethod("ro.miui.notch", 0) == 1;
            object.put(HAS_NOTCH_KEY, hasNotch);
            if (hasNotch) {
                // getIdentifier returns 0 when the framework dimension is absent, so each size is
                // set only if found and otherwise stays 0.
                int resourceId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
                if (resourceId > 0) {
                    object.put(NOTCH_HEIGHT_KEY, activity.getResources().getDimensionPixelSize(resourceId));
                }
                resourceId = activity.getResources().getIdentifier("notch_width", "dimen", "android");
                if (resourceId > 0) {
                    object.put(NOTCH_WIDTH_KEY, activity.getResources().getDimensionPixelSize(resourceId));
                }
            }
        } catch (Exception e) {
            object.put(HAS_NOTCH_KEY, false);
            object.put(EXCEPTION_MESSAGE_KEY, e.getMessage());
        }
        return object;
    }

    /**
     * Dumps DisplayMetrics, the framework status bar height (0 if the resource is absent), and the
     * default Display's size, pixel format, orientation and rect as JSON text.
     */
    public static String getScreenInfo(Activity activity) {
        JSONObject jsonObject = new JSONObject();
        try {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            jsonObject.put("density", metrics.density);
            jsonObject.put("densityDpi", metrics.densityDpi);
            jsonObject.put("scaledDensity", metrics.scaledDensity);
            jsonObject.put("heightPixels", metrics.heightPixels);
            jsonObject.put("widthPixels", metrics.widthPixels);
            jsonObject.put("xdpi", metrics.xdpi);
            jsonObject.put("ydpi", metrics.ydpi);
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
            jsonObject.put("status_bar_height", statusBarHeight);
            Display display = activity.getWindowManager().getDefaultDisplay();
            jsonObject.put("width", display.getWidth());
            jsonObject.put("height", display.getHeight());
            jsonObject.put("pixelFormat", display.getPixelFormat());
            jsonObject.put("orientation", display.getOrientation());
            Rect rect = new Rect();
            display.getRectSize(rect);
            jsonObject.put("rect", rect.toString());
        } catch (Exception e) {
            // Errors are printed and swallowed, so the caller gets whatever keys were filled
            // before the failure, possibly an empty object.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
