/*
 * Checks runtime permissions and starts the system request for those not yet granted, under one
 * request code. The user's answer arrives later through the activity's onRequestPermissionsResult,
 * not through these return values.
 */
package org.cocos2dx.lib.classes;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The demand calls return true when everything is granted already; otherwise they ask the user
 * and return false.
 */
public class PermissionHelper {
    /**
     * Shared by every request here, so a handler matching this code can't tell which call asked.
     */
    public static final int REQUEST_CODE_PERMISSION = 1001;

    public static boolean isPermissionGranted(Activity activity, String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean demandPermissionGranted(Activity activity, String permission) {
        if (isPermissionGranted(activity, permission)) return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSION);
        return false;
    }

    /**
     * permissionsInfo is a JSON array of permission names.
     */
    public static boolean demandMutilPermissionGranted(Activity activity, String permissionsInfo) {
        ArrayList<String> ungranted = new ArrayList<>();
        try {
            // Malformed JSON throws; the error is reported and false is returned without any
            // request.
            JSONArray permissions = new JSONArray(permissionsInfo);
            for (int i = 0; i < permissions.length(); i++) {
                // Example: for ["A","B"] with A granted, only B is asked for.
                if (!isPermissionGranted(activity, permissions.getString(i))) ungranted.add(permissions.getString(i));
            }
        } catch (Exception e) {
            TinyCommonTools.reportThrowable(e);
            return false;
        }
        // An empty array asks for nothing and counts as all granted.
        if (ungranted.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, ungranted.toArray(new String[0]), REQUEST_CODE_PERMISSION);
        return false;
    }
}
