/*
 * Looks up SystemProperties.getInt by reflection on every call and returns def on any failure,
 * such as the class or method not being found.
 */
package org.cocos2dx.lib.classes;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which the SDK hides.
 */
public class SystemPropertiesUtil {

    public static int getIntMethod(String key, int def) {
        try {
            Method getInt = Class.forName("android.os.SystemProperties").getMethod("getInt", String.class, int.class);
            return (Integer) getInt.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
