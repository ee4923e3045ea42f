/*
 * Stand-in for the Cocos2d-x engine's Lua bridge. There is no Lua state: what would reach the
 * script is written to the log under the tag Cocos2dxLuaJavaBridge.
 */
package org.cocos2dx.lib;

import android.util.Base64;
import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, luaFunctionName + " " + value);
        return 0;
    }

    public static void callLuaNetEvent(int id, int event, byte[] data) {
        Log.i(TAG, "net " + id + " " + event + " " + Base64.encodeToString(data, Base64.NO_WRAP));
    }

    public static void callLuaNetEventS(int id, int event, String data) {
        Log.i(TAG, "netS " + id + " " + event + " " + data);
    }
}
