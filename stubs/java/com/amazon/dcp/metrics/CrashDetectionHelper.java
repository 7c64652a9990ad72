/*
 * Stand-in for the vendor's crash metrics: an uncaught crash is logged under the name the
 * application gives and handed on to the handler that was there before.
 */
package com.amazon.dcp.metrics;

import android.content.Context;
import android.util.Log;

public final class CrashDetectionHelper {

    public static void setUpCrashDetection(Context context, final String name) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable crash) {
                Log.e(name, "Crash in thread " + thread.getName(), crash);
                if (previous != null) {
                    previous.uncaughtException(thread, crash);
                }
            }
        });
    }
}
