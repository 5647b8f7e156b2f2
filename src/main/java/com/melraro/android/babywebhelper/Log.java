/*
 * Static forwarders to android.util.Log that pass tag and message through and return its result.
 */
package com.melraro.android.babywebhelper;

/**
 * Logging, as android.util.Log.
 */
public class Log {

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }
}
