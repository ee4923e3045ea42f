/*
 * Exposes the analytics SDK to the script layer as static calls around one shared TDConfig, which
 * every wrapper passes to ThinkingAnalyticsSDK.sharedInstance to reach the SDK instance. init
 * reads app id, server URL, time zone and debug flag through TinyCommonTools.getMetaData, and
 * config reads the same keys from a JSON string. One of them should run before the other calls,
 * since those pass tdConfig as it stands. Most wrappers turn JSON strings from the script side
 * into JSONObject and report exceptions through TinyCommonTools.reportThrowable instead of
 * throwing. Wrappers that return a value fall back to "{}" on failure.
 */
package lib.dorbetia.thinking;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.classes.BadamBaseBridge;
import org.cocos2dx.lib.classes.TinyCommonTools;
import org.json.JSONObject;

public class ThinkingHelper extends BadamBaseBridge {

    /**
     * Answers the bridge's check on a method name by delegating to the inherited overload with
     * this class.
     */
    public static boolean isMethodStaticAndPublic(String method) {
        return isMethodStaticAndPublic(ThinkingHelper.class, method);
    }

    /**
     * The same four names serve as meta-data keys in init and as JSON keys in config.
     */
    private static String KEY_APP_ID = "THINKING_SDK_APP_ID";
    private static String KEY_DEBUG_MODE = "THINKING_SDK_DEBUG_MODE";
    private static String KEY_SERVER_URL = "THINKING_SDK_SERVER_URL";
    private static String KEY_TIME_ZONE = "THINKING_SDK_TIME_ZONE";


    /**
     * Set by init and replaced by each config call; the other SDK calls look up the SDK instance
     * through it.
     */
    private static TDConfig tdConfig;

    public static void init(Context appContext) {
        try {
            final String app_id = TinyCommonTools.getMetaData(appContext, KEY_APP_ID, "");
            final String server_url = TinyCommonTools.getMetaData(appContext, KEY_SERVER_URL, "");
            String timeZone = TinyCommonTools.getMetaData(appContext, KEY_TIME_ZONE, "");
            boolean debugMode = TinyCommonTools.getMetaData(appContext, KEY_DEBUG_MODE, false);
            // Empty strings are the defaults for app id and server URL when a value is absent, and
            // they are passed on unchanged.
            tdConfig = TDConfig.getInstance(appContext, app_id, server_url);

            // An empty time zone keeps the SDK's default. An unknown id makes TimeZone.getTimeZone
            // return GMT.
            if (!TextUtils.isEmpty(timeZone)) {
                tdConfig.setDefaultTimeZone(TimeZone.getTimeZone(timeZone));
            }

            // Debug mode can only be switched on here, never off.
            if (debugMode) {
                tdConfig.setMode(TDConfig.ModeEnum.DEBUG);
            }
            // Auto-tracking of these six event types is enabled only in init; config does not
            // enable it again.
            List<ThinkingAnalyticsSDK.AutoTrackEventType> eventList = new ArrayList<>();
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_VIEW_SCREEN);
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CLICK);
            eventList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).enableAutoTrack(eventList);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    /**
     * 外部动态配置参数
     */
    public static void config(String params) {
        try {
            Context context = Cocos2dxActivity.getContext();
            if (context == null) {
                throw new RuntimeException("invalid context");
            }
            JSONObject object = new JSONObject(params);
            final String app_id = object.optString(KEY_APP_ID, "");
            final String server_url = object.optString(KEY_SERVER_URL, "");
            String timeZone = object.optString(KEY_TIME_ZONE, "");
            boolean debugMode = object.optBoolean(KEY_DEBUG_MODE, false);
            tdConfig = TDConfig.getInstance(context, app_id, server_url);
            // Unlike init, config tells an absent key from an empty one. An absent key leaves the
            // time zone untouched, while an empty value resets it to the system default.
            if (object.has(KEY_TIME_ZONE)) {
                if (!TextUtils.isEmpty(timeZone)) {
                    tdConfig.setDefaultTimeZone(TimeZone.getTimeZone(timeZone));
                } else {
                    tdConfig.setDefaultTimeZone(TimeZone.getDefault()); // 采用系统时区
                }
            }

            // The mode changes only when the key is present, and false sets NORMAL explicitly.
            if (object.has(KEY_DEBUG_MODE)) {
                if (debugMode) {
                    tdConfig.setMode(TDConfig.ModeEnum.DEBUG);
                } else {
                    tdConfig.setMode(TDConfig.ModeEnum.NORMAL);
                }
            }
            // Obtains the SDK instance for the new config without enabling auto-tracking.
            ThinkingAnalyticsSDK.sharedInstance(tdConfig);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static String getInfo() {
        try {
            // Builds a JSON snapshot of the SDK's state. Any failure, including from one getter,
            // yields the string "{}".
            ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(tdConfig);
            JSONObject object = new JSONObject();
            object.put("isEnabled", instance.isEnabled());
            object.put("getDeviceId", instance.getDeviceId());
            object.put("getDistinctId", instance.getDistinctId());
            object.put("getToken", instance.getToken());
            object.put("hasOptOut", instance.hasOptOut());
            return object.toString();
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
        return "{}";
    }

    public static String getId() {
        // This call has no try block, so an exception from the SDK reaches the caller. A null
        // distinct id becomes an empty string.
        String distinctId = ThinkingAnalyticsSDK.sharedInstance(tdConfig).getDistinctId();
        return distinctId == null ? "" : distinctId;
    }

    public static void login(String id) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).login(id);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void logout() {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).logout();
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void enableTrack(boolean enable) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).enableTracking(enable);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void flush() {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).flush();
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void track(String name, String param) {
        try {
            // An empty argument or an empty JSON array is replaced with an empty object, so the
            // event is sent with no properties. Any other invalid JSON throws in the constructor,
            // and the event is not tracked.
            if (TextUtils.isEmpty(param) || "[]".equals(param)) {
                param = "{}";
            }
            JSONObject object = new JSONObject(param);
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).track(name, object);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void setSuper(String param) {
        try {
            // Same normalisation as track: an empty string or "[]" sets no properties, and other
            // invalid JSON sets nothing.
            if (TextUtils.isEmpty(param) || "[]".equals(param)) {
                param = "{}";
            }
            JSONObject object = new JSONObject(param);
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).setSuperProperties(object);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void clearSuper() {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).clearSuperProperties();
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void unsetSuper(String name) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).unsetSuperProperty(name);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static String getSuper() {
        try {
            // Returns the current super properties serialised as JSON, or "{}" on failure.
            JSONObject object = ThinkingAnalyticsSDK.sharedInstance(tdConfig).getSuperProperties();
            return object.toString();
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
        return "{}";
    }

    public static void timeStart(String name) {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).timeEvent(name);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    /**
     * Unlike track and setSuper, invalid JSON here is reported and replaced by an empty object, so
     * the user_ call that follows still goes through with no properties.
     */
    private static JSONObject parseJsonObject(String param) {
        try {
            return new JSONObject(param);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
        return new JSONObject();
    }


    public static void userSet(String param) {
        try {
            JSONObject object = parseJsonObject(param);
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_set(object);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void userSetOnce(String param) {
        try {
            JSONObject object = parseJsonObject(param);
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_setOnce(object);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void userAdd(String param) {
        try {
            JSONObject object = parseJsonObject(param);
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_add(object);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void userAppend(String param) {
        try {
            JSONObject object = parseJsonObject(param);
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_append(object);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void userUnset(String param) {
        try {
            // The property name is passed straight through and is not parsed as JSON.
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_unset(param);
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }

    public static void userDelete() {
        try {
            ThinkingAnalyticsSDK.sharedInstance(tdConfig).user_delete();
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
        }
    }
}
