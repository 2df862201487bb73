/*
 * Reports the result of initializing one adapter to WaterfallAdapterManager by its waterfall
 * index, logging success at info level and failure with the error's JSON at error level under a
 * fixed tag before notifying.
 */
package dortanex.tech.core.mediation;

import android.util.Log;

import dortanex.tech.AdException;
import dortanex.tech.AdapterInitializationListener;
import dortanex.tech.MediationAdapter;

public final class WaterfallInitListener implements AdapterInitializationListener {
    final MediationAdapter adapter;
    /**
     * Captured at construction so the manager hears about the slot whose initialization began.
     */
    final int adapterIndex;
    final WaterfallAdapterManager manager;

    public WaterfallInitListener(WaterfallAdapterManager manager, MediationAdapter adapter, int waterfallIndex) {
        this.manager = manager;
        this.adapter = adapter;
        this.adapterIndex = waterfallIndex;
    }

    public void onInitializationFailed(AdException error) {
        Log.e("dortanex-waterfall", "Adapter ".concat(this.adapter.getShortName().concat(" not initialized. " + error.toJSONString())));
        this.manager.notifyFailed(this.adapterIndex, error);
    }

    public void onInitializationFinished() {
        Log.i("dortanex-waterfall", "Adapter ".concat(this.adapter.getShortName().concat(" initialized successfully")));
        this.manager.notifyInitialized(this.adapterIndex);
    }
}
