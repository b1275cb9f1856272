package com.evterex.utils;

import android.util.Log;

/**
 * Writes to the Android log under the fixed tag "my_tag" at info, error or debug level, and only
 * while the static enabled flag is true.
 */
public class Logs {

    /**
     * Private and changed nowhere in this class, so every call logs.
     */
    private static boolean enabled = true;

    public static void info(String msg) {
        if (enabled) {
            Log.i("my_tag", msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e("my_tag", msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d("my_tag", msg);
        }
    }

}
