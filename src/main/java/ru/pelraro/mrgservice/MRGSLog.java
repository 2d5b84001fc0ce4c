package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The SDK's log, written to android.util.Log under LOG_TAG. Verbose and debug lines are written
 * only in debug mode; vp and errors always.
 */
public class MRGSLog {

    public static final String LOG_TAG = "MRGService";

    public static void v(String message) {
        if (MRGService._debug) {
            Log.v(LOG_TAG, String.valueOf(message));
        }
    }

    public static void vp(String message) {
        Log.i(LOG_TAG, String.valueOf(message));
    }

    public static void d(String message) {
        if (MRGService._debug) {
            Log.d(LOG_TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        Log.e(LOG_TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(LOG_TAG, String.valueOf(message), throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(LOG_TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void function() {
        function(false);
    }

    /** Logs the name of the calling method; always when print is true, else only in debug mode. */
    public static void function(boolean print) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        int i = 2;
        while (i < stack.length - 1 && stack[i].getClassName().equals(MRGSLog.class.getName())) {
            i++;
        }
        String name = stack.length > i ? stack[i].getClassName() + "." + stack[i].getMethodName() + "()" : "?";
        if (print) {
            vp(name);
        } else {
            v(name);
        }
    }

    public static void printStackTrace(String message) {
        Log.e(LOG_TAG, String.valueOf(message), new Throwable(message));
    }
}
