/*
 * Builds a JSON object through chained put calls and sends its text to the script function named
 * by func through CommonUtils.callScriptFunction. func starts as the empty string, so set it
 * before send.
 */
package org.cocos2dx.lib.classes;

import android.util.Log;

import org.cocos2dx.lib.CommonUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON message for the script function named by func, sent through CommonUtils.
 */
public class BadamLuaMessage {
    private static final String TAG = "BadamLuaMessage";

    private final JSONObject jsonObject = new JSONObject();
    private String func = "";

    public BadamLuaMessage func(String func) {
        this.func = func;
        return this;
    }

    public <T> BadamLuaMessage put(String key, T value) {
        try {
            // wrap turns arrays, collections and maps into JSON values. A put that fails, for
            // example on a NaN number, is printed and skipped so the chain goes on.
            jsonObject.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public BadamLuaMessage print() {
        Log.d(TAG, func + " " + jsonObject);
        return this;
    }

    public void send() {
        CommonUtils.callScriptFunction(func, string());
    }

    public String string() {
        return jsonObject.toString();
    }
}
