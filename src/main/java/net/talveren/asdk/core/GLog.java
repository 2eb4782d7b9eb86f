/*
 * Forwards each message unchanged to the android.util.Log call of the same level, under the given
 * tag; printStackTrace logs a throwable as one error-level message.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class GLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void printStackTrace(String tag, Throwable e) {
        // Log.getStackTraceString turns the throwable and its causes into text, so the trace goes
        // into the log.
        Log.e(tag, Log.getStackTraceString(e));
    }
}
