package com.solrivia.ads.adapter.applovin;

import android.content.Context;

import com.solrivia.mobile.SolriviaMobile;
import com.solrivia.mobile.logger.LogSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter-side logging, switched on by the remote flag alcs_log_enabled. Activation is reported
 * once per process as an "alcs-log" event.
 */
final class BUnityALCSLogger {
    static final BUnityALCSLogger INSTANCE = new BUnityALCSLogger();

    private volatile boolean active;

    private BUnityALCSLogger() {
    }

    void activate(Context context) {
        // Once active, later calls return without sending another event.
        if (active) return;
        // The flag is set before sending, so a call made during the send sees it and returns.
        active = true;
        Map<String, Object> params = new HashMap<>();
        params.put("mediation", "applovin");
        params.put("bundle", context.getPackageName());
        SolriviaMobile.sendEvent("alcs-log", params, LogSource.APPLOVIN_ADAPTER);
    }
}
