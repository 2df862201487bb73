package dortanex.tech.core.mediation;

import android.util.Log;

import dortanex.tech.AdException;
import dortanex.tech.AdapterInitializationListener;
import dortanex.tech.MediationAdapter;

/**
 * Reports one adapter's initialization result to the manager under the waterfall index captured at
 * construction. The error text is logged as JSON.
 */
public final class WaterfallInitListener implements AdapterInitializationListener {
    final MediationAdapter adapter;
    final int adapterIndex;
    final WaterfallAdapterManager waterfall;

    public WaterfallInitListener(WaterfallAdapterManager waterfall2, MediationAdapter adapter2, int waterfallIndex) {
        this.waterfall = waterfall2;
        this.adapter = adapter2;
        this.adapterIndex = waterfallIndex;
    }

    public void onInitializationFailed(AdException error) {
        Log.e("dortanex-waterfall", "Adapter ".concat(this.adapter.getShortName().concat(" not initialized. " + error.toJSONString())));
        this.waterfall.notifyFailed(this.adapterIndex, error);
    }

    public void onInitializationFinished() {
        Log.i("dortanex-waterfall", "Adapter ".concat(this.adapter.getShortName().concat(" initialized successfully")));
        this.waterfall.notifyInitialized(this.adapterIndex);
    }
}
