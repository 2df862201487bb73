/*
 * Gives a rewarded adapter its unit id, placement id and server parameters, keyed on the adapter's
 * formatted class name. Each value is read from the owner's combined parameters when asked for.
 * Consent and the debug flag come live from the owning RewardedWaterfall.
 */
package dortanex.tech.core.mediation;

import java.util.HashMap;

import dortanex.tech.AdapterParameters;

final public class RewardedWaterfallParameters implements AdapterParameters {

  final RewardedWaterfall owner;
  final String adapterClassName;

  public RewardedWaterfallParameters(RewardedWaterfall parent, String className) {
    owner = parent;
    adapterClassName = className;
  }

  @Override
  public String getAdUnitId() {
    // Branches are checked in order using contains, and the first match wins. A value that is not
    // a String makes the cast throw.
    if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
      return (String) owner.getCombinedParams().get("coreRewardedUnitID");

    } else if (adapterClassName.contains("dortanex.tech.adapters.yandex.YandexAdapter")) {
      return (String) owner.getCombinedParams().get("yandexRewardedUnitID");

    } else if (adapterClassName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
      return (String) owner.getCombinedParams().get("mintegralRewardedUnitID");

    } else if (adapterClassName.contains("dortanex.tech.adapters.applovin.ApplovinAdapter")) {
      return (String) owner.getCombinedParams().get("applovinRewardedUnitID");

    } else if (adapterClassName.contains("dortanex.tech.adapters.appnext.AppnextAdapter")) {
      return (String) owner.getCombinedParams().get("appnextRewardedUnitID");

    } else {
      // Unlisted adapters, IronSource among them, get a null unit id.
      return null;
    }
  }

  @Override
  public HashMap<String, Object> getServerParameters() {
    if (adapterClassName.contains("dortanex.tech.adapters.dortanex.DortanexAdapter")) {
      return owner.getCombinedParams();

    } else {
      // Only DortanexAdapter receives server parameters. Every other adapter gets an empty map,
      // never null.
      return new HashMap<>();
    }
  }

  @Override
  public String getThirdPartyAdPlacementId() {
    // Only Mintegral and IronSource have placement ids, so Mintegral gets both a unit id and a
    // placement id.
    if (adapterClassName.contains("dortanex.tech.adapters.mintegral.MintegralAdapter")) {
      return (String) owner.getCombinedParams().get("mintegralRewardedPlacementID");

    } else if (adapterClassName.contains("dortanex.tech.adapters.ironsource.IronSourceAdapter")) {
      return (String) owner.getCombinedParams().get("ironSourceRewardedPlacementID");

    } else {
      // Every other adapter gets null here.
      return null;
    }
  }

  @Override
  public boolean hasUserConsent() {
    return owner.hasUserConsent();
  }

  @Override
  public boolean isDebugMode() {
    return owner.isDebugMode();
  }
}
