/*
 * Writes to logcat under one tag; a null error message is logged as "null".
 */
package app.util;

import android.util.Log;

public class ErrorLogger {
    private static final String TAG = "AppError";

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
