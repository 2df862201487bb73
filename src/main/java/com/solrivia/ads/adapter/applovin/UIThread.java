/*
 * Runs tasks on the Android main thread and catches their exceptions. runOnUiThread runs a task
 * inline when already on that thread and posts it otherwise, while runOnUiThreadAsync always
 * posts.
 */
package com.solrivia.ads.adapter.applovin;

import android.os.Handler;
import android.os.Looper;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.logger.LogSource;

import java.util.HashMap;
import java.util.Map;

public class UIThread {

    private static Handler handler;

    /**
     * The handler is created lazily, and the lock makes concurrent first callers share one
     * Handler.
     */
    private static synchronized Handler mainHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public static void runOnUiThread(Runnable r) {
        Runnable guarded = guard(r);
        // On the main thread the work is finished when the call returns. From any other thread it
        // runs later.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            guarded.run();
        } else {
            mainHandler().post(guarded);
        }
    }

    public static void runOnUiThreadAsync(Runnable r) {
        mainHandler().post(guard(r));
    }

    static Runnable guard(Runnable r) {
        return () -> {
            try {
                r.run();
            } catch (Throwable t) {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("adapter", "applovin");
                    params.put("error", t.toString());
                    StackTraceElement[] stackTrace = t.getStackTrace();
                    if (stackTrace.length > 0) {
                        params.put("at", stackTrace[0].toString());
                    }
                    SolriviaMobile.sendEvent("adapter-callback-failed", params, LogSource.APPLOVIN_ADAPTER);
                } catch (Throwable ignored) {
                }
            }
        };
    }
}
