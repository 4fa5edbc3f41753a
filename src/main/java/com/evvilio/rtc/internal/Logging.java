/*
 * Gates warning and error logging behind one static switch that init() sets for the whole process.
 */
package com.evvilio.rtc.internal;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log while enabled (the default until init).
 */
public class Logging {

    private static boolean enabled = true;

    /**
     * The setting holds for every later call until init() is called again.
     */
    public static void init(boolean enabled) {
        Logging.enabled = enabled;
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
