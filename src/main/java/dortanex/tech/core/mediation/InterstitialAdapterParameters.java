/*
 * Gives one interstitial adapter its IDs. It matches the adapter class name against known adapter
 * names and reads the matching key from the waterfall's combined params. Debug and consent flags
 * pass through from the waterfall unchanged.
 */
package dortanex.tech.core.mediation;

import java.util.HashMap;

import dortanex.tech.AdapterParameters;

public final class InterstitialAdapterParameters implements AdapterParameters {
    final String adapterClassName;
    final InterstitialWaterfall source;

    public InterstitialAdapterParameters(InterstitialWaterfall source, String adapterClassName) {
        this.source = source;
        this.adapterClassName = adapterClassName;
    }

    public boolean isDebugMode() {
        return this.source.isDebugMode();
    }

    public boolean hasUserConsent() {
        return this.source.hasUserConsent();
    }

    public String getAdUnitId() {
        // Matching uses contains and the first matching branch wins. A name with no branch, or a
        // missing key, yields null. The value is cast to String, so a non-string value in the
        // params throws ClassCastException.
        if (this.adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            return (String) this.source.getCombinedParams().get("coreInterstitialUnitID");
        }
        if (this.adapterClassName.contains("dortanex.tech.adapters.yandex.YandexAdapter")) {
            return (String) this.source.getCombinedParams().get("yandexInterstitialUnitID");
        }
        if (this.adapterClassName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
            return (String) this.source.getCombinedParams().get("mintegralInterstitialUnitID");
        }
        if (this.adapterClassName.contains("dortanex.tech.adapters.applovin.ApplovinAdapter")) {
            return (String) this.source.getCombinedParams().get("applovinInterstitialUnitID");
        }
        if (this.adapterClassName.contains("dortanex.tech.adapters.appnext.AppnextAdapter")) {
            return (String) this.source.getCombinedParams().get("appnextInterstitialUnitID");
        }
        return null;
    }

    /**
     * Only the Mintegral and IronSource adapters have a placement ID here; any other adapter gets
     * null.
     */
    public String getThirdPartyAdPlacementId() {
        if (this.adapterClassName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
            return (String) this.source.getCombinedParams().get("mintegralInterstitialPlacementID");
        }
        if (this.adapterClassName.contains("dortanex.tech.adapters.ironsource.IronSourceAdapter")) {
            return (String) this.source.getCombinedParams().get("ironSourceInterstitialPlacementID");
        }
        return null;
    }

    /**
     * The Dortanex adapter receives the map getCombinedParams returns. Every other adapter gets a
     * new empty map, so changes it makes do not reach the waterfall.
     */
    public HashMap<String, Object> getServerParameters() {
        if (this.adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
            return this.source.getCombinedParams();
        }
        return new HashMap<>();
    }
}
