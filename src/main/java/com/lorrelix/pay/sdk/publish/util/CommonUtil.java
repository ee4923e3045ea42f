/*
 * Stateless static helpers for the pay SDK: a null-safe list emptiness check, a lowercase hex MD5
 * of a string's UTF-8 bytes, an inclusive random integer, and construction of an object from a
 * class name by reflection. None of them keeps state, so they can be called in any order and from
 * any thread.
 */
package com.lorrelix.pay.sdk.publish.util;

import android.text.TextUtils;

import com.lorrelix.pay.sdk.library.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;

public class CommonUtil {

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static String md5(String src) {
        byte[] messageDigest;
        try {
            // A null src throws NullPointerException here, before any catch is reached.
            messageDigest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
        for (byte b : messageDigest) {
            // Java bytes are signed, so masking maps them to 0..255; for example, byte -1 becomes
            // 255 and prints as "ff".
            int i = b & 0xFF;
            // toHexString drops leading zeros, so 0x0a alone would give "a". Padding keeps every
            // byte at two characters and the whole result at 32.
            if (i < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(i));
        }
        return hexString.toString();
    }

    public static int random(int min, int max) {
        // Both bounds are inclusive: for min=3 and max=5, nextInt(3) yields 0..2, and adding 3
        // gives 3..5. If max < min the bound is zero or less and nextInt throws
        // IllegalArgumentException.
        return new Random().nextInt(max - min + 1) + min;
    }

    /**
     * Returns null for an empty name or any caught reflection failure. Only public constructors
     * are found.
     */
    public static Object reflex(String className, Object... args) {
        if (TextUtils.isEmpty(className))
            return null;
        Object object = null;

        try {
            Class<?> handlerClass = Class.forName(className);
            //获取构造方法
            Constructor constructor;
            if (args == null || args.length == 0) {
                constructor = handlerClass.getConstructor();
                //通过构造函数构造对象
                object = constructor.newInstance();
            } else {
                int len = args.length;
                Class[] clazzs = new Class[len];
                for (int i = 0; i < len; i++) {
                    // The lookup uses each argument's runtime class, so the parameter types must
                    // match exactly. An Integer argument will not match an int parameter. A null
                    // argument throws an uncaught NullPointerException.
                    clazzs[i] = args[i].getClass();
                }
                constructor = handlerClass.getConstructor(clazzs);
                //通过构造函数构造对象
                object = constructor.newInstance(args);
            }
        } catch (ClassNotFoundException e) {
            // A missing class is logged only at debug level, and the caller gets null.
            Logger.debug(className + " not founded");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.error(e);
            Logger.error(className);
        } catch (IllegalAccessException e) {
            Logger.error(e);
        } catch (InstantiationException e) {
            Logger.error(e);
        } catch (InvocationTargetException e) {
            Logger.error(e);
        }

        return object;
    }
}
