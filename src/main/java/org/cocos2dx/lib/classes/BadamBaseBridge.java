package org.cocos2dx.lib.classes;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Base of the classes the scripts call. Each bridge answers isMethodStaticAndPublic for itself.
 */
public class BadamBaseBridge {

    public static boolean isMethodStaticAndPublic(Class<?> c, String methodName) {
        for (Method m : c.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && m.getName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }
}
