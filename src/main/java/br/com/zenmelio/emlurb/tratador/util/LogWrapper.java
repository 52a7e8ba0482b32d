/*
 * Thin pass-through to android.util.Log at debug, info, warn and error levels. Each method tests
 * the build flag on every call, so with it off the message is dropped. Callers still build the
 * message string before that test.
 */
package br.com.zenmelio.emlurb.tratador.util;

import android.util.Log;

/**
 * Writes to logcat only while BuildSettings.IS_LOGCAT_ENABLED is set.
 */
public class LogWrapper {

    public static void d(String tag, String message) {
        if (BuildSettings.IS_LOGCAT_ENABLED) {
            Log.d(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if (BuildSettings.IS_LOGCAT_ENABLED) {
            Log.i(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (BuildSettings.IS_LOGCAT_ENABLED) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (BuildSettings.IS_LOGCAT_ENABLED) {
            Log.e(tag, message);
        }
    }
}
