/*
 * Static helpers for converting dp to pixels, checking required strings, showing long toasts and
 * truncating strings.
 */
package com.abc.def.ghi;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class Utils {

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest instead of truncating. For example, 5dp at
        // density 1.5 is 7.5, plus 0.5 gives 8.0, so the result is 8 rather than 7.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Throws only when check is true and value is null or empty. Otherwise it returns value
     * unchanged, including null.
     */
    public static String required(String value, boolean check) {
        if (check && TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("argument is empty");
        }
        return value;
    }

    public static void showToast(Context context, String msg) {
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

    }

    public static String subString(String raw, int maxLength) {
        if (TextUtils.isEmpty(raw)) {
            return raw;
        }
        // Null or empty input comes back as is. A negative maxLength makes substring throw.
        return raw.length() > maxLength ? raw.substring(0, maxLength) : raw;
    }
}
