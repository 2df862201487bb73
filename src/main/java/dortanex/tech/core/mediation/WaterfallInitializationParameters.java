/*
 * Supplies the initialization inputs for one adapter in a waterfall. Consent, debug and metadata
 * come from static AbstractWaterfallAd accessors. Server parameters are picked from the combined
 * params by adapter class.
 */
package dortanex.tech.core.mediation;

import java.util.HashMap;

import dortanex.tech.AdapterInitializationParameters;
import dortanex.tech.MediationAdapter;
import dortanex.tech.utils.SdkUtils;

public final class WaterfallInitializationParameters implements AdapterInitializationParameters {
    final AbstractWaterfallAd waterfall;
    final MediationAdapter adapter;

    public WaterfallInitializationParameters(AbstractWaterfallAd waterfall, MediationAdapter adapter) {
        this.waterfall = waterfall;
        this.adapter = adapter;
    }

    @Override
    public boolean hasUserConsent() {
        return AbstractWaterfallAd.isConsentGiven(waterfall);
    }

    @Override
    public boolean isDebugMode() {
        return AbstractWaterfallAd.isDebugEnabled(waterfall);
    }

    @Override
    public HashMap<String, Object> getMetaData() {
        return AbstractWaterfallAd.getMediationParams(waterfall);
    }

    @Override
    public HashMap<String, Object> getServerParameters() {
        HashMap<String, Object> params = this.waterfall.getCombinedParams();
        HashMap<String, Object> serverParams = new HashMap<>();

        // The adapter's class name, as formatted by SdkUtils, decides which keys are copied, and
        // the first contains match wins.
        String adapterName = SdkUtils.getFormattedClassName(adapter.getClass());

        if (adapterName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            serverParams.put("app_id", params.get("publisherID"));

        } else if (adapterName.contains("dortanex.tech.adapters.ironsource.IronSourceAdapter")) {
            serverParams.put("app_id", params.get("ironSourceAppID"));

        } else if (adapterName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
            // Mintegral is the only branch that sets two keys, app_id and api_key.
            serverParams.put("app_id", params.get("mintegralAppID"));
            serverParams.put("api_key", params.get("mintegralApiKey"));
        }

        // An adapter with no branch gets an empty map. A missing source key is stored as a null
        // value under its name; for example, Mintegral without mintegralApiKey gives api_key=null.
        return serverParams;
    }
}
