package org.cocos2dx.lib.common;

import android.content.Context;

import org.cocos2dx.lib.CommonUtils;

public class ResProxy {

    /**
     * The id of the named resource of the app, 0 when there is none.
     */
    public static int getInt(Context context, String type, String name) {
        return CommonUtils.getResID(name, type, context);
    }
}
