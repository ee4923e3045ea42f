/*
 * Shows a long-duration Android toast through a private helper that returns without showing
 * anything when the context is null.
 */
package com.lorrelix.pay.sdk.library.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void showLongToast(Context context, CharSequence text){
        showToast(context,text, Toast.LENGTH_LONG);
    }

    private static void showToast(Context context,CharSequence text,int duration){
        if (context == null) {
            return;
        }
        Toast.makeText(context,text,duration).show();
    }

}
