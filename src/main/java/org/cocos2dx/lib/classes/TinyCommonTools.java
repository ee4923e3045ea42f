/*
 * Gathers stateless static helpers. Error reporting logs the full stack trace and, once
 * CommonUtils has an activity, passes the exception's toString to the script. The rest close
 * streams quietly, build and grant file Uris, pick the app files directory, copy a stream into
 * memory, convert dp to pixels, and read typed values from the app's manifest meta-data.
 */
package org.cocos2dx.lib.classes;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.lib.CommonUtils;

public class TinyCommonTools {
    private static final String TAG = "TinyCommonTools";

    public static void reportThrowable(Throwable e) {
        // Uses this class's tag when the caller gives none.
        reportThrowable(e, TAG);
    }

    /**
     * Logs the error, and tells the script once the game activity exists.
     */
    public static void reportThrowable(Throwable e, String tag) {
        Log.e(tag, getMessageFromThrowable(e));
        // Before the activity exists, the error is only logged.
        if (CommonUtils.activity() != null) {
            CommonUtils.notifyErrorToScript(tag, getSummaryFromThrowable(e));
        }
    }

    public static String getMessageFromThrowable(Throwable e) {
        // A null throwable gives an empty string instead of failing.
        return e == null ? "" : Log.getStackTraceString(e);
    }

    public static String getSummaryFromThrowable(Throwable e) {
        return e == null ? "" : e.toString();
    }

    public static void closeCloseable(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A file Uri; GameApplication turns off the strict-mode check on exposing one.
     */
    public static Uri getFileUri(Context context, File file) {
        return Uri.fromFile(file);
    }

    public static void grantUriPermission(Context context, Uri uri, Intent intent, int flags) {
        intent.addFlags(flags);
        // Grants the Uri to every package with an activity that resolves the intent, because the
        // receiver is chosen only later. The flags are also added to the intent so that the
        // activity started gets them.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, flags);
        }
    }

    public static File getFilesFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; internal storage
        // is used then.
        return dir != null ? dir : context.getFilesDir();
    }

    /**
     * Null when the stream can't be read.
     */
    public static ByteArrayOutputStream cloneInputStream(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at the end of the stream, and a read of 0 bytes just loops again.
            // The input stream is left open for the caller.
            while ((len = in.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return out;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none, and the typed getters below then
            // return def.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getMetaData(Context context, String key, String def) {
        Bundle data = getMetaData(context);
        // Bundle getters return def when the key is absent or holds another type. A numeric
        // manifest value is stored as a number, so getString returns def for it.
        return data == null ? def : data.getString(key, def);
    }

    public static boolean getMetaData(Context context, String key, boolean def) {
        Bundle data = getMetaData(context);
        return data == null ? def : data.getBoolean(key, def);
    }

    public static Integer getMetaData(Context context, String key, Integer def) {
        Bundle data = getMetaData(context);
        return data == null ? def : data.getInt(key, def);
    }
}
