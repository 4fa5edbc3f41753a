package com.evvilio.rtc.internal;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The permission check.
 */
public class b {

    /**
     * Whether every one of the permissions is granted to this process.
     */
    public static boolean a(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
