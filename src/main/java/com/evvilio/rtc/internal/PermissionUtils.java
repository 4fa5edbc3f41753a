/*
 * Checks a set of runtime permissions at once, stopping at the first one not granted.
 */
package com.evvilio.rtc.internal;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The permission check.
 */
public class PermissionUtils {

    /**
     * Whether every one of the permissions is granted to this process.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array passes the loop untouched, so it returns true.
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
