package com.tellenix.util;

import android.os.Looper;
import android.util.Log;

/**
 * Checks that log a failure instead of crashing, except checkNotNull, which throws.
 */
public class Assertions {
    private static final String TAG = "Assertions";

    /**
     * Returns its argument; a null argument throws NullPointerException.
     */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static void assertDebug(boolean condition, String message) {
        if (!condition) {
            Log.e(TAG, message, new AssertionError(message));
        }
    }

    public static void assertMainThread() {
        assertDebug(Looper.myLooper() == Looper.getMainLooper(), "Must be called on the main thread");
    }

    public static void unhandledIgnore(Exception e, String message) {
        Log.e(TAG, message, e);
    }

    /**
     * What the runnable throws is logged, so it does not kill the thread that runs it.
     */
    public static Runnable wrapProdSafe(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    unhandledIgnore(e, "Exception in background task");
                }
            }
        };
    }
}
